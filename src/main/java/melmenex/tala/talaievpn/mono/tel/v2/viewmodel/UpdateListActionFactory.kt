package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

import androidx.lifecycle.x_2

import pd.a_2

internal object UpdateListActionFactory : a_2<x_2<Int>> {
    override fun invoke(): x_2<Int> = x_2()
}
