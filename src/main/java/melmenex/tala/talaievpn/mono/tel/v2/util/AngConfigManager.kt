package melmenex.tala.talaievpn.mono.tel.v2.util

import android.net.Uri
import android.util.Log
import melmenex.tala.talaievpn.mono.tel.v2.dto.EConfigType
import melmenex.tala.talaievpn.mono.tel.v2.dto.ServerConfig
import melmenex.tala.talaievpn.mono.tel.v2.dto.V2rayConfig

object AngConfigManager {
    private const val TAG = "AngConfigManager"
    private const val VLESS_SCHEME = "vless://"

    /**
     * Imports one share link a line and returns how many were stored. Lines that are not links
     * are skipped. Without append, the servers of subid are removed first, but only when some link
     * was read, so unreadable text removes nothing.
     */
    fun importBatchConfig(server: String?, subid: String, append: Boolean): Int {
        if (server.isNullOrBlank()) return 0
        // Surrounding spaces are trimmed; lines() already splits on both \n and \r\n.
        val configs = server.lines().mapNotNull { parseVless(it.trim(), subid) }
        if (configs.isEmpty()) return 0
        if (!append) {
            MmkvManager.decodeServerList()
                .filter { MmkvManager.decodeServerConfig(it)?.subscriptionId == subid }
                .forEach { MmkvManager.removeServer(it) }
        }
        // An empty guid makes encodeServerConfig create a new key, so importing the same link
        // twice stores it twice.
        configs.forEach { MmkvManager.encodeServerConfig("", it) }
        return configs.size
    }

    /**
     * Reads vless://id@host:port?type=..&security=..#remark; a host may be an [IPv6] literal.
     */
    private fun parseVless(link: String, subid: String): ServerConfig? {
        if (!link.startsWith(VLESS_SCHEME, ignoreCase = true)) return null
        try {
            val body = link.substring(VLESS_SCHEME.length)
            // The remark after # is cut off first, so a # inside the remark cannot affect the host
            // or parameters.
            val main = body.substringBefore("#")
            if (!main.contains("@")) return null
            val id = Uri.decode(main.substringBefore("@"))
            val hostPort = main.substringAfter("@").substringBefore("?").substringBefore("/")
            val host: String
            val port: Int
            if (hostPort.startsWith("[")) {
                host = hostPort.substringAfter("[").substringBefore("]")
                // [::1]:443 gives host ::1 and port 443. Without ]: the whole string is left, so
                // toInt throws and the link is skipped.
                port = hostPort.substringAfter("]:").toInt()
            } else {
                host = hostPort.substringBeforeLast(":")
                // The last colon splits host from port. When there is no colon, the whole string
                // is left, so toInt fails and the link is skipped.
                port = hostPort.substringAfterLast(":").toInt()
            }
            if (id.isEmpty() || host.isEmpty()) return null
            // Pairs without = are dropped, keys and values are URL-decoded, and a repeated key
            // keeps its last value.
            val params = main.substringAfter("?", "").split("&")
                .filter { it.contains("=") }
                .associate { Uri.decode(it.substringBefore("=")) to Uri.decode(it.substringAfter("=")) }

            val user = V2rayConfig.OutboundBean.OutSettingsBean.VnextBean.UsersBean(
                id = id,
                encryption = params["encryption"] ?: "none",
                flow = params["flow"]?.ifEmpty { null }
            )
            val config = ServerConfig.create(EConfigType.VLESS)
            config.remarks = Uri.decode(body.substringAfter("#", ""))
            config.subscriptionId = subid
            config.outboundBean = V2rayConfig.OutboundBean(
                protocol = "vless",
                settings = V2rayConfig.OutboundBean.OutSettingsBean(
                    vnext = arrayListOf(
                        V2rayConfig.OutboundBean.OutSettingsBean.VnextBean(host, port, arrayListOf(user))
                    )
                ),
                streamSettings = V2rayConfig.OutboundBean.StreamSettingsBean(
                    network = params["type"] ?: "tcp",
                    security = params["security"] ?: "none"
                )
            )
            return config
        } catch (e: NumberFormatException) {
            Log.w(TAG, "bad port in link: ${e.message}")
            return null
        }
    }
}
