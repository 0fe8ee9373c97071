/*
 * Unit checks for small helpers used by the screens: duration formatting, config URL building,
 * picking a default server value by mobile operator, and detecting a usable network. Robolectric
 * shadows of ConnectivityManager and TelephonyManager supply the device state. useTransport
 * replaces the active network's capabilities so that each helper sees only the given transport.
 */
package app.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import codec.TextCodec
import com.google.gson.Gson
import melmenex.tala.talaievpn.mono.tel.mainApp.api.Data
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class AppUiRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)

    /**
     * Gives the active network capabilities that contain only this transport.
     */
    private fun useTransport(transport: Int) {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test
    fun formatDurationDoesNotWrapHours() {
        // 3725 s is 1 h 2 min 5 s. Hours are not taken modulo 24, so 90000 s gives 25:00:00, and a
        // negative value shows its sign in the seconds field.
        assertEquals("01:02:05", CardAnimator.formatDuration(3725))
        assertEquals("25:00:00", CardAnimator.formatDuration(90000))
        assertEquals("00:00:-5", CardAnimator.formatDuration(-5))
    }

    @Test
    fun pathsAppendFolderAndJson() {
        // The expected folder name is computed with TextCodec rather than written out.
        val folder = TextCodec.decode("E2=26:")
        assertEquals("http://h/$folder/config_2.json", ConfigPaths.buildDataPath("config_2", "http://h"))
        assertEquals("http://h/servers/main.json", ConfigPaths.buildServerPath("main", "http://h"))
        // With a null base, the paths must still end in the folder and file name and must not
        // begin with the text null.
        val data = ConfigPaths.buildDataPath("config_2", null)
        val servers = ConfigPaths.buildServerPath("main", null)
        assertTrue(data, data.endsWith("/$folder/config_2.json") && !data.startsWith("null"))
        assertTrue(servers, servers.endsWith("/servers/main.json") && !servers.startsWith("null"))
    }

    @Test
    fun carrierDefaultOnlyOnMobileForKnownCarrier() {
        // An operator listed with a value maps to that value. An operator mapped to null, or not
        // listed at all, gets the top-level default.
        val config = Gson().fromJson("""{"default":"d","defaults":{"MCI":"mci","Irancell":null},"servers":[]}""",
            Data.ParsedServerConfig::class.java)
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        useTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        val picks = listOf("MCI", "Rightel", "Irancell").map {
            telephony.setNetworkOperatorName(it)
            ConfigPaths.selectDefaultValue(config, app)
        }
        assertEquals(listOf("mci", "d", "d"), picks)
        telephony.setNetworkOperatorName("MCI")
        // On Wi-Fi the top-level default is used even for a listed operator.
        useTransport(NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals("d", ConfigPaths.selectDefaultValue(config, app))
    }

    @Test
    fun hasNetworkOnWifiCellularAndEthernetOnly() {
        val results = listOf(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR,
            NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_BLUETOOTH).map {
            useTransport(it)
            NetworkStatus.hasNetwork(app)
        }
        // Bluetooth alone does not count as a network.
        assertEquals(listOf(true, true, true, false), results)
        // With no active network info, hasNetwork returns false.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertFalse(NetworkStatus.hasNetwork(app))
    }
}
