/*
 * Tests the Open Measurement wrappers. DefaultOpenMeasurementController loads the measurement
 * script from disk, HtmlOmSessionController starts and finishes sessions on a WebView and manages
 * friendly obstructions, and MediaEventsTracker sends media events into the page. resetOmSdk sets
 * back the library fields that the assertions read, so each test starts from the same values. The
 * tests check results through those fields and through the last URL loaded into the shadow
 * WebView.
 */
package com.draratix.android.sdk.om

import android.view.View
import android.webkit.WebView
import com.iab.omid.library.jungroup.a_2
import com.iab.omid.library.jungroup.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.jungroup.adsession.Partner
import com.iab.omid.library.jungroup.adsession.l_2
import com.iab.omid.library.jungroup.adsession.media.MediaEvents
import com.iab.omid.library.jungroup.b.b_2
import com.iab.omid.library.jungroup.b.g_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.iab.omid.library.jungroup.b.a_2 as Registry
import com.iab.omid.library.jungroup.walking.b_2 as Walker

@RunWith(RobolectricTestRunner::class)
class OmSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Partner used by every session in this class.
     */
    private val partner = Partner.createPartner("draratix", "1.0")

    @Before
    fun resetOmSdk() {
        a_2.a.a = false
        g_2.a().d = null
        Registry.c.a.clear()
        Registry.c.b.clear()
        Walker.j = null
        b_2.d.a = false
    }

    /**
     * Builds a session controller from the partner and the JSON session data, then starts it on
     * the given WebView.
     */
    private fun started(webView: WebView, data: String = """{"forVideo":true,"customData":"x"}""") =
        HtmlOmSessionController(partner, data).also { it.startSession(webView) }

    @Test
    fun cachedScriptActivatesSdk() {
        val controller = DefaultOpenMeasurementController(app, "omsdk.js", Dispatchers.IO)
        runBlocking { controller.initialize() }
        // Without omsdk.js on disk, initialize leaves content null and a_2.a.a false.
        assertNull(controller.content)
        assertFalse(a_2.a.a)
        // Once the file is written, initialize reads its text into content.
        putFileToDisk(app, "omsdk.js", "var omid = 1;")
        runBlocking { controller.initialize() }
        assertEquals("var omid = 1;", controller.content)
        assertTrue(a_2.a.a)
        // Writing a file under another name leaves omsdk.js gone.
        putFileToDisk(app, "other.js", "x")
        assertFalse(openFile(app, "omsdk.js").exists())
    }

    @Test
    fun sessionObstructionsMediaEventsAndFinish() {
        // content set on a separate controller instance is enough for the sessions started below.
        // The last test shows that without it, starting throws.
        DefaultOpenMeasurementController(app, "omsdk.js", Dispatchers.IO).content = "js"
        val webView = WebView(app)
        val controller = started(webView)
        val session = controller.getSession() as l_2
        assertTrue(session.f)
        assertSame(webView, session.d.get())
        assertTrue(session in Registry.c.b)

        val close = View(app)
        controller.addFriendlyObstruction(close, FriendlyObstructionPurpose.CLOSE_AD)
        controller.addFriendlyObstruction(View(app), FriendlyObstructionPurpose.OTHER)
        controller.removeFriendlyObstruction(close)
        // Removing the close view leaves only the OTHER obstruction, and clearObstructions then
        // empties the list.
        assertEquals(listOf(FriendlyObstructionPurpose.OTHER), session.c.map { it.b })
        controller.clearObstructions()
        assertTrue(session.c.isEmpty())

        // Tracker built with 0.5f. Each call must load a URL into the WebView that names its event
        // in quotes.
        val tracker = MediaEventsTracker(MediaEvents(session), 0.5f)
        val events = listOf("start" to tracker::onStart, "pause" to tracker::onPause, "resume" to tracker::onResume,
            "firstQuartile" to tracker::onFirstQuartile, "midpoint" to tracker::onMidPoint,
            "thirdQuartile" to tracker::onThirdQuartile, "complete" to tracker::onComplete,
            "adUserInteraction" to tracker::onClick, "skipped" to tracker::onSkip)
        for ((event, call) in events) {
            runBlocking { call() }
            assertTrue(event, shadowOf(webView).lastLoadedUrl.contains("\"$event\""))
        }
        val url = shadowOf(webView).lastLoadedUrl
        // A tracker built with 2f sends no start event, so the last loaded URL stays the same.
        runBlocking { MediaEventsTracker(MediaEvents(session), 2f).onStart() }
        assertEquals(url, shadowOf(webView).lastLoadedUrl)

        // Registering the same WebView with another session moves it there, and the first
        // session's reference becomes null.
        val other = started(WebView(app))
        other.registerAdView(webView)
        assertSame(webView, (other.getSession() as l_2).d.get())
        assertNull(session.d.get())

        // finishSession clears the controller's session, loads a finishSession call into the page
        // and takes the session out of Registry.c.a.
        controller.finishSession()
        assertNull(controller.getSession())
        assertTrue(session.g)
        assertNull(session.e)
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("finishSession"))
        assertFalse(session in Registry.c.a)
        assertTrue(b_2.d.a)
        runBlocking { tracker.onPause() }
        // Only after the last session finishes is Registry.c.b empty, with b_2.d.a false and
        // Walker.j null.
        other.finishSession()
        assertTrue(Registry.c.b.isEmpty())
        assertFalse(b_2.d.a)
        assertNull(Walker.j)
    }

    @Test
    fun badSessionDataLeavesNoSession() {
        val webView = WebView(app)
        // Starting a session with no script content throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { started(webView) }
        DefaultOpenMeasurementController(app, "omsdk.js", Dispatchers.IO).content = "js"
        // A customData of 257 characters, one over 256, yields no session.
        assertNull(started(webView, """{"forVideo":false,"customData":"${"x".repeat(257)}"}""").getSession())
        // Malformed JSON, and data lacking forVideo, both throw JSONException, and no failed start
        // leaves an entry in Registry.c.a.
        assertThrows(JSONException::class.java) { started(webView, "{forVideo:") }
        assertThrows(JSONException::class.java) { started(webView, """{"customData":"x"}""") }
        assertTrue(Registry.c.a.isEmpty())
    }
}
