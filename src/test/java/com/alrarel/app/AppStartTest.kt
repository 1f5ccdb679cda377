/*
 * Checks that the app starts logged out on the login screen, and that a pressed control shrinks
 * while it is held. The second test freezes the compose clock so the press animation can be
 * stepped by hand. It measures the button label's width at rest, again after a 300 ms hold, and
 * again after release plus one second.
 */
package com.alrarel.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job "app start": AlrarelApp and MainActivity come up and, logged out, show the login screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheLoginScreen() {
        compose.onNodeWithText("شماره موبایل").assertExists()
    }

    @Test
    fun aPressShrinksAControlTo97PercentAndTheReleaseRestoresIt() {
        val button = compose.onNodeWithText("ارسال کد تایید")
        // The label is read from the unmerged tree, where its own node and bounds can be reached
        // apart from the button's.
        val label = compose.onNodeWithText("ارسال کد تایید", useUnmergedTree = true)
        val width = label.fetchSemanticsNode().boundsInRoot.width
        // With autoAdvance off, time moves only through advanceTimeBy, so the animation stays
        // where the test leaves it.
        compose.mainClock.autoAdvance = false
        button.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(300)
        // For a 200-pixel label, 97% is 194 pixels, and a tolerance of one pixel allows for
        // rounding.
        assertEquals(width * 0.97f, label.fetchSemanticsNode().boundsInRoot.width, 1f)
        button.performTouchInput { up() }
        compose.mainClock.advanceTimeBy(1_000)
        // A second after release the width is back to its resting value within half a pixel.
        assertEquals(width, label.fetchSemanticsNode().boundsInRoot.width, 0.5f)
    }
}
