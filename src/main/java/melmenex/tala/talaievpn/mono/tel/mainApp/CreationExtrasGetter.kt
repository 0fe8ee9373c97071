/*
 * Supplies CreationExtras to ViewModelLazy. It returns the producer's result when a producer
 * exists and gives non-null; otherwise it returns the activity's default creation extras.
 */
package melmenex.tala.talaievpn.mono.tel.mainApp

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasGetter(
    private val producer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        val factoryCreationExtras: CreationExtras? =
            producer?.invoke()
        if (factoryCreationExtras != null) return factoryCreationExtras

        return activity.defaultViewModelCreationExtras
    }
}
