/*
 * Checks end to end that a broadcast to Alarm tears down a live VPN connection and posts an alert
 * notification. A local StubServer is started before each test and stopped after it, and
 * AppHarness launches the app against the server's base URL. The test connects through the home
 * screen's button and then hands Alarm an Intent directly. It then runs the main looper until both
 * the service and the view model report stopped, and reads the posted alert from the shadow
 * NotificationManager.
 */
package melmenex.tala.talaievpn.mono.tel.mainApp

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import melmenex.tala.talaievpn.mono.tel.R
import melmenex.tala.talaievpn.mono.tel.v2.service.V2RayServiceManager
import melmenex.tala.talaievpn.mono.tel.v2.viewmodel.VPNState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import standin.StubServer
import testsupport.AppHarness

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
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
    fun alarmStopsRunningVpnAndPostsAlert() {
        // The language preference is committed synchronously before launch, so the activity starts
        // with it already set.
        RuntimeEnvironment.getApplication().getSharedPreferences("lang-vpnApp", Context.MODE_PRIVATE)
            .edit().putString("lang", "en").commit()
        val activity = AppHarness.launch(server.baseUrl).get()
        assertTrue(AppHarness.pump { AppHarness.home(activity)?.view != null })
        val vm = AppHarness.viewModel(activity)
        // A null prepare result makes VpnService.prepare report that permission is already
        // granted, so the click goes straight to connecting with no consent screen.
        ShadowVpnService.setPrepareResult(null)
        AppHarness.home(activity)!!.requireView().findViewById<View>(R.id.connectButton).performClick()
        // Connected means both the view model's state and the running service; pump gives up after
        // its default 20 seconds and returns false.
        assertTrue(AppHarness.pump { vm.vpnState.value == VPNState.CONNECTED && V2RayServiceManager.service?.isRunning == true })
        val service = V2RayServiceManager.service!!

        // onReceive is called directly with the activity as context instead of being delivered by
        // the system.
        Alarm().onReceive(activity, Intent(activity, Alarm::class.java))
        // The check uses the service instance captured before the alarm, so it proves that this
        // running service stopped.
        assertTrue(AppHarness.pump { !service.isRunning && vm.isRunning.value == false })
        val manager = activity.getSystemService(NotificationManager::class.java)
        // The !! fails the test when no notification was posted under this id.
        val alert = shadowOf(manager).getNotification(712398)!!
        assertEquals(activity.getString(R.string.notif_title_alert), alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(activity.getString(R.string.notif_body_alert, activity.getString(R.string.app_name)),
            alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
