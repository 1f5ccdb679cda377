/*
 * Drives the signed-in app against the stub backend to check the in-app map, the location picker
 * and the card designer, each of which runs in a WebView that talks to native code through a named
 * JavaScript interface. The helpers find that WebView across every app window and fetch its bridge
 * object, and the tests then call the bridge's methods directly as the page would. Location tests
 * grant permissions and push a simulated GPS fix before the screen asks for one. Results are read
 * back from the Compose tree, from JavaScript the app evaluated in the page, from activities the
 * app started, or from the backend itself.
 */
package com.alrarel.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alrarel.app.ui.screens.AlrarelMapBridge
import com.alrarel.app.ui.screens.DesignerLocationBridge
import com.alrarel.app.ui.screens.LocationPickBridge
import com.alrarel.app.ui.screens.LocationPickDialog
import com.alrarel.app.ui.screens.MapNavActions
import com.alrarel.app.ui.screens.handleMapUri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs of the in-app map, the location picker with the profile location, and the card designer. */
@RunWith(RobolectricTestRunner::class)
class MapDesignerTest : StandInBackendTest() {
    /**
     * An empty rule, since each test starts MainActivity itself through launch().
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<AlrarelApp>()

    /** Every WebView in the app's windows (the activity and any dialog). */
    private fun webViews(): List<WebView> {
        // WindowManagerGlobal keeps the root view of every attached window in its private mViews
        // list, so reading it by reflection also reaches WebViews inside dialogs, which the
        // activity's own view tree does not contain.
        val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val roots = wmg.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg) as List<*>
        val out = ArrayList<WebView>()
        // Depth-first walk over each root and all its descendants.
        fun walk(v: View) {
            if (v is WebView) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        roots.filterIsInstance<View>().forEach(::walk)
        return out
    }

    /**
     * Waits up to 10 seconds for some WebView to register the interface under name, then returns
     * that WebView with the registered object cast to T; the cast is unchecked, so a wrong T fails
     * only where the result is used.
     */
    private fun <T> bridge(name: String): Pair<WebView, T> {
        compose.waitUntil(10_000) {
            // Idling the main looper on every poll lets posted work, such as adding the interface,
            // run while the wait spins.
            shadowOf(Looper.getMainLooper()).idle()
            webViews().any { shadowOf(it).getJavascriptInterface(name) != null }
        }
        val wv = webViews().first { shadowOf(it).getJavascriptInterface(name) != null }
        @Suppress("UNCHECKED_CAST")
        return wv to shadowOf(wv).getJavascriptInterface(name) as T
    }

    /**
     * Launches, signs in with the given phone and waits for the shell's first screen text before
     * returning the scenario.
     */
    private fun signedIn(phone: String = "09120000001"): ActivityScenario<MainActivity> {
        val scenario = launch()
        compose.signIn(phone)
        compose.waitForText("مشاغل")
        return scenario
    }

