package melmenex.tala.talaievpn.mono.tel.v2.dto

/**
 * Kinds of stored servers: VLESS share links, and CUSTOM for full JSON configs of the core.
 */
enum class EConfigType {
    /**
     * Gson stores these by name, so renaming a constant breaks saved servers.
     */
    VLESS,
    CUSTOM
}
