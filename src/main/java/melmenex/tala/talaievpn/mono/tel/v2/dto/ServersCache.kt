/*
 * Pairs a stored server's guid with its decoded config.
 */
package melmenex.tala.talaievpn.mono.tel.v2.dto

data class ServersCache(val guid: String, val config: ServerConfig)
