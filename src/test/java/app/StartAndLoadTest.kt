/*
 * Covers app start-up: loading config and servers from the local StubServer, the no-network dialog
 * and its retry, falling back to the cached copy when the server is down or a server file is
 * missing, the VPN consent round trip, and leaving on back. Each test launches BaseActivity with
 * AppHarness and pumps the main looper until home appears. Tests that need a failure stop the
 * server, or point the stubs.dir system property at a reduced copy of the stub files, before
 * launching.
 */
package app

import android.app.Activity
import android.net.VpnService
import android.widget.TextView
import app.ui.InfoDialog
import melmenex.tala.talaievpn.mono.tel.R
import melmenex.tala.talaievpn.mono.tel.v2.viewmodel.VPNState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import standin.StubServer
import testsupport.AppHarness
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class StartAndLoadTest {
    private val server = StubServer()

    @Before
    fun setUp() {
        server.start()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun startScreenLoadsAndHandsOverToHome() {
        val activity = AppHarness.launch(server.baseUrl).get()
        assertTrue(AppHarness.pump { AppHarness.home(activity)?.view != null })
        val home = AppHarness.home(activity)!!.requireView()
        // Home replaces the start screen, so exactly one fragment remains.
        assertEquals(1, activity.supportFragmentManager.fragments.size)
        assertEquals("Not connected", home.findViewById<TextView>(R.id.statusTitle).text.toString())
        val selected = AppHarness.viewModel(activity).selectedServer.value!!
        // Which server is selected is not fixed; it only has to be one of the three in the stub
        // list.
        assertTrue(selected.name in listOf("Germany", "Netherlands", "Finland"))
    }

    @Test
    fun noNetDialogWithoutCacheThenRetryLoads() {
        // The server is down before any launch has filled a cache, so the no-net dialog must
        // appear.
        server.stop()
        val activity = AppHarness.launch(server.baseUrl).get()
        assertTrue(AppHarness.pump { ShadowDialog.getLatestDialog() is InfoDialog })
        val dialog = ShadowDialog.getLatestDialog() as InfoDialog
        assertEquals(activity.getString(R.string.no_net_title), dialog.titleView!!.text.toString())
        // The server is back up before retry is pressed, so the retried load can succeed.
        server.start()
        val retry = (0 until dialog.baseLayer!!.childCount).map { dialog.baseLayer!!.getChildAt(it) }
            .first { it is TextView && it.text == activity.getString(R.string.retry) }
        retry.performClick()
        assertTrue(AppHarness.pump { AppHarness.home(activity)?.view != null })
    }

    @Test
    fun secondStartWithServerDownLoadsFromCache() {
        // A first successful launch fills the cache that the second launch falls back on.
        val first = AppHarness.launch(server.baseUrl).get()
        assertTrue(AppHarness.pump { AppHarness.home(first)?.view != null })
        server.stop()
        val activity = AppHarness.launch(server.baseUrl).get()
        assertTrue(AppHarness.pump { AppHarness.home(activity)?.view != null })
        // Three servers, matching the stub list, shows that the cached list was used.
        assertEquals(3, AppHarness.viewModel(activity).servers.value!!.servers.size)
    }

    @Test
    fun serverFileErrorStatusKeepsTheCachedListForTheFallback() {
        val first = AppHarness.launch(server.baseUrl).get()
        assertTrue(AppHarness.pump { AppHarness.home(first)?.view != null })
        // The copy lacks servers/main.json, so the second launch gets no server file from the stub
        // and must keep the cached three-server list. The property is restored in finally so that
        // later tests see the full files.
        val stubs = System.getProperty("stubs.dir")
        val copy = Files.createTempDirectory("stubs").toFile()
        File(stubs, "standin/data").copyRecursively(File(copy, "standin/data"))
        File(copy, "standin/data/servers/main.json").delete()
        System.setProperty("stubs.dir", copy.path)
        try {
            val activity = AppHarness.launch(server.baseUrl).get()
            assertTrue(AppHarness.pump { AppHarness.home(activity)?.view != null })
            assertEquals(3, AppHarness.viewModel(activity).servers.value!!.servers.size)
        } finally {
            System.setProperty("stubs.dir", stubs)
        }
    }

    @Test
    fun connectAsksVpnConsentFirstAndConnectsOnceGranted() {
        val activity = AppHarness.launch(server.baseUrl).get()
        assertTrue(AppHarness.pump { AppHarness.home(activity)?.view != null })
        // This class does not clear the prepare result, so the tap starts the consent activity for
        // a result and the state stays NOT_CONNECTED.
        AppHarness.home(activity)!!.requireView().findViewById<android.view.View>(R.id.connectButton).performClick()
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(VpnService.prepare(activity)!!.component, consent.intent.component)
        assertEquals(VPNState.NOT_CONNECTED, AppHarness.viewModel(activity).vpnState.value)

        // Clearing the consent need and sending RESULT_OK back lets the activity go on to start
        // the service.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertTrue(AppHarness.pump { AppHarness.viewModel(activity).isRunning.value == true })
    }

    @Test
    fun backOnHomeClosesTheApp() {
        val activity = AppHarness.launch(server.baseUrl).get()
        assertTrue(AppHarness.pump { AppHarness.home(activity)?.view != null })
        // Back on home finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
