package com.alrarel.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.alrarel.stub.StubServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job "sign in": LoginScreen against the stand-in backend, phone → code → name → in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun sendCode(phone: String) {
        goOnline()
        compose.onNodeWithText("شماره موبایل").performTextInput(phone)
        compose.onNodeWithText("ارسال کد تایید").performClick()
        waitForText("کد تایید")
    }

    @Test
    fun newUserSignsInWithTheTextedCodeAndGivesAName() {
        val phone = "09121234567"
        sendCode(phone)
        compose.onNodeWithText("کد تایید").performTextInput(StubServer.lastOtp(phone)!!)
        waitForText("نام")
        val session = compose.activity.alrarelApp.session
        assertTrue(session.isLoggedIn)
        compose.onNodeWithText("نام").performTextInput("Sara Shop")
        compose.onNodeWithText("ادامه").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("شماره موبایل").fetchSemanticsNodes().isEmpty() }
        assertEquals("Sara Shop", session.displayName)
    }

    @Test
    fun aWrongCodeShowsTheServersMessageAndSavesNoToken() {
        val phone = "09127654321"
        sendCode(phone)
        val wrong = if (StubServer.lastOtp(phone) == "11111") "22222" else "11111"
        compose.onNodeWithText("کد تایید").performTextInput(wrong)
        waitForText("کد تایید نادرست یا منقضی است")
        assertFalse(compose.activity.alrarelApp.session.isLoggedIn)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            System.setProperty("alrarel.backend", "http://127.0.0.1:${StubServer.start()}")
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() {
            StubServer.stop()
            System.clearProperty("alrarel.backend")
        }
    }
}
