/*
 * Helpers for Robolectric Compose tests that run the app against the in-process StubServer.
 * goOnline fakes a connected network. sendCode and signIn drive the login screen by its visible
 * texts and read the issued code back from StubServer. callBackend makes plain HTTP calls to the
 * URL held in the "alrarel.backend" system property, so it works only between StandInBackendTest's
 * startBackend and stopBackend. For each test, that base class first re-arms Compose's UI
 * dispatcher, then swaps the app's API for a main-thread proxy; launch records the activity, and
 * closeActivity closes it and drains the main looper.
 */
package com.alrarel.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alrarel.app.data.AlrarelApi
import com.alrarel.stub.StubServer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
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
    // The capabilities are stored before the callbacks are told, so a callback that reads them
    // back already sees the internet capability.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
}

/**
 * fetchSemanticsNodes on the all-nodes query gives an empty list rather than failing while the
 * text is absent; after 10 000 ms waitUntil throws instead.
 */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Asks the stand-in, through the login screen, to text a code to [phone]. */
fun ComposeTestRule.sendCode(phone: String) {
    // Connectivity is set here, so every caller of sendCode or signIn gets it without calling
    // goOnline itself.
    goOnline()
    onNodeWithText("شماره موبایل").performTextInput(phone)
    onNodeWithText("ارسال کد تایید").performClick()
    // Returns once a node with the code field's text exists, that is, once the screen has moved on
    // from sending.
    waitForText("کد تایید")
}

/** Signs in through the login screen with the code the stand-in texted to [phone]. */
fun ComposeTestRule.signIn(phone: String) {
    sendCode(phone)
    // The !! fails the test at once when StubServer issued no code for this phone.
    onNodeWithText("کد تایید").performTextInput(StubServer.lastOtp(phone)!!)
}

/** A REST call to the stand-in as the seed user holding [token], as that user's own app would make it. */
fun callBackend(token: String, path: String, body: String? = null): JSONObject {
    // With the property unset, the address starts with "null" and has no protocol, so URL throws
    // MalformedURLException.
    val conn = URL(System.getProperty("alrarel.backend") + path).openConnection() as HttpURLConnection
    conn.setRequestProperty("Authorization", "Bearer $token")
    if (body != null) {
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        // Without a body the connection stays a GET; Kotlin's toByteArray encodes the body as
        // UTF-8.
        conn.outputStream.use { it.write(body.toByteArray()) }
    }
    // HttpURLConnection throws IOException here on an error status, and getJSONObject throws
    // JSONException when the answer has no "data" object.
    return JSONObject(conn.inputStream.bufferedReader().readText()).getJSONObject("data")
}

/** Tests against the stand-in backend: it runs on a free loopback port for the class's tests. */
abstract class StandInBackendTest {
    /**
     * Robolectric empties the main looper between tests, while Compose's AndroidUiDispatcher.Main
     * lives for the whole JVM. Work that a background thread hands it after a test has ended (a late
     * HTTP answer, a snapshot write) leaves its "scheduled" flags set with their posts dropped, and
     * then no later test gets idle. Before the compose rule starts, such a dispatcher posts its
     * queue again.
     */
    @get:Rule(order = -10)
    val uiDispatcherRearm = object : ExternalResource() {
        override fun before() {
            val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            val flags = listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")
                .map { AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true } }
            // Both conditions mean a post was lost: the dispatcher believes work is scheduled, yet
            // the looper holds nothing.
            if (flags.any { it.getBoolean(dispatcher) } && shadowOf(Looper.getMainLooper()).isIdle) {
                flags.forEach { it.setBoolean(dispatcher, false) }
                // With the flags cleared, dispatching an empty block makes the dispatcher post
                // afresh, and that post also runs the work left in its queue.
                dispatcher.dispatch(EmptyCoroutineContext) {}
            }
        }
    }

    /**
     * On a phone the app's coroutines run on the main thread's dispatcher, so the code after a REST
     * call runs there. The compose rule's recomposer runs them unconfined instead, so that code ran
     * on OkHttp's thread, where a view change it causes now and then throws CalledFromWrongThread.
     * The app's API is wrapped so that each answer reaches its caller on the main thread at the next
     * frame, through the caller's own dispatcher, as on a phone. A cancelled caller still ends at once.
     */
    @Before
    fun resumeApiCallsOnTheMainThread() {
        val app = ApplicationProvider.getApplicationContext<AlrarelApp>()
        // The real API is read before the field is replaced, because the proxy forwards every call
        // to it.
        val api = app.api
        val onMain = Proxy.newProxyInstance(AlrarelApi::class.java.classLoader, arrayOf(AlrarelApi::class.java)) { _, method, args ->
            @Suppress("UNCHECKED_CAST")
            val caller = args?.lastOrNull() as? Continuation<Any?>
            if (caller != null) args!![args.size - 1] = object : Continuation<Any?> {
                override val context = caller.context
                override fun resumeWith(result: Result<Any?>) {
                    // UNDISPATCHED runs on the answering thread only until withFrameNanos
                    // suspends; the rest runs after the caller's frame clock ticks.
                    GlobalScope.launch(context, CoroutineStart.UNDISPATCHED) {
                        // A cancelled wait still resumes the caller, with the
                        // CancellationException as its failure, so the caller ends instead of
                        // hanging.
                        val answer = try { withFrameNanos { }; result } catch (e: CancellationException) { Result.failure(e) }
                        // intercepted() sends the resume through the caller's own dispatcher
                        // rather than the current thread.
                        caller.intercepted().resumeWith(answer)
                    }
                }
            }
            // Unwrapping lets the caller see the API's own exception. A call that finishes without
            // suspending returns its value directly and never uses the wrapper.
            try { method.invoke(api, *args.orEmpty()) } catch (e: InvocationTargetException) { throw e.targetException }
        }
        AlrarelApp::class.java.getDeclaredField("api").apply { isAccessible = true }.set(app, onMain)
    }

    /**
     * JUnit creates a new instance for each test, so this holds only the current test's scenario.
     */
    private var launched: ActivityScenario<MainActivity>? = null

    /** Starts MainActivity, with [intent] when given; the test's end closes it. */
    protected fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
            .also { launched = it }

    /**
     * Closes the launched activity: one left open keeps its recomposer, whose pending work would hold
     * the next test's idling. Then runs what is still queued on the main looper before Robolectric
     * drops it: Compose's AndroidUiDispatcher.Main lives for the whole JVM, and a callback of it that
     * is dropped leaves it stuck for the class's later tests ("Compose did not get idle").
     */
    @After
    fun closeActivity() {
        // This is null when the test never called launch.
        launched?.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // StubServer.start() returns the port it bound, and the base URL is built from it.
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

/**
 * Whether [scroll] reached its node. A node that is not there yet fails the scroll's assertion; any
 * other error, such as one thrown while the list measures, is not swallowed.
 */
fun scrolledTo(scroll: () -> Unit) = try {
    // Only AssertionError becomes false; any other exception propagates to the test.
    scroll()
    true
} catch (e: AssertionError) {
    false
}
