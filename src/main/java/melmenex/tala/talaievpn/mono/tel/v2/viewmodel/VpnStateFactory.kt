package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

import androidx.lifecycle.x_2

import pd.a_2

internal object VpnStateFactory : a_2<x_2<VPNState>> {
    /**
     * The starting state is NOT_CONNECTED.
     */
    override fun invoke(): x_2<VPNState> = x_2(VPNState.NOT_CONNECTED)
}
