package melmenex.tala.talaievpn.mono.tel.mainApp

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/** The ViewModel is scoped to this [activity].  */
class ViewModelStoreGetter(private val activity: ComponentActivity) : () -> ViewModelStore {
    /**
     * The ViewModel lives in this activity's store, surviving configuration changes.
     */
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
