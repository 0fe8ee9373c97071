/*
 * Opens the multi-process MMKV store with ID "SERVER_RAW" each time it is invoked.
 */
package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

import com.tencent.mmkv.MMKV

internal object ServerRawStorageFactory : () -> MMKV {
    override fun invoke(): MMKV = MMKV.mmkvWithID("SERVER_RAW", MMKV.MULTI_PROCESS_MODE)
}
