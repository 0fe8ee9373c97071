package melmenex.tala.talaievpn.mono.tel.v2.util

import android.content.Context
import android.content.Intent
import melmenex.tala.talaievpn.mono.tel.v2.service.V2RayServiceManager
import java.io.Serializable

/**
 * Messages between the UI and the VPN service, as broadcasts kept inside the app's package: "key"
 * holds the message code, "content" its payload.
 */
object MessageUtil {
    const val ACTION_UI = "melmenex.tala.talaievpn.mono.tel.v2.action.activity"
    const val ACTION_SERVICE = "melmenex.tala.talaievpn.mono.tel.v2.action.service"

    fun sendMsg2Service(ctx: Context, what: Int, content: String) {
        // The service side listens from the application context, so it answers even when the
        // service is not running.
        V2RayServiceManager.registerReceiver(ctx)
        sendMsg(ctx, ACTION_SERVICE, what, content)
    }

    fun sendMsg2UI(ctx: Context, what: Int, content: Serializable) {
        sendMsg(ctx, ACTION_UI, what, content)
    }

    private fun sendMsg(ctx: Context, action: String, what: Int, content: Serializable) {
        val intent = Intent(action)
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(ctx.packageName)
        intent.putExtra("key", what)
        // content is Serializable, so it can carry text or numbers such as the 1 or 0 of reply 61.
        intent.putExtra("content", content)
        ctx.sendBroadcast(intent)
    }
}
