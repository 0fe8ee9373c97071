package melmenex.tala.talaievpn.mono.tel.v2.service

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import libv2ray.V2RayCore
import melmenex.tala.talaievpn.mono.tel.v2.util.MessageUtil
import java.net.InetAddress

/**
 * Each start command (re)starts the core with the selected server and reports 31, or 32 when
 * there is no usable server. The messages after that go through V2RayServiceManager.
 */
class V2RayVpnService : VpnService() {
    private val core = V2RayCore()
    private var tun: ParcelFileDescriptor? = null

    val isRunning: Boolean get() = core.isRunning

    override fun onCreate() {
        super.onCreate()
        V2RayServiceManager.registerReceiver(this)
        // Set in onCreate too, so messages that arrive before the first start command see this
        // instance.
        V2RayServiceManager.service = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        V2RayServiceManager.service = this
        startV2Ray()
        // After killing the service, the system recreates it and calls this again with a null
        // intent; the intent is not read, so that is harmless.
        return START_STICKY
    }

    override fun onDestroy() {
        if (core.isRunning) stopCore()
        // Cleared only while it still points here, so a newer instance stays registered.
        if (V2RayServiceManager.service === this) V2RayServiceManager.service = null
        super.onDestroy()
    }

    private fun startV2Ray() {
        // A running core is stopped first, so each start command can switch servers.
        if (core.isRunning) stopCore()
        val config = V2RayServiceManager.getSelectedConfigJson()
        // Reports 32 and stops, so no service without a core is left running.
        if (config == null) {
            Log.w(TAG, "no usable server selected")
            MessageUtil.sendMsg2UI(this, 32, "")
            stopSelf()
            return
        }
        // Only the InetAddress overloads: the String ones are missing on the JVM (Robolectric).
        val builder = Builder()
            .setSession(TAG)
            .setMtu(1500)
            .addAddress(InetAddress.getByName("10.111.0.2"), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName("1.1.1.1"))
        // establish() gives null where there is no TUN device (Robolectric); the core gets what
        // it gives.
        tun = builder.establish()
        try {
            core.start(config, tun)
        } catch (e: Exception) {
            Log.e(TAG, "core could not start: $e")
            // Also closes tun, so a failed start leaves no interface open.
            stopCore()
            MessageUtil.sendMsg2UI(this, 32, "")
            stopSelf()
            return
        }
        // 31 is sent only after core.start returned without throwing.
        MessageUtil.sendMsg2UI(this, 31, "")
    }

    fun stopV2Ray() {
        stopCore()
        stopSelf()
    }

    fun measureDelay(): Long = core.measureDelay()

    private fun stopCore() {
        core.stop()
        // tun is closed and then cleared, so a second stop does not close it again.
        tun?.close()
        tun = null
    }

    companion object {
        private const val TAG = "V2RayVpnService"
    }
}
