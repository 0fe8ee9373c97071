/*
 * Each call makes a fresh IO-dispatcher scope with its own Job, which can be cancelled separately
 * from other scopes.
 */
package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal object TcpingTestScopeFactory : () -> CoroutineScope {
    override fun invoke(): CoroutineScope = CoroutineScope(Dispatchers.IO)
}
