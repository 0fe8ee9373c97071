/*
 * Each call makes a new, empty LiveData for a version config that may be null. Observers are not
 * called until a value is set.
 */
package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

import androidx.lifecycle.MutableLiveData

import melmenex.tala.talaievpn.mono.tel.mainApp.api.Data

internal object VersionConfigFactory : () -> MutableLiveData<Data.VersionConfig?> {
    override fun invoke(): MutableLiveData<Data.VersionConfig?> = MutableLiveData()
}
