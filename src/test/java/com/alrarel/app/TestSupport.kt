package com.alrarel.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.alrarel.stub.StubServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Gives Robolectric's active network the internet capability, as a phone on Wi-Fi has, and tells
 * the registered network callbacks, as the platform does.
 */
fun goOnline() {
    val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
}

fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Signs in through the login screen with the code the stand-in texted to [phone]. */
fun ComposeTestRule.signIn(phone: String) {
    goOnline()
    onNodeWithText("شماره موبایل").performTextInput(phone)
    onNodeWithText("ارسال کد تایید").performClick()
    waitForText("کد تایید")
    onNodeWithText("کد تایید").performTextInput(StubServer.lastOtp(phone)!!)
}

/** Tests against the stand-in backend: it runs on a free loopback port for the class's tests. */
abstract class StandInBackendTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            System.setProperty("alrarel.backend", "http://localhost:${StubServer.start()}")
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() {
            StubServer.stop()
            System.clearProperty("alrarel.backend")
        }
    }
}
