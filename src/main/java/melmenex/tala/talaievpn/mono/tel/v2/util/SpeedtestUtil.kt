package melmenex.tala.talaievpn.mono.tel.v2.util

import libv2ray.V2RayCore

object SpeedtestUtil {
    /**
     * Closes the sockets of delay tests still open; those tests then report a failure.
     */
    fun closeAllTcpSockets() {
        // Called on the class, so no core instance is needed.
        V2RayCore.closeAllSockets()
    }
}
