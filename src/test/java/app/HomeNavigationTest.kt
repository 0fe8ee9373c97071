package app

import android.app.Activity
import android.net.VpnService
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
import org.robolectric.shadows.ShadowVpnService
import standin.StubServer
import testsupport.AppHarness

@RunWith(RobolectricTestRunner::class)
class HomeNavigationTest {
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
    fun connectAsksVpnConsentFirstAndConnectsOnceGranted() {
        val activity = AppHarness.launch(server.baseUrl).get()
        assertTrue(AppHarness.pump { AppHarness.home(activity)?.view != null })
        AppHarness.home(activity)!!.requireView().findViewById<android.view.View>(R.id.connectButton).performClick()
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(VpnService.prepare(activity)!!.component, consent.intent.component)
        assertEquals(VPNState.NOT_CONNECTED, AppHarness.viewModel(activity).vpnState.value)

        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertTrue(AppHarness.pump { AppHarness.viewModel(activity).isRunning.value == true })
    }

    @Test
    fun backOnHomeClosesTheApp() {
        val activity = AppHarness.launch(server.baseUrl).get()
        assertTrue(AppHarness.pump { AppHarness.home(activity)?.view != null })
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
