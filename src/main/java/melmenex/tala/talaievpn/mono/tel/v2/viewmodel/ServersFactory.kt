package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

import androidx.lifecycle.x_2

import pd.a_2

import melmenex.tala.talaievpn.mono.tel.mainApp.api.Data

internal object ServersFactory : a_2<x_2<Data.ParsedServerConfig?>> {
    /**
     * No initial value is passed, and the parsed config type is nullable.
     */
    override fun invoke(): x_2<Data.ParsedServerConfig?> = x_2()
}