    /**
     * Grants both location permissions, enables location and reports one GPS fix with accuracy 8
     * metres, stamped with both the current wall clock and elapsed-realtime clock.
     */
    private fun grantLocation(scenario: ActivityScenario<MainActivity>, lat: Double, lon: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        var lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The activity's LocationManager replaces the application's one, so the enabled state and
        // the fix land on the service the activity looks up.
        scenario.onActivity { lm = it.getSystemService(LocationManager::class.java)!! }
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 8f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /**
     * Drains started activities until one has ACTION_VIEW, skipping others such as permission
     * requests; returns null once the queue is empty.
     */
    private fun nextView(): Intent? {
        var next: Intent?
        do next = shadowOf(app).nextStartedActivity while (next != null && next.action != Intent.ACTION_VIEW)
        return next
    }

    /**
     * The card JSON passed to onSelect carries latitude 35.804 and longitude 51.433, and the
     * routing button must turn them into geo:35.804,51.433?q=35.804,51.433.
     */
    @Test
    fun theMapTabCachesThePinsShowsAPickedPinAndRoutesOutside() {
        signedIn()
        compose.onNodeWithText("نقشه").performClick()
        val (wv, map) = bridge<AlrarelMapBridge>("AlrarelMap")
        assertTrue(shadowOf(wv).lastLoadedUrl.startsWith(System.getProperty("alrarel.backend") + "/map"))
        // Waits until the store has cached map data containing card 101 before selecting it.
        compose.waitUntil(10_000) { app.store.readMap()?.cards?.any { it.id == 101L } == true }
        map.onSelect("card", """{"id":101,"user_id":1,"card_name":"کافه سارا","latitude":35.804,"longitude":51.433,"city":"تهران"}""")
        compose.waitForText("مشاهده کارت")
        compose.onNodeWithText("کافه سارا").assertExists()
        compose.onNodeWithText("مسیریابی").performClick()
        assertEquals("geo:35.804,51.433?q=35.804,51.433", nextView()?.data.toString())
    }

    @Test
    fun aFailedMapLoadKeepsTheFailureViewWithTheCachedCardsUntilRetry() {
        signedIn()
        compose.onNodeWithText("نقشه").performClick()
        val (wv, _) = bridge<AlrarelMapBridge>("AlrarelMap")
        compose.waitUntil(10_000) { app.store.readMap()?.cards?.isNotEmpty() == true }
        val client = shadowOf(wv).webViewClient
        @Suppress("DEPRECATION")
        client.onReceivedError(wv, -2, "net::ERR_NAME_NOT_RESOLVED", wv.url)
        client.onPageFinished(wv, wv.url)
        compose.waitForText("تلاش دوباره")
        compose.onNodeWithText("کافه سارا").assertExists()
        compose.onNodeWithText("تلاش دوباره").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("تلاش دوباره").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun mapLinksOpenCardsAndProfilesInTheAppMapAppsOutsideAndTheRestStays() {
        val seen = ArrayList<String>()
        val actions = MapNavActions().apply {
            openCard = { seen += "card ${it.id}" }
            openProfile = { seen += "profile $it" }
            openMaps = { seen += "maps $it" }
        }
        // true means the link was handled natively: a card path, a vcardi_user query, or the
        // google.navigation scheme. The map page with lat and lng returns false, so the WebView
        // keeps loading it.
        assertTrue(handleMapUri(actions, Uri.parse("http://localhost:1/card/101/")))
        assertTrue(handleMapUri(actions, Uri.parse("http://localhost:1/?vcardi_user=3")))
        assertTrue(handleMapUri(actions, Uri.parse("google.navigation:q=35.7,51.4")))
        assertFalse(handleMapUri(actions, Uri.parse("http://localhost:1/map/?lat=35.7&lng=51.4")))
        assertEquals(listOf("card 101", "profile 3", "maps google.navigation:q=35.7,51.4"), seen)
    }

    @Test
    fun thePickerFillsTheProfileLocationWhichTheProfileSaves() {
        signedIn("09120000002")
        goOnline()
        compose.onNodeWithText("من").performClick()
        compose.onNodeWithText("ویرایش صفحه شخصی").performScrollTo().performClick()
        compose.waitForText("karimi-auto")
        compose.onNodeWithText("انتخاب از نقشه").performScrollTo().performClick()
        // The picker registers its bridge as AlrarelNative and loads the backend's /picker page.
        val (wv, picker) = bridge<LocationPickBridge>("AlrarelNative")
        assertTrue(shadowOf(wv).lastLoadedUrl.startsWith(System.getProperty("alrarel.backend") + "/picker"))
        // An unnamed place is named by the reverse lookup before it is handed back.
        picker.onPlace("""{"success":true,"lat":35.804,"lon":51.433,"display_name":""}""")
        compose.waitForText("تجریش، خیابان ولیعصر، تهران، تهران")
        compose.onNodeWithText("تهران، تهران").assertExists()
        assertTrue(compose.onAllNodesWithText("انتخاب موقعیت").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("ذخیره صفحه شخصی").performScrollTo().performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("صفحه شخصی ذخیره شد").fetchSemanticsNodes().isNotEmpty() }
        // The profile is read back from the backend with user 2's seed token, so the check proves
        // the save reached the server.
        val saved = callBackend("seed-token-2", "/api/profiles/me")
        assertEquals(35.804, saved.getDouble("latitude"), 1e-9)
        assertEquals("تجریش، خیابان ولیعصر، تهران، تهران", saved.getString("address"))
    }

    @Test
    fun theProfileGpsButtonFillsTheLocationWithItsAccuracyAndTheAddress() {
        val scenario = signedIn("09120000002")
        goOnline()
        grantLocation(scenario, 35.804, 51.433)
        compose.onNodeWithText("من").performClick()
        compose.onNodeWithText("ویرایش صفحه شخصی").performScrollTo().performClick()
        compose.waitForText("karimi-auto")
        compose.onNodeWithText("موقعیت فعلی GPS").performScrollTo().performClick()
        // The 8 in the status text is the accuracy 8f set in grantLocation.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("موقعیت از GPS گرفته شد (دقت ±8 متر)", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The GPS button replaces the typed address with the reverse lookup's.
        compose.waitForText("تجریش، خیابان ولیعصر، تهران، تهران")
        compose.waitForText("تهران، تهران")
    }

    @Test
    fun thePickersMyLocationPushesTheFixIntoThePage() {
        val scenario = signedIn()
        grantLocation(scenario, 35.7, 51.4)
        // Shows the picker dialog alone as the activity content, so its bridge is the only
        // AlrarelNative one.
        scenario.onActivity { it.setContent { LocationPickDialog(onPicked = {}, onClose = {}) } }
        val (wv, picker) = bridge<LocationPickBridge>("AlrarelNative")
        // requestGps makes the app read the simulated fix and evaluate setNativeLocation(35.7,
        // 51.4) in the page.
        picker.requestGps()
        compose.waitForIdle()
        compose.waitUntil(10_000) { shadowOf(wv).lastEvaluatedJavascript?.contains("setNativeLocation(35.7, 51.4)") == true }
    }

    @Test
    fun theDesignerOpensFromTheDockWithTheTokenAndAnswersTheLocationRequest() {
        grantLocation(signedIn(), 35.75, 51.41)
        compose.onNodeWithText("طراحی").performClick()
        val (wv, loc) = bridge<DesignerLocationBridge>("AlrarelNativeLocation")
        compose.waitForText("طراحی کارت")
        val url = shadowOf(wv).lastLoadedUrl
        // The designer loads from bundled assets under the appassets host, gets the backend in its
        // api query parameter with a trailing slash, and gets the session token in the fragment.
        assertTrue(url, url.startsWith("https://appassets.androidplatform.net/assets/designer/index.html?"))
        assertTrue(url, url.endsWith("#token=" + app.session.token))
        assertEquals(System.getProperty("alrarel.backend") + "/", Uri.parse(url).getQueryParameter("api"))
        // The page holds the token: nothing over plain http may load into it.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, wv.settings.mixedContentMode)
        // The quote, semicolon and space are stripped from the id, so r1'; x comes back as 'r1x'
        // in the evaluated call, followed by latitude, longitude, status ok and the accuracy 8.0.
        loc.requestLocation("r1'; x")
        compose.waitForIdle()
        compose.waitUntil(10_000) { shadowOf(wv).lastEvaluatedJavascript?.startsWith("window.__alrarelLocationResult") == true }
        assertTrue(shadowOf(wv).lastEvaluatedJavascript.contains("('r1x',35.75,51.41,'ok',8.0)"))
    }

    @Test
    fun aTermsAlertFromTheDesignerPageOpensTheTermsScreen() {
        signedIn()
        compose.onNodeWithText("طراحی").performClick()
        val (wv, _) = bridge<DesignerLocationBridge>("AlrarelNativeLocation")
        // An alert message starting with terms_required: must lead to the terms screen.
        shadowOf(wv).webChromeClient.onJsAlert(wv, wv.url, "terms_required: برای ساخت کارت ابتدا شرایط و مقررات را بپذیرید.", null)
        compose.waitForText("قوانین و مقررات")
    }
}
