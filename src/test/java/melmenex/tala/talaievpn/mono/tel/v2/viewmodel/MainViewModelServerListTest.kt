/*
 * Exercises how MainViewModel imports share links and keeps three things in step: serverList of
 * guids, the MMKV-stored list read through MmkvManager, and serversCache of decoded configs. The
 * tests read the MMKV stores directly by id in multi-process mode, using the same ids as
 * MmkvManager's constants.
 */
package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

import android.util.Base64
import com.tencent.mmkv.MMKV
import melmenex.tala.talaievpn.mono.tel.mainApp.api.Data
import melmenex.tala.talaievpn.mono.tel.v2.dto.EConfigType
import melmenex.tala.talaievpn.mono.tel.v2.util.MmkvManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainViewModelServerListTest {
    private fun store(id: String) = MMKV.mmkvWithID(id, MMKV.MULTI_PROCESS_MODE)
    /**
     * NO_WRAP keeps the encoded batch on one line.
     */
    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)
    private fun remarks(vm: MainViewModel) = vm.serversCache.map { it.config.remarks }

    @Test
    fun importsPlainAndBase64Links() {
        val vm = MainViewModel(RuntimeEnvironment.getApplication())
        // The fragment after # becomes the remark, percent-decoded ("My%20Server" gives "My
        // Server"). The query's type=ws becomes the stream network.
        vm.importBatchConfig("vless://id-1@127.0.0.1:8443?type=ws&security=tls#My%20Server")
        // A base64 batch is decoded before parsing, and the brackets of "[::1]" are stripped from
        // the stored address.
        vm.importBatchConfig(b64("vless://id-2@[::1]:443#Encoded"))
        assertEquals(2, vm.serverList.size)
        assertEquals(listOf("My Server", "Encoded"), remarks(vm))
        val first = vm.serversCache[0].config.outboundBean!!
        assertEquals("127.0.0.1", first.settings!!.vnext!![0].address)
        assertEquals(8443, first.settings!!.vnext!![0].port)
        assertEquals("ws", first.streamSettings!!.network)
        assertEquals("::1", vm.serversCache[1].config.outboundBean!!.settings!!.vnext!![0].address)
        assertEquals(-1, vm.updateListAction.value)
    }

    @Test
    fun fileLinkBecomesTheOnlyCustomServerWithItsRawJson() {
        val vm = MainViewModel(RuntimeEnvironment.getApplication())
        vm.importBatchConfig("vless://id-1@127.0.0.1:8443#Old")
        val json = """{"log":{"loglevel":"debug"},"outbounds":[{"protocol":"freedom","tag":"direct"}]}"""
        vm.setSelectedServer(Data.StrConfig(null, "file://${b64(json)}#Custom", null, null, null, "Name", null))
        val guid = vm.serverList.single()
        assertEquals(listOf(guid), MmkvManager.decodeServerList())
        val config = MmkvManager.decodeServerConfig(guid)!!
        assertEquals(EConfigType.CUSTOM, config.configType)
        assertEquals("Custom", config.remarks)
        assertEquals("debug", config.fullConfig!!.log.loglevel)
        assertEquals("freedom", config.fullConfig!!.outbounds.single().protocol)
        // The raw JSON is also kept unchanged in the raw store under the same guid.
        assertEquals(json, store(MmkvManager.ID_SERVER_RAW).decodeString(guid))
        assertEquals(listOf("Custom"), remarks(vm))
    }

    @Test
    fun cacheKeepsOnlyTheStoredSubscriptionAndKeyword() {
        // The cache filters are seeded before the view model is built, so it reads them when it
        // starts.
        store(MmkvManager.ID_SETTING).encode("cache_subscription_id", "sub1")
        store(MmkvManager.ID_SETTING).encode("cache_keyword_filter", "DE")
        val vm = MainViewModel(RuntimeEnvironment.getApplication())
        vm.importBatchConfig("vless://a@127.0.0.1:1#DE-1\nvless://b@127.0.0.1:2#FR-1", "sub1")
        vm.importBatchConfig("vless://c@127.0.0.1:3#DE-2", "sub2")
        // All three servers are stored, but the cache shows only DE-1: FR-1 fails the keyword and
        // DE-2 belongs to sub2.
        assertEquals(3, vm.serverList.size)
        assertEquals(listOf("DE-1"), remarks(vm))
        vm.importBatchConfig("vless://d@127.0.0.1:4#DE-3", "sub1")
        // Re-importing sub1 replaces that subscription's two servers with DE-3. That leaves 3 - 2
        // + 1 = 2 stored: DE-2 and DE-3.
        assertEquals(2, vm.serverList.size)
        assertEquals(listOf("DE-3"), remarks(vm))
        vm.importBatchConfig("no link here", "sub1")
        // Input with no link leaves the stored list unchanged, so sub1 is not emptied.
        assertEquals(2, MmkvManager.decodeServerList().size)
    }

    @Test
    fun swapPersistsOrderAndRemoveDropsServer() {
        val vm = MainViewModel(RuntimeEnvironment.getApplication())
        vm.importBatchConfig((1..3).joinToString("\n") { "vless://id$it@127.0.0.1:$it#S$it" })
        val (g1, g2, g3) = vm.serverList
        // Swapping indices 0 and 2 exchanges the ends, leaves the middle in place and persists the
        // new order.
        vm.swapServer(0, 2)
        assertEquals(listOf(g3, g2, g1), MmkvManager.decodeServerList())
        assertEquals(listOf("S3", "S2", "S1"), remarks(vm))
        // Removal by guid drops the server from the list, the stored list and the cache, and
        // deletes its stored config.
        vm.removeServer(g2)
        assertEquals(listOf(g3, g1), vm.serverList)
        assertEquals(listOf(g3, g1), MmkvManager.decodeServerList())
        assertEquals(listOf("S3", "S1"), remarks(vm))
        assertNull(MmkvManager.decodeServerConfig(g2))
    }
}
