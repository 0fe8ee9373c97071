/*
 * Gson model classes for a remote JSON config covering app versions, ad settings and VPN server
 * lists. Ad groups version-number arrays with a playConfig, commonConfig and blackConfig
 * VersionConfig, and each VersionConfig nests AdUnit, AdService, Update and PersonaAd objects.
 * ServerConfig holds categories whose configs are plain strings, while ParsedServerConfig and
 * ParsedCategory mirror it with StrConfig lists and mostly mutable fields. Every class carries
 * @Keep so that a code shrinker leaves class and field names intact for Gson's reflection.
 */
package melmenex.tala.talaievpn.mono.tel.mainApp.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Data has no members of its own and only namespaces the nested models.
 */
@Keep
class Data {
    /**
     * Category entries list each server config as a plain string; ParsedCategory is the variant
     * that holds StrConfig objects instead.
     */
    @Keep
    data class Category(
        @SerializedName("visible") val visible: Boolean?,
        @SerializedName("name") val name: String?,
        @SerializedName("img") val img: String?,
        @SerializedName("configs") val configs: List<String>?,
    )  {
        /**
         * Uses !!, so this throws NullPointerException when the JSON had no "configs" key or set
         * it to null.
         */
        fun getChildItemList(): List<String> {
            return this.configs!!
        }

        /**
         * Always returns false, whatever the category contents.
         */
        fun isInitiallyExpanded(): Boolean {
            return false
        }
    }

    /**
     * Fields are nullable, so any missing key stays null. The categories array may also hold null
     * entries, whereas servers already arrive as StrConfig objects.
     */
    @Keep
    data class ServerConfig(
        @SerializedName("default") val default: String?,
        @SerializedName("p") var p1: String?,
        @SerializedName("o") var o: Int?,
        @SerializedName("s") var s: Int?,
        @SerializedName("type") var type: Int?,
        @SerializedName("retry") var retry: Int?,
        @SerializedName("defaults") var defaults: Map<String, String>?,
        @SerializedName("categories") val categories: Array<Category?>?,
        @SerializedName("switch") var switch: Boolean?,
        @SerializedName("servers") val servers: List<StrConfig>?
    )

    @Keep
    data class Button(
        @SerializedName("text") val text: String?,
        @SerializedName("url") val url: String?,
    )

    /**
     * A single placement id paired with its own on/off switch.
     */
    @Keep
    data class AdPlacement(
        @SerializedName("id") val id: String?,
        @SerializedName("switch") val switch: Boolean?
    )

    /**
     * The JSON key "floor" is read into priceFloor, and inter and rewarded each list their own
     * placements.
     */
    @Keep
    data class AdNetwork(
        @SerializedName("id") val id: String?,
        @SerializedName("floor") val priceFloor: Double?,
        @SerializedName("switch") val switch: Boolean?,
        @SerializedName("inter") val inter: List<AdPlacement>?,
        @SerializedName("rewarded") val rewarded: List<AdPlacement>?
    )

    /**
     * The short keys "dt", "ap" and "bm" map to the three networks. The priority value is kept as
     * a raw string.
     */
    @Keep
    data class AdService(
        @SerializedName("dt") val digitalTurbine: AdNetwork?,
        @SerializedName("ap") val appodeal: AdNetwork?,
        @SerializedName("bm") val bidMachine: AdNetwork?,
        @SerializedName("priority") val priority: String?
    )

    @Keep
    data class AdPlace(
        @SerializedName("switch") val switch: Boolean?,
        @SerializedName("useGood") val useGood: Boolean?
    )

    /**
     * An AdUnit carries three id fields, goodAdId, normalAdId and adId, along with a per-place
     * array that may contain null entries.
     */
    @Keep
    data class AdUnit(
        @SerializedName("goodAdId") val goodAdId: String?,
        @SerializedName("normalAdId") val normalAdId: String?,
        @SerializedName("places") val places: Array<AdPlace?>?,
        @SerializedName("switch") val switch: Boolean?,
        @SerializedName("adId") val adId: String?
    )

    /**
     * switch is a non-null Kotlin Boolean, which compiles to a primitive field. When the key is
     * absent, Gson's reflective fill leaves it false rather than null. The key "ad_service" maps
     * to adService.
     */
    @Keep
    data class VersionConfig(
        @SerializedName("appId") val appId: String?,
        @SerializedName("banner") val banner: AdUnit?,
        @SerializedName("open") val open: AdUnit?,
        @SerializedName("inter") val inter: AdUnit?,
        @SerializedName("native") val native: AdUnit?,
        @SerializedName("rewarded") val rewarded: AdUnit?,
        @SerializedName("update") val update: Update?,
        @SerializedName("personalAd") val personalAd: PersonaAd?,
        @SerializedName("shareText") val shareText: String?,
        @SerializedName("switch") val switch: Boolean,
        @SerializedName("serverFile") val serverFile: String?,
        @SerializedName("pre") val pre: String?,
        @SerializedName("ad_service") val adService: AdService?,
        @SerializedName("preRetry") val preRetry: Int?
    )

