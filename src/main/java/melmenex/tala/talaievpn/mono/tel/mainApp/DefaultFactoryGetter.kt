/*
 * Wraps the activity's default factory as a function, so ViewModelLazy reads it only when the
 * ViewModel is first accessed.
 */
package melmenex.tala.talaievpn.mono.tel.mainApp

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/** Supplies the default ViewModel factory of [activity].  */
class DefaultFactoryGetter(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
