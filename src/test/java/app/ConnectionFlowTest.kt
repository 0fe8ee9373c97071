/*
 * Drives the connect, disconnect, server switching and IP lookup flows of the home screen end to
 * end under Robolectric, with a local StubServer answering the app's requests. setUp lets connect
 * start without a consent screen, launches BaseActivity and keeps its MainViewModel. The tests
 * then tap views and pump the main looper until a view-model LiveData or a view reaches the
 * expected state. The helpers look views up in the current home fragment on every call.
 */
package app

import android.app.AlarmManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.TextSwitcher
import app.ui.InfoDialog
import com.google.gson.Gson
import melmenex.tala.talaievpn.mono.tel.R
import melmenex.tala.talaievpn.mono.tel.mainApp.BaseActivity
import melmenex.tala.talaievpn.mono.tel.mainApp.api.Data
import melmenex.tala.talaievpn.mono.tel.v2.service.V2RayServiceManager
import melmenex.tala.talaievpn.mono.tel.v2.viewmodel.MainViewModel
import melmenex.tala.talaievpn.mono.tel.v2.viewmodel.PreServerState
import melmenex.tala.talaievpn.mono.tel.v2.viewmodel.VPNState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import standin.StubServer
import testsupport.AppHarness
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConnectionFlowTest {
    private val server = StubServer()
    private lateinit var activity: BaseActivity
    private lateinit var vm: MainViewModel

    @Before
    fun setUp() {
        server.start()
        // A null prepare result means VpnService.prepare asks for no consent activity, so a tap on
        // connect goes straight to starting the service.
        ShadowVpnService.setPrepareResult(null)
        activity = AppHarness.launch(server.baseUrl).get()
        assertTrue(AppHarness.pump { AppHarness.home(activity)?.view != null })
        vm = AppHarness.viewModel(activity)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Looks the view up in whichever home fragment AppHarness finds at that moment. Callers must
     * have pumped until home exists, or the !! throws.
     */
    private fun <T : View> view(id: Int): T = AppHarness.home(activity)!!.requireView().findViewById(id)
    private fun status() = view<TextView>(R.id.statusTitle).text.toString()
    /**
     * Picks a server by name from the loaded list. Throws NoSuchElementException if the list lacks
     * that name.
     */
    private fun server(name: String) = vm.servers.value!!.servers.first { it.name == name }
    private fun tapConnect() = view<View>(R.id.connectButton).performClick()
    /**
     * Two clicks in one call, with no looper time between them, act as a double tap. The last test
     * shows that two clicks 400 ms apart do not.
     */
    private fun doubleTapServer() = view<View>(R.id.serverImage).run { performClick(); performClick() }
    /**
     * The next alarm scheduled with the AlarmManager, or null when none is set.
     */
    private fun nextAlarm() = shadowOf(activity.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
    /**
     * Direct children of the dialog's baseLayer, where buttons and texts are then found by their
     * text.
     */
    private fun InfoDialog.views() = (0 until baseLayer!!.childCount).map { baseLayer!!.getChildAt(it) }

    /**
     * Selects Germany, taps connect, then pumps until the state is CONNECTED and both timer views
     * are visible.
     */
    private fun connect() {
        vm.selectedServer.value = server("Germany")
        tapConnect()
        assertTrue(AppHarness.pump {
            vm.vpnState.value == VPNState.CONNECTED && listOf(R.id.timerContainer, R.id.timerContent).all { view<View>(it).visibility == View.VISIBLE }
        })
    }

    /**
     * While connected, a tap on connect opens the disconnect confirmation dialog instead, and its
     * dc_btn button confirms.
     */
    private fun tapDisconnect() {
        tapConnect()
        val dc = ShadowDialog.getLatestDialog() as InfoDialog
        assertEquals(activity.getString(R.string.dc_title), dc.titleView!!.text.toString())
        dc.views().first { it is Button && it.text == activity.getString(R.string.dc_btn) }.performClick()
    }

    @Test
    fun connectTapStartsServiceAndShowsConnectedWithTimerAndAlarm() {
        connect()
        assertTrue(V2RayServiceManager.service!!.isRunning)
        assertEquals(true, vm.isRunning.value)
        assertEquals("Connected", status())
        // The timer starts from one hour. A pump step may already have used up a second, so both
        // 00:59:xx and 01:00:00 are accepted.
        assertTrue(view<TextView>(R.id.timerText).text.matches(Regex("00:59:\\d\\d|01:00:00")))
        // Connecting schedules an alarm about one hour ahead. It is compared as now + 3 600 000 ms
        // with a tolerance of 60 000 ms.
        assertEquals(System.currentTimeMillis() + 3_600_000.0, nextAlarm()!!.triggerAtMs.toDouble(), 60_000.0)
    }

    @Test
    fun failedDelayTestSwitchesServerAndPreProbingGivesUpAfterPreRetry() {
        var starts = 0
        // Counts each time isRunning turns true, which is each service start in this test.
        vm.isRunning.observeForever { if (it == true) starts++ }
        val closed = server("Finland")
        vm.selectedServer.value = closed
        // With Finland already listed in blackServer, the connect must end on a different server,
        // and that server must also end up in blackServer.
        vm.blackServer.value = mutableListOf(closed)
        tapConnect()
        assertTrue(AppHarness.pump { vm.vpnState.value == VPNState.CONNECTED })
        val now = vm.selectedServer.value!!
        assertNotEquals(closed, now)
        assertTrue(now in vm.blackServer.value!!)
        // Two starts: one on the first server and one on the server it switches to.
        assertEquals(2, starts)

        // With the stub server down, none of the pre-server attempts can succeed.
        server.stop()
        vm.preServerState.value = PreServerState.FINDING
        vm.selectPreServerToConnect()
        vm.restartV2ray()
        assertTrue(AppHarness.pump { vm.preServerState.value == PreServerState.FAILED })
        // Probing stops at FAILED after exactly two tries.
        assertEquals(2, vm.triedToPreServer.value)
    }

    @Test
    fun disconnectStopsServiceAndBeforeDisconnectWaitsDcWait() {
        connect()
        tapDisconnect()
        assertTrue(AppHarness.pump { vm.isRunning.value == false })
        assertEquals("Not connected", status())
        assertFalse(V2RayServiceManager.service!!.isRunning)
        assertNull(nextAlarm())

        // Round-trips the config through Gson's JSON tree to switch on the first interstitial
        // under ad_service.dt, using the serialized field names.
        val config = Gson().toJsonTree(vm.versionConfig.value).asJsonObject
        config.getAsJsonObject("ad_service").getAsJsonObject("dt").getAsJsonArray("inter")[0]
            .asJsonObject.addProperty("switch", true)
        vm.versionConfig.value = Gson().fromJson(config, Data.VersionConfig::class.java)
        connect()
        tapDisconnect()
        val start = SystemClock.uptimeMillis()
        // A drawn screen can move the clock by seconds in one pump step: read it when the app stops.
        var stoppedAt = 0L
        // Records only the first moment the state reaches NOT_CONNECTED. The zero check stops
        // later changes from overwriting it.
        vm.vpnState.observeForever { if (it == VPNState.NOT_CONNECTED && stoppedAt == 0L) stoppedAt = SystemClock.uptimeMillis() }
        val loading = ShadowDialog.getLatestDialog() as InfoDialog
        // With an interstitial switched on, confirming the disconnect first shows a loading dialog
        // with the disconnecting text.
        assertTrue(loading.views().any { it is TextView && it.text == activity.getString(R.string.disconnecting) })
        assertTrue(loading.isShowing)
        assertTrue(AppHarness.pump { vm.isRunning.value == false })
        // The stop comes at least 2 000 ms after the confirm tap.
        assertTrue(stoppedAt - start >= 2_000)
        assertFalse(loading.isShowing)
        assertEquals("Not connected", status())
    }

    @Test
    fun ipLineShowsLookupAndPlaceholdersWhenLookupFails() {
        val ip = view<TextView>(R.id.ipInfoText)
        // The IP line reads "address - place", filled here from the lookup answer of the stub.
        assertTrue(AppHarness.pump { ip.text.toString() == "127.0.0.1 - Local Network" })
        server.stop()
        view<View>(R.id.refreshIpButton).performClick()
        val start = SystemClock.uptimeMillis()
        // The pump result is ignored, and the wait is capped at 5 000 ms of uptime. The assertion
        // after it gives the clearer failure.
        AppHarness.pump { ip.text.toString() == "... - ..." || SystemClock.uptimeMillis() - start > 5_000 }
        // A failed lookup leaves "... - ..." placeholders on both sides.
        assertEquals("... - ...", ip.text.toString())
    }

    @Test
    fun doubleTapOnServerImagePicksUntriedServerOnlyWhenIdle() {
        val picked = mutableListOf(vm.selectedServer.value!!)
        view<View>(R.id.serverImage).performClick()
        // Two single taps 400 ms apart must not count as a double tap, so the selection stays the
        // same.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        view<View>(R.id.serverImage).performClick()
        // Pumps the full 1 000 ms with a condition that never holds, so that any delayed reaction
        // has time to run.
        AppHarness.pump(1_000) { false }
        assertEquals(picked, listOf(vm.selectedServer.value))
        // Each double tap must pick a server not yet picked in this test, and the text switcher
        // must show that server's button name.
        repeat(2) {
            doubleTapServer()
            assertTrue(AppHarness.pump { vm.selectedServer.value !in picked })
            picked += vm.selectedServer.value!!
            val sw = view<TextSwitcher>(R.id.textSwitcher)
            val name = vm.getConfigNameForButton(picked.last())
            assertTrue((0 until sw.childCount).any { (sw.getChildAt(it) as TextView).text == name })
        }

        // From here on, double taps while connecting or connected must leave both blackServer and
        // the Germany selection unchanged.
        val tried = vm.blackServer.value!!.size
        vm.selectedServer.value = server("Germany")
        tapConnect()
        doubleTapServer()
        assertTrue(AppHarness.pump { vm.vpnState.value == VPNState.CONNECTED })
        doubleTapServer()
        AppHarness.pump(1_000) { false }
        assertEquals(tried, vm.blackServer.value!!.size)
        assertEquals(server("Germany"), vm.selectedServer.value)
    }
}
