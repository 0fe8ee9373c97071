/*
 * Each call makes a new Int LiveData that starts at 0, so it reads as a count.
 */
package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

import androidx.lifecycle.MutableLiveData

internal object TriedToPreServerFactory : () -> MutableLiveData<Int> {
    override fun invoke(): MutableLiveData<Int> = MutableLiveData(0)
}
