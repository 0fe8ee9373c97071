/*
 * Lists the states a pre-server search can report: finding, connected, failed or idle.
 */
package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

enum class PreServerState { FINDING, CONNECTED, FAILED, IDLE }
