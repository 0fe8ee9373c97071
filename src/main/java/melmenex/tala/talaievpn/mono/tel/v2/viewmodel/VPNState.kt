/*
 * Lists the VPN connection states, including CONNECTED_BEFORE beside plain CONNECTED.
 */
package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

enum class VPNState {CONNECTING, CONNECTED, CONNECTED_BEFORE , NOT_CONNECTED }
