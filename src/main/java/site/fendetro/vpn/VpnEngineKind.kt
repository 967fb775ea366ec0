package site.fendetro.vpn

/**
 * Какое ядро обрабатывает туннель.
 *
 * [SINGBOX] читает Hysteria2, а [XRAY] — единственный в приложении держит XHTTP.
 */
enum class VpnEngineKind {
    SINGBOX,
    XRAY;

    /**
     * Matching uses the constant names, so renaming a constant changes which stored strings parse.
     */
    companion object {
        /** Разбирает имя ядра без учёта регистра. Любое незнакомое — sing-box. */
        fun from(value: String): VpnEngineKind =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: SINGBOX
    }
}
