/*
 * Checks MainViewModel's decision rules against configs built from inline JSON with Gson. The
 * covered rules are the review-prompt schedule, per-key dialog flags, update gating, ad placement
 * by list index, picking a config by version, and server picks that skip a blacklist. The country
 * lookup is also checked against a StubServer. Most tests use the view model built for the test
 * instance and set its LiveData values directly before calling the rule.
 */
package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import ads.AdPlacementType
import app.ui.Resource
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import melmenex.tala.talaievpn.mono.tel.mainApp.api.Data
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StubServer
import testsupport.AppHarness

@RunWith(RobolectricTestRunner::class)
class MainViewModelRulesTest {
    /**
     * JUnit 4 builds a new test instance for each test method, so each test starts from its own
     * view model.
     */
    private val vm = MainViewModel(RuntimeEnvironment.getApplication())
    private var server: StubServer? = null

    @After
    fun tearDown() {
        server?.stop()
    }

    private fun version(json: String) = Gson().fromJson(json, Data.VersionConfig::class.java)

    @Test
    fun reviewScheduleAndDialogFlags() {
        // Before the user has rated, the review prompt shows right away.
        assertTrue(vm.isShowReview())
        vm.setUserHasRated()
        // On index 0 nothing is incremented, and each later index increments first, so an index
        // equals the open count. After rating, the prompt appears only at 3, 20 and 40 opens.
        val shown = (0..41).filter { if (it > 0) vm.incrementOpenApp(); vm.isShowReview() }
        assertEquals(listOf(3, 20, 40), shown)

        assertTrue(vm.isShowDialog("update"))
        // The flags are kept per key: marking "update" as shown leaves "rate" still showable.
        vm.setDialogShow("update")
        assertFalse(vm.isShowDialog("update"))
        assertTrue(vm.isShowDialog("rate"))
    }

    @Test
    fun updateNeedsSwitchAndNewerVersion() {
        vm.versionConfig.value = version("""{"update":{"switch":true,"lastVersion":103}}""")
        // Version 103 counts as newer and 102 does not. An update also needs switch true, and a
        // missing lastVersion gives null.
        assertEquals(103, vm.hasUpdate()!!.lastVersion)
        for (update in listOf("""{"switch":true,"lastVersion":102}""", """{"switch":false,"lastVersion":200}""", """{"switch":true}""")) {
            vm.versionConfig.value = version("""{"update":$update}""")
            // The JSON snippet is the assertion message, so a failure names the case that broke.
            assertNull(update, vm.hasUpdate())
        }
    }

    @Test
    fun adPlacementsComeFromTheirIndices() {
        vm.versionConfig.value = version(
            """{"ad_service":{"dt":{"rewarded":[{"id":"r0","switch":true}],"inter":[{"id":"i0","switch":true},
            {"id":"i1","switch":true},{"id":"i2","switch":true},{"id":"i3","switch":false}]}}}"""
        )
        val ids = AdPlacementType.values().associateWith { vm.getAdPlacement(it)?.id }
        // Each placement reads a fixed index: Rewarded is rewarded[0], BeforeDisconnect is
        // inter[0], AfterConnect is inter[1] and Splash is inter[2]. BeforeConnect reads inter[3],
        // which has switch false and so gives null.
        assertEquals(
            mapOf(AdPlacementType.Rewarded to "r0", AdPlacementType.AfterConnect to "i1", AdPlacementType.BeforeDisconnect to "i0",
                AdPlacementType.Splash to "i2", AdPlacementType.BeforeConnect to null), ids
        )
        assertTrue(vm.shouldConnectToPreServer())
    }

    @Test
    fun matchVersionPrefersBlackThenPlayThenCommon() {
        // Each list holds a single version. With 102 in all three lists, black wins; with 102 only
        // in play and common, play wins; with 102 only in common, common wins. When 102 is in no
        // list, common is still the fallback.
        fun match(black: Int, play: Int, common: Int): String? {
            vm.config.value = Gson().fromJson(
                """{"blackVersions":[$black],"playVersions":[$play],"commonVersions":[$common],
                "blackConfig":{"appId":"black"},"playConfig":{"appId":"play"},"commonConfig":{"appId":"common"}}""",
                Data.Ad::class.java
            )
            vm.matchVersion()
            return vm.versionConfig.value?.appId
        }
        assertEquals("black", match(102, 102, 102))
        assertEquals("play", match(1, 102, 102))
        assertEquals("common", match(1, 1, 102))
        assertEquals("common", match(1, 1, 1))
    }

    @Test
    fun selectServerSkipsBlacklistUntilAllAreTried() {
        val config = Gson().fromJson("""{"servers":[{"name":"A"},{"name":"B"},{"name":"C"}]}""", Data.ParsedServerConfig::class.java)
        val black = MutableLiveData<MutableList<Data.StrConfig>>()
        val picks = (1..4).map {
            // The main looper is run after each pick so that any value posted to the blacklist
            // lands before the next call.
            runBlocking { vm.selectServer(config, black) }.name.also { shadowOf(Looper.getMainLooper()).idle() }
        }
        // The first three picks are all different, so a picked server is skipped until every
        // server has been tried. The fourth pick may be any of them, and the blacklist ends with
        // one entry per pick.
        assertEquals(setOf("A", "B", "C"), picks.take(3).toSet())
        assertTrue(picks[3] in listOf("A", "B", "C"))
        assertEquals(4, black.value!!.size)
    }

    @Test
    fun checkLocationReadsCountryCode() {
        // The stub maps addresses starting with "127." to Iran/IR, so a loopback client is
        // reported as IR.
        server = StubServer().putCountry("127.", "Iran", "IR").start()
        // after start(): the client's trust store is read when the view model builds it
        val vm = MainViewModel(RuntimeEnvironment.getApplication())
        vm.checkLocation()
        assertTrue(AppHarness.pump { vm.isUserFromIran.value != null })
        assertEquals(true, (vm.isUserFromIran.value as Resource.Success).data)

        server!!.stop()
        server = StubServer().start()
        // The result is cleared so the pump waits for the new lookup and does not see the old
        // value.
        vm.isUserFromIran.value = null
        vm.checkLocation()
        assertTrue(AppHarness.pump { vm.isUserFromIran.value != null })
        // A server with no country entry still yields a result, with data false.
        assertEquals(false, vm.isUserFromIran.value!!.data)
    }
}
