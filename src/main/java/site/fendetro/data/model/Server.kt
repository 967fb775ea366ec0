package site.fendetro.data.model

import kotlinx.serialization.Serializable

// Запасной белый список имён серверов.
val WHITE_LIST_FALLBACK_NAMES = setOf("Благовест", "Врата", "Подворье", "Держава")

/**
 * Сервер подключения.
 *
 * [белый] — сервер из белого списка.
 *
 * [нейросети] — сервер для нейросетей.
 */
@Serializable
data class Server(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val protocol: ServerProtocol,
    val vless: VlessConfig? = null,
    val hysteria2: Hysteria2Config? = null,
    val shadowsocks: ShadowsocksConfig? = null,
    val country: String? = null,
    val latencyMs: Int? = null,
    val glyph: String = "",
    val соц: Boolean = false,
    val белый: Boolean = false,
    val нейросети: Boolean = false
) {
    /// Признак белого списка: флаг [белый] или имя (до «·») совпадает с одним из
    /// WHITE_LIST_FALLBACK_NAMES либо заканчивается на « » + такое имя (без учёта регистра).
    val белыйРезерв: Boolean
        get() {
            // Only the text before the first '·' is matched; a name without '·' is used whole.
            // Trimming stops surrounding spaces from breaking the comparison.
            val label = name.substringBefore('·').trim()
            return белый || WHITE_LIST_FALLBACK_NAMES.any {
                // The leading space limits the suffix match to a whole trailing word, so a label
                // that merely ends in the same letters does not count.
                it.equals(label, ignoreCase = true) || label.endsWith(" $it", ignoreCase = true)
            }
        }

    /**
     * Режим «только для российских сайтов»: имя (до «·») заканчивается на «Держава»
     * или содержит «для российских сайтов».
     */
    val толькоРоссийскиеСервисы: Boolean
        get() = name.substringBefore('·').trim().endsWith("Держава", ignoreCase = true)
                || name.contains("для российских сайтов", ignoreCase = true)

    /**
     * Демо-сервер определяется по хосту.
     */
    val isDemo: Boolean get() = host.contains("demo.showcase.example")

    /// VLESS-сервер с транспортом gRPC или XHTTP.
    val верный: Boolean get() {
        // When vless is null the transport is null, which matches neither value, so the result is
        // false.
        val transport = vless?.transport
        return transport == VlessTransport.GRPC || transport == VlessTransport.XHTTP
    }
}
