package melmenex.tala.talaievpn.mono.tel.v2.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import melmenex.tala.talaievpn.mono.tel.v2.dto.EConfigType
import melmenex.tala.talaievpn.mono.tel.v2.dto.V2rayConfig
import melmenex.tala.talaievpn.mono.tel.v2.util.MessageUtil
import melmenex.tala.talaievpn.mono.tel.v2.util.MmkvManager
import kotlin.concurrent.thread

/**
 * Starts the VPN service and answers the UI's messages for it. The receiver lives here, on the
 * application context, so "is it running" gets an answer while no service exists.
 */
object V2RayServiceManager {
    private const val TAG = "V2RayServiceManager"

    /**
     * The service instance that is alive, set by the service itself.
     */
    @Volatile
    var service: V2RayVpnService? = null
    private var receiverContext: Context? = null

    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Codes: 1 asks whether the core runs (reply 11 yes, 12 no), 4 stops it (reply 41), 6
            // tests delay (reply 61 with 1 on success, 0 on failure).
            when (intent.getIntExtra("key", 0)) {
                // With no live service, service is null and the answer is 12.
                1 -> MessageUtil.sendMsg2UI(ctx, if (service?.isRunning == true) 11 else 12, "")
                4 -> {
                    service?.stopV2Ray()
                    MessageUtil.sendMsg2UI(ctx, 41, "")
                }
                6 -> {
                    // Captured once, so the test uses the service seen now even if the field
                    // changes meanwhile.
                    val current = service
                    // The delay test blocks, so it runs on its own thread instead of the
                    // receiver's main thread.
                    thread {
                        // With no service the delay is -1, which is reported as a failure.
                        val delay = current?.measureDelay() ?: -1L
                        Log.d(TAG, "delay test: $delay ms")
                        MessageUtil.sendMsg2UI(ctx, 61, if (delay >= 0) 1 else 0)
                    }
                }
            }
        }
    }

    fun startV2Ray(context: Context) {
        registerReceiver(context)
        // Registered first, so messages to the service are answered from the moment it is started.
        context.startService(Intent(context, V2RayVpnService::class.java))
    }

    /**
     * Registers the message receiver once per application context.
     */
    @Synchronized
    fun registerReceiver(context: Context) {
        val app = context.applicationContext ?: context
        // The same application context returns early, so the receiver is registered at most once
        // per context.
        if (receiverContext === app) return
        receiverContext = app
        val filter = IntentFilter(MessageUtil.ACTION_SERVICE)
        // RECEIVER_NOT_EXPORTED exists from Android 13 and keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            app.registerReceiver(serviceReceiver, filter)
        }
    }

    /**
     * The JSON config of the selected server: the raw text of a CUSTOM server, or a config built
     * around a link's outbound. Null when nothing usable is selected.
     */
    fun getSelectedConfigJson(): String? {
        val guid = MmkvManager.mainStorage.decodeString(MmkvManager.KEY_SELECTED_SERVER)
        // A blank selection counts as no selection.
        if (guid.isNullOrBlank()) return null
        val config = MmkvManager.decodeServerConfig(guid) ?: return null
        if (config.configType == EConfigType.CUSTOM) {
            // A CUSTOM server is returned as its stored raw text, not rebuilt from fullConfig.
            return MMKV.mmkvWithID(MmkvManager.ID_SERVER_RAW, MMKV.MULTI_PROCESS_MODE).decodeString(guid)
        }
        val outbound = config.outboundBean ?: return null
        // The built config holds only the default log level and this one outbound.
        return Gson().toJson(V2rayConfig(outbounds = arrayListOf(outbound)))
    }
}