    /**
     * Several JSON keys get renamed fields: "dcAfter" becomes _dcAfter, "privacy" becomes
     * privacyLink, "dcWait" becomes disconnectWait, "acWait" becomes afterConnectWait and "reWait"
     * becomes rewardedWait.
     */
    @Keep
    data class Ad(
        @SerializedName("serverFile") val serverFile: String?,
        @SerializedName("adSwitch") val adSwitch: Boolean?,
        @SerializedName("playVersions") val playVersions: Array<Int?>?,
        @SerializedName("blackVersions") val blackVersions: Array<Int?>?,
        @SerializedName("commonVersions") val commonVersions: Array<Int?>?,
        @SerializedName("playConfig") val playConfig: VersionConfig?,
        @SerializedName("commonConfig") val commonConfig: VersionConfig?,
        @SerializedName("blackConfig") val blackConfig: VersionConfig?,
        @SerializedName("dcAfter") var _dcAfter: Int?,
        @SerializedName("privacy") var privacyLink: String?,
        @SerializedName("terms") var termsLink: String?,
        @SerializedName("dcWait") var disconnectWait: Int?,
        @SerializedName("acWait") var afterConnectWait: Int?,
        @SerializedName("reWait") var rewardedWait: Int?,
        @SerializedName("initWait") var initWait: Int?,
        @SerializedName("loadWait") var loadWait: Int?
    ) {
        // Falls back to 1 only when dcAfter is null. For example, a missing key gives 1, 3 gives
        // 3, and an explicit 0 stays 0.
        fun getDcAfter(): Int {
            return _dcAfter ?: 1
        }
    }

    @Keep
    data class PersonaAd(
        val title: String?,
        val titleFa: String?,
        val desc: String?,
        val descFa: String?,
        val switch: Boolean?,
        val button: String?,
        val buttonFa: String?,
        val url: String?,
        val image: String?,
        val lastVersion: Int?
    )

    @Keep
    data class Update(
        @SerializedName("switch") val switch: Boolean?,
        @SerializedName("isForce") val isForce: Boolean?,
        @SerializedName("lastVersion") val lastVersion: Int?,
        @SerializedName("googlePlay") val googlePlay: String?,
        @SerializedName("telegram") val telegram: String?,
        @SerializedName("direct") val direct: String?,
    )

    @Keep
    data class SelectedServer(
        @SerializedName("img") val img: String?,
        @SerializedName("strConfig") val strConfig: String?
    )

    /**
     * This is the mutable counterpart of Category, with configs already turned into StrConfig
     * objects.
     */
    @Keep
    data class ParsedCategory(
        @SerializedName("visible") var visible: Boolean?,
        @SerializedName("name") var name: String?,
        @SerializedName("img") var img: String?,
        @SerializedName("configs") var configs: List<StrConfig>?
    ) {
        /**
         * Like Category's version, this throws NullPointerException when configs is null.
         */
        fun getChildItemList(): List<StrConfig> {
            return this.configs!!
        }

        fun isInitiallyExpanded(): Boolean {
            return false
        }
    }

    /**
     * This matches ServerConfig field for field, except that categories is a List of
     * ParsedCategory and servers has a non-null type.
     */
    @Keep
    data class ParsedServerConfig(
        @SerializedName("default") var default: String?,
        @SerializedName("p") var p1: String?,
        @SerializedName("o") var o: Int?,
        @SerializedName("s") var s: Int?,
        @SerializedName("type") var type: Int?,
        @SerializedName("retry") var retry: Int?,
        @SerializedName("defaults") var defaults: Map<String, String>?,
        @SerializedName("categories") var categories: List<ParsedCategory>?,
        @SerializedName("switch") var switch: Boolean?,
        @SerializedName("servers") var servers: List<StrConfig>
    )

    /**
     * raw, img and name are fixed at construction. decrypted, ping, ip and label are vars, so they
     * can be filled in on the same object afterwards.
     */
    @Keep
    data class StrConfig(
        @SerializedName("raw") val raw: String?,
        @SerializedName("decrypted") var decrypted: String?,
        @SerializedName("ping") var ping: Int?,
        @SerializedName("ip") var ip: String?,
        @SerializedName("img") val img: String?,
        @SerializedName("name") val name: String?,
        @SerializedName("label") var label: String?,
        @SerializedName("username") var username: String? = null,
        @SerializedName("password") var password: String? = null,
    )
}
