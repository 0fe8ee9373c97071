package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

/**
 * The address and country of the current connection, as the home screen shows them.
 */
data class IpInfo(val query: String, val country: String) {
    override fun toString(): String = "$query - $country"
}
