package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

import kg.j0_2
import kg.k0_2
import kg.z0_2

import pd.a_2

internal object TcpingTestScopeFactory : a_2<j0_2> {
    /**
     * Re-evaluated on every invoke call; nothing here caches the result.
     */
    override fun invoke(): j0_2 = k0_2.a(z0_2.b())
}
