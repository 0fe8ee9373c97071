/*
 * Each call makes an Int LiveData with no value set, so observers wait for the first post.
 */
package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

import androidx.lifecycle.MutableLiveData

internal object UpdateListActionFactory : () -> MutableLiveData<Int> {
    override fun invoke(): MutableLiveData<Int> = MutableLiveData()
}
