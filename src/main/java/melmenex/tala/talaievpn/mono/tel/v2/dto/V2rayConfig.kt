package melmenex.tala.talaievpn.mono.tel.v2.dto

/**
 * The JSON config handed to the core. Only the fields the app writes or reads are declared; Gson
 * skips the others when it parses a custom config.
 */
data class V2rayConfig(
    var log: LogBean = LogBean(),
    var outbounds: ArrayList<OutboundBean> = arrayListOf()
) {
    /**
     * "warning" is written unless a parsed config sets another level.
     */
    data class LogBean(var loglevel: String = "warning")

    /**
     * The tag defaults to "proxy" and the protocol to empty; parseVless sets the protocol to
     * "vless".
     */
    data class OutboundBean(
        var tag: String = "proxy",
        var protocol: String = "",
        var settings: OutSettingsBean? = null,
        var streamSettings: StreamSettingsBean? = null
    ) {
        /**
         * vnext is null, not empty, by default, so Gson leaves it out of the JSON when unset.
         */
        data class OutSettingsBean(var vnext: ArrayList<VnextBean>? = null) {
            data class VnextBean(
                var address: String = "",
                var port: Int = 0,
                var users: ArrayList<UsersBean> = arrayListOf()
            ) {
                data class UsersBean(
                    var id: String = "",
                    var encryption: String = "none",
                    var flow: String? = null
                )
            }
        }

        /**
         * The defaults are plain TCP with no transport security.
         */
        data class StreamSettingsBean(
            var network: String = "tcp",
            var security: String = "none"
        )
    }
}
