/*
 * Checks, under Robolectric and against a local StubServer, how the home screen and BaseActivity
 * react to the ad parts of the version config held in the view model. Each test opens the home
 * fragment through openHome. It then either reads the views home built, or rewrites
 * vm.versionConfig and afterwards rebuilds home or calls initAds and the interstitial methods
 * again. The language preference is set to English before each launch so that the text assertions
 * match.
 */
package app

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import ads.AdPlacementType
import app.home.HomeActivity
import com.fyber.a_2
import com.fyber.fairbid.ads.Interstitial
import kotlinx.coroutines.Job
import melmenex.tala.talaievpn.mono.tel.R
import melmenex.tala.talaievpn.mono.tel.mainApp.BaseActivity
import melmenex.tala.talaievpn.mono.tel.mainApp.api.Data
import melmenex.tala.talaievpn.mono.tel.v2.service.V2RayVpnService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StubServer
import testsupport.AppHarness

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val server = StubServer()

    @Before
    fun setUp() {
        server.start()
        // commit rather than apply, so the value is stored synchronously before openHome launches
        // the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("lang-vpnApp", Context.MODE_PRIVATE)
            .edit().putString("lang", "en").commit()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Launches BaseActivity against the stub server and pumps the main looper until the home
     * fragment has a view. The assertTrue fails the test if pump gives up first.
     */
    private fun openHome(): Pair<BaseActivity, HomeActivity> {
        val activity = AppHarness.launch(server.baseUrl).get()
        assertTrue(AppHarness.pump { AppHarness.home(activity)?.view != null })
        return activity to AppHarness.home(activity)!!
    }

    @Test
    fun personalAdFromConfigReplacesBannerAndSwitchOffHidesShareButton() {
        val (activity, home) = openHome()
        val view = home.requireView()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.adContainer).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.defaultBanner).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.shareButton).visibility)
        // This title, description and the link below come from the personal ad in the config
        // served by the stub.
        assertEquals("Stand-in personal ad (play)", view.findViewById<TextView>(R.id.adTitle).text.toString())
        assertEquals("Served by the local stand-in config server, play config.", view.findViewById<TextView>(R.id.adDescription).text.toString())
        view.findViewById<View>(R.id.adContainer).performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://example.org/stand-in/play/ad", open.dataString)

        val vm = AppHarness.viewModel(activity)
        val config = vm.versionConfig.value!!
        // Puts the given personal ad into the live config, then navigates to a newly built
        // HomeActivity so that a fresh screen reads the changed value.
        fun homeWith(ad: Data.PersonaAd): View {
            vm.versionConfig.value = config.copy(personalAd = ad)
            val again = HomeActivity()
            activity.navigate(again, true)
            assertTrue(AppHarness.pump { again.view != null })
            return again.requireView()
        }
        // With lastVersion set to 101, home hides both the ad and the default banner, so neither
        // placement shows.
        val outdated = homeWith(config.personalAd!!.copy(lastVersion = 101))
        assertEquals(View.GONE, outdated.findViewById<View>(R.id.adContainer).visibility)
        assertEquals(View.GONE, outdated.findViewById<View>(R.id.defaultBanner).visibility)
        // switch = false hides the ad and shows the default banner. It also makes the share button
        // INVISIBLE rather than GONE, so the button keeps its layout space.
        val off = homeWith(config.personalAd!!.copy(switch = false))
        assertEquals(View.INVISIBLE, off.findViewById<View>(R.id.shareButton).visibility)
        assertEquals(View.GONE, off.findViewById<View>(R.id.adContainer).visibility)
        assertEquals(View.VISIBLE, off.findViewById<View>(R.id.defaultBanner).visibility)
    }

    @Test
    fun adSdkStartsOnlyWhenSwitchedOnAndInterstitialCallbacksReachHome() {
        val (activity, home) = openHome()
        val vm = AppHarness.viewModel(activity)
        // With the config exactly as served, initAds starts no ad SDK, so startedAppId stays null.
        activity.initAds()
        assertNull(a_2.startedAppId)

        val config = vm.versionConfig.value!!
        // Copy of the config section with every interstitial placement switched on. Its id is kept
        // for the positive case below.
        val dt = config.adService!!.digitalTurbine!!.let { it.copy(inter = it.inter!!.map { p -> p.copy(switch = true) }) }
        // The global switch is on but the SDK id is empty, so the SDK must still not start.
        vm.versionConfig.value = config.copy(switch = true, adService = config.adService!!.copy(digitalTurbine = dt.copy(id = "")))
        activity.initAds()
        assertNull(a_2.startedAppId)
        // Only the switch together with a non-empty id starts the SDK, and it starts with the id
        // from the config.
        vm.versionConfig.value = config.copy(switch = true, adService = config.adService!!.copy(digitalTurbine = dt))
        activity.initAds()
        assertEquals("stand-in-app", a_2.startedAppId)

        // A plain Job is put into home's private adJob field by reflection. loadInterstitial for
        // BeforeConnect must cancel it and go on to start V2RayVpnService.
        val adWait = Job()
        HomeActivity::class.java.getDeclaredField("adJob").apply { isAccessible = true }.set(home, adWait)
        activity.loadInterstitial(AdPlacementType.BeforeConnect)
        assertTrue(adWait.isCancelled)
        val started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()
        assertEquals(V2RayVpnService::class.java.name, started?.component?.className)

        // After fill for this placement id, the placement reports available. Showing it makes it
        // unavailable again, sets killOnClose and switches the home status to connecting.
        Interstitial.fill("play-before-connect")
        assertTrue(activity.isInterstitialAvailable(AdPlacementType.BeforeConnect))
        activity.showInterstitial(AdPlacementType.BeforeConnect)
        assertFalse(activity.isInterstitialAvailable(AdPlacementType.BeforeConnect))
        assertEquals(true, vm.killOnClose.value)
        assertEquals(activity.getString(R.string.status_title_connecting),
            home.requireView().findViewById<TextView>(R.id.statusTitle).text.toString())
    }
}
