/*
 * Each call makes a VPN-state LiveData that starts at NOT_CONNECTED, so readers never see null.
 */
package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

import androidx.lifecycle.MutableLiveData

internal object VpnStateFactory : () -> MutableLiveData<VPNState> {
    override fun invoke(): MutableLiveData<VPNState> = MutableLiveData(VPNState.NOT_CONNECTED)
}
