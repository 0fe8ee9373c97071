package melmenex.tala.talaievpn.mono.tel.v2.dto

/**
 * One stored server. A link server keeps the outbound it connects to; a CUSTOM server keeps the
 * whole config of the core in fullConfig.
 */
data class ServerConfig(
    var configType: EConfigType = EConfigType.VLESS,
    var remarks: String = "",
    var subscriptionId: String = "",
    var outboundBean: V2rayConfig.OutboundBean? = null,
    var fullConfig: V2rayConfig? = null
) {
    companion object {
        /**
         * The other fields keep their defaults: empty remarks and subscription, no outbound and no
         * full config.
         */
        fun create(type: EConfigType): ServerConfig = ServerConfig(configType = type)
    }
}
