/*
 * Builds a new, empty LiveData for a parsed server config that may be null. It holds no value
 * until one is set, so observers are not called before then.
 */
package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

import androidx.lifecycle.MutableLiveData

import melmenex.tala.talaievpn.mono.tel.mainApp.api.Data

internal object ServersFactory : () -> MutableLiveData<Data.ParsedServerConfig?> {
    override fun invoke(): MutableLiveData<Data.ParsedServerConfig?> = MutableLiveData()
}
