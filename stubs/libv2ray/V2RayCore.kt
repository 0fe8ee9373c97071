// Stand-in for the native v2ray core (libv2ray, not served here): it forwards no traffic; it keeps a running flag and times a TCP connect to the config's outbound.
package libv2ray

import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections

class V2RayCore {
    @Volatile
    var isRunning = false
        private set
    private var address = ""
    private var port = 0
    private var tunFd: Any? = null

    /**
     * Reads the address and port of the first outbound that has a server; throws when the config
     * has none.
     */
    fun start(configJson: String, tunFd: Any?) {
        val outbounds = JSONObject(configJson).getJSONArray("outbounds")
        val server = (0 until outbounds.length())
            .mapNotNull { outbounds.getJSONObject(it).optJSONObject("settings") }
            .mapNotNull { (it.optJSONArray("vnext") ?: it.optJSONArray("servers"))?.optJSONObject(0) }
            .first()
        address = server.getString("address")
        port = server.getInt("port")
        this.tunFd = tunFd
        isRunning = true
    }

    fun stop() {
        isRunning = false
        tunFd = null
    }

    /**
     * Time of a TCP connect to the outbound in ms, or -1 when the core is stopped or the connect
     * fails within 3 s.
     */
    fun measureDelay(): Long {
        if (!isRunning) return -1
        val socket = Socket()
        sockets.add(socket)
        return try {
            val start = System.currentTimeMillis()
            socket.connect(InetSocketAddress(address, port), 3000)
            System.currentTimeMillis() - start
        } catch (e: Exception) {
            -1
        } finally {
            sockets.remove(socket)
            socket.close()
        }
    }

    companion object {
        private val sockets: MutableSet<Socket> = Collections.synchronizedSet(HashSet())

        /**
         * Closes the sockets of delay tests still connecting; their tests then report -1.
         */
        fun closeAllSockets() {
            synchronized(sockets) {
                sockets.forEach { it.close() }
                sockets.clear()
            }
        }
    }
}
