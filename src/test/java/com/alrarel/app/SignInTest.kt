/*
 * Exercises LoginScreen and ApiClient against the stub backend and a local HTTP server. The UI
 * tests go from phone to code to the name and referral form and check the session and the
 * backend's referral count. A lower-level test checks that the API client reads loosely typed
 * booleans and escaped error messages, and another that a short phone number is refused before any
 * request is made.
 */
package com.alrarel.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.alrarel.app.data.ApiClient
import com.alrarel.app.data.apiMessage
import com.alrarel.stub.StubServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

/** Job "sign in": LoginScreen against the stand-in backend, phone → code → name and referral → in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest : StandInBackendTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun newUserSignsInWithTheTextedCodeAndGivesANameAndAReferralCode() {
        // The referral total for user 2 is read before sign-up so the later check can expect
        // exactly one more.
        val referrals = callBackend("seed-token-2", "/api/referral").getInt("total_referrals")
        compose.signIn("09121234567")
        compose.waitForText("نام")
        val session = compose.activity.alrarelApp.session
        assertTrue(session.isLoggedIn)
        compose.onNodeWithText("نام").performTextInput("Sara Shop")
        // The code is padded with spaces; the count rising by one shows it was still accepted as
        // REZA2.
        compose.onNodeWithText("کد معرف (اختیاری)").performTextInput(" REZA2 ")
        compose.onNodeWithText("ادامه").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("شماره موبایل").fetchSemanticsNodes().isEmpty() }
        assertEquals("Sara Shop", session.displayName)
        assertEquals(referrals + 1, callBackend("seed-token-2", "/api/referral").getInt("total_referrals"))
    }

    @Test
    fun aWrongCodeShowsTheServersMessageAndSavesNoToken() {
        val phone = "09127654321"
        compose.sendCode(phone)
        // Picks a code that cannot match the one the stub texted.
        val wrong = if (StubServer.lastOtp(phone) == "11111") "22222" else "11111"
        compose.onNodeWithText("کد تایید").performTextInput(wrong)
        compose.waitForText("کد تایید نادرست یا منقضی است")
        assertFalse(compose.activity.alrarelApp.session.isLoggedIn)
    }

    @Test
    fun booleansSentAsNumbersOrTextAndEscapedMessagesReadAsTheServerMeantThem() {
        goOnline()
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = """{"success":true,"data":{"token":"t1","is_new":1,"needs_terms":"1"}}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val backend = System.getProperty("alrarel.backend")
        // ApiClient.create reads the backend address from this property, so it is pointed at the
        // local server and restored in finally even if the call fails.
        System.setProperty("alrarel.backend", "http://127.0.0.1:${server.address.port}")
        try {
            val data = runBlocking { ApiClient.create(compose.activity.alrarelApp.session).verifyOtp(mapOf("otp_code" to "12345")) }.data
            assertEquals(true, data.isNew)
            assertEquals(true, data.needsTerms)
        } finally {
            System.setProperty("alrarel.backend", backend)
            server.stop(0)
        }
        // A 422 body whose message uses JSON unicode, quote and newline escapes must come back
        // from apiMessage with those escapes resolved, not the "-" fallback.
        val rejected = HttpException(Response.error<Any>(422, """{"message":"\u06a9\u062f \"\u0646\u0627\"\n"}""".toResponseBody()))
        assertEquals("کد \"نا\"\n", rejected.apiMessage("-"))
    }

    @Test
    fun aShortNumberIsRefusedOnThePhoneBeforeAnyRequest() {
        goOnline()
        // Seven digits with surrounding spaces are refused on the device.
        compose.onNodeWithText("شماره موبایل").performTextInput(" 0912345 ")
        compose.onNodeWithText("ارسال کد تایید").performClick()
        compose.waitForText("شماره موبایل ۱۱ رقمی وارد کنید")
        compose.waitForIdle()
        // No code was stored for the number, so no request reached the stub.
        assertNull(StubServer.lastOtp("0912345"))
        assertTrue(compose.onAllNodesWithText("کد تایید").fetchSemanticsNodes().isEmpty())
    }
}
