package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

import androidx.lifecycle.x_2

import pd.a_2

import melmenex.tala.talaievpn.mono.tel.mainApp.api.Data

internal object VersionConfigFactory : a_2<x_2<Data.VersionConfig?>> {
    override fun invoke(): x_2<Data.VersionConfig?> = x_2()
}
