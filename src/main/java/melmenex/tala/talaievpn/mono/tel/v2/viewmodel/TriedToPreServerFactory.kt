package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

import androidx.lifecycle.x_2

import pd.a_2

internal object TriedToPreServerFactory : a_2<x_2<Int>> {
    /**
     * Seeded with 0, unlike UpdateListActionFactory, which passes no initial value.
     */
    override fun invoke(): x_2<Int> = x_2(0)
}
