/*
 * Reads the current network's transport type and the mobile operator's name from the system
 * services; neither call stores anything, so each call reflects the state at that moment.
 */
package app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager

object NetworkTypeHelper {
    /**
     * "mobile" on cellular, "wifi" on Wi-Fi, "other" for any other transport and "none" offline.
     */
    fun getConnectionType(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        return when {
            // Cellular is checked before Wi-Fi, so a network with both transports gives "mobile".
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            else -> "other"
        }
    }

    fun getCarrierName(context: Context): String? {
        // The nullable cast gives null rather than throwing when there is no telephony service.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return tm?.networkOperatorName
    }
}
