package melmenex.tala.talaievpn.mono.tel.mainApp

import com.tencent.mmkv.MMKV

/**
 * Opens the multi-process MMKV store "CACHED"; it serves as a lazy initializer.
 */
internal object MmkvSupplier : () -> MMKV {
    override fun invoke(): MMKV = MMKV.mmkvWithID("CACHED", MMKV.MULTI_PROCESS_MODE)
}
