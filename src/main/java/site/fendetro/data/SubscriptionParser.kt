/*
 * Turns a subscription body into a list of Server objects. parse accepts either plain link text or
 * base64 of it, splits it into lines and hands each line to parseLine, which picks the VLESS,
 * Hysteria2 or Shadowsocks parser by scheme prefix. Each parser reads host, port, user info and
 * query parameters through java.net.URI, then passes them to server. server strips a leading glyph
 * from the label, splits off a short country code and builds the id. Any exception inside a line
 * makes that line yield null and be dropped; only an undecodable whole body throws.
 */
package site.fendetro.data

import android.util.Base64
import java.net.URI
import java.net.URLDecoder
import site.fendetro.data.model.Hysteria2Config
import site.fendetro.data.model.Server
import site.fendetro.data.model.ServerProtocol
import site.fendetro.data.model.ShadowsocksConfig
import site.fendetro.data.model.VlessConfig
import site.fendetro.data.model.VlessTransport

/** Parses `vless://...` / `hysteria2://` / `ss://` lines into [Server]s. */
object SubscriptionParser {

    /**
     * Throws IllegalArgumentException only when the body is neither link text nor decodable
     * base64. Lines that fail to parse are silently skipped, so a valid body can still return an
     * empty list.
     */
    fun parse(body: ByteArray): List<Server> {
        val raw = String(body, Charsets.UTF_8).trim()
        // если сырой текст не похож на список прокси-ссылок — пробуем декодировать base64
        val text = if (looksLikeProxyLine(raw)) raw
            else decodeBase64(raw) ?: throw IllegalArgumentException("Неверный формат подписки")
        // Blank lines and lines starting with '#' are skipped before parsing; the remaining lines
        // keep their order in the result.
        return text.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .mapNotNull { parseLine(it) }
            .toList()
    }

    private fun looksLikeProxyLine(text: String): Boolean {
        // The check is case-insensitive and looks only at the start of the whole body, so a body
        // whose first line is a link is taken as plain text without checking later lines.
        val first = text.take(20).lowercase()
        return first.startsWith("vless://") || first.startsWith("hysteria2://") ||
            first.startsWith("ss://") || first.startsWith("trojan://")
    }

    private fun decodeBase64(text: String): String? {
        // поддерживаем standard и URL-safe base64 (с/без padding)
        val normalized = text.replace('-', '+').replace('_', '/')
        // Pads to a multiple of four: a 6-character input gets (4 - 6 % 4) % 4 = 2 '=' signs, and
        // an 8-character input gets (4 - 0) % 4 = 0.
        val padded = normalized + "=".repeat((4 - normalized.length % 4) % 4)
        return try {
            // Android Base64.decode throws IllegalArgumentException on bad input, and that case
            // becomes null here.
            String(Base64.decode(padded, Base64.DEFAULT), Charsets.UTF_8)
        } catch (_: IllegalArgumentException) { null }
    }

    /**
     * Scheme matching is case-sensitive. Any exception, such as URISyntaxException from a
     * malformed link or a bad percent-escape, makes the line yield null.
     */
    fun parseLine(line: String): Server? = try {
        val hashIndex = line.indexOf('#')
        val withoutName = if (hashIndex >= 0) line.substring(0, hashIndex) else line
        // Everything after the first '#' is the display name. For example, "#My%20Srv" becomes "My
        // Srv", and a blank name becomes null so the host is used instead.
        val rawName = if (hashIndex >= 0) line.substring(hashIndex + 1) else null
        // имя в #fragment может быть percent-encoded
        val serverName = rawName?.let { r ->
            runCatching { java.net.URLDecoder.decode(r, "UTF-8") }.getOrDefault(r).trim().ifBlank { null }
        }

        when {
            withoutName.startsWith("vless://") -> parseVless(withoutName, serverName)
            withoutName.startsWith("hysteria2://") -> parseHysteria2(withoutName, serverName)
            withoutName.startsWith("ss://") -> parseShadowsocks(withoutName, serverName)
            else -> null
        }
    } catch (e: Exception) {
        null
    }

    private fun parseVless(line: String, label: String?): Server? {
        val uri = URI(line)
        val address = uri.host ?: return null
        val port = uri.port
        // URI.port is -1 when the link has no port, so such links are rejected.
        if (port <= 0) return null
        val uuid = uri.userInfo.orEmpty()
        val name = label ?: address
        // Missing query keys stay null in VlessConfig, except fingerprint, which falls back to
        // "firefox".
        val params = queryParams(uri)
        val transport = when (params["type"]) {
            "ws" -> VlessTransport.WS
            "grpc" -> VlessTransport.GRPC
            "http" -> VlessTransport.HTTP
            "xhttp" -> VlessTransport.XHTTP
            else -> VlessTransport.TCP
        }
        // The Reality key and short id are kept only when security=reality; with any other
        // security value, pbk and sid are ignored.
        val isReality = params["security"] == "reality"
        val vless = VlessConfig(
            uuid = uuid,
            flow = params["flow"],
            transport = transport,
            realityPublicKey = if (isReality) params["pbk"] else null,
            realityShortId = if (isReality) params["sid"] else null,
            sni = params["sni"],
            fingerprint = params["fp"] ?: "firefox",
            serviceName = params["serviceName"],
            path = params["path"],
            xhttpMode = params["mode"],
            xhttpHost = params["host"], // для WS transport: заголовок Host
        )
        // Only VLESS links set the соц, белый and нейросети flags (from soc=1, wl=1 or the name,
        // and ai=1). The other protocols get the false defaults.
        return server(name, address, port, ServerProtocol.VLESS, vless, null,
            соц = params["soc"] == "1",
            белый = isWhitelisted(params, name),
            нейросети = params["ai"] == "1")
    }

    // Сервер белого списка — по флагу в ссылке (wl=1) либо по имени группы
    // ("Благовест"/"Врата"/"Подворье"/"Держава" или пометка «из белых списков»)
    private fun isWhitelisted(params: Map<String, String>, name: String?): Boolean {
        // The wl=1 flag wins before any name check.
        if (params["wl"] == "1") return true
        if (name == null) return false
        val (_, body) = stripGlyph(name)
        val tail = body.trim()
        // For a name "Group · note" after the glyph is stripped, group is the text before the
        // first '·' and note is the text after it. note is empty when there is no '·'.
        val group = tail.substringBefore('·').trim()
        val note = tail.substringAfter('·', "").trim()
        val wlGroups = setOf("Благовест", "Врата", "Подворье", "Держава")
        return wlGroups.any { it.equals(group, ignoreCase = true) } ||
            note.contains("белых списк", ignoreCase = true) ||
            note.contains("российских", ignoreCase = true)
    }

    private fun parseHysteria2(line: String, label: String?): Server? {
        val uri = URI(line)
        val address = uri.host ?: return null
        val port = uri.port
        if (port <= 0) return null
        val auth = uri.userInfo.orEmpty()
        val name = label ?: address
        val params = queryParams(uri)
        val hysteria = Hysteria2Config(
            password = auth,
            sni = params["sni"],
            obfs = params["obfs"],
            obfsPassword = params["obfs-password"],
            insecure = params["insecure"] == "1",
        )
        return server(name, address, port, ServerProtocol.HYSTERIA2, null, hysteria)
    }

    private fun parseShadowsocks(line: String, label: String?): Server? {
        // ss://method:password@host:port#name  или  ss://BASE64(method:password)@host:port#name
        val decoded: ShadowsocksConfig
        val address: String
        val port: Int
        val uri = URI(line)
        // The name falls back to the label, then the URI host, then "SS".
        val name = label ?: uri.host ?: "SS"
        val uriHost = uri.host
        val uriPort = uri.port
        val userInfo = uri.userInfo

        // This is the readable form: host, port and user info all parsed by URI. The user info is
        // either "method:password" or base64 of it.
        if (uriHost != null && uriPort > 0 && userInfo != null) {
            address = uriHost
            port = uriPort
            // limit = 2 keeps any further ':' inside the password, e.g. "aes:pa:ss" gives method
            // "aes" and password "pa:ss".
            val creds = if (':' in userInfo) userInfo.split(":", limit = 2)
                else decodeBase64(userInfo)?.split(":", limit = 2) ?: return null
            if (creds.size != 2) return null
            decoded = ShadowsocksConfig(method = creds[0], password = creds[1])
        } else {
            // иначе всё закодировано в base64
            val payload = line.removePrefix("ss://").substringBefore("#")
            val inner = decodeBase64(payload) ?: return null
            // The last '@' is used, so a password containing '@' stays whole in the credentials
            // part.
            val at = inner.lastIndexOf('@')
            // An '@' at index 0 means empty credentials, and a missing '@' gives -1; both are
            // rejected.
            if (at <= 0) return null
            val creds = inner.substring(0, at).split(":", limit = 2)
            val hostPort = inner.substring(at + 1).split(":", limit = 2)
            if (creds.size != 2 || hostPort.size != 2) return null
            address = hostPort[0]
            // A non-numeric port rejects the line. The port range is not checked here.
            port = hostPort[1].toIntOrNull() ?: return null
            decoded = ShadowsocksConfig(method = creds[0], password = creds[1])
        }
        return server(name, address, port, ServerProtocol.SHADOWSOCKS, null, null, shadowsocks = decoded)
    }

    private fun server(
        name: String, address: String, port: Int, protocol: ServerProtocol,
        vless: VlessConfig?, hysteria2: Hysteria2Config?,
        shadowsocks: ShadowsocksConfig? = null,
        соц: Boolean = false, белый: Boolean = false, нейросети: Boolean = false,
    ): Server {
        // A leading glyph becomes the glyph key and is removed from the shown label.
        val (icon, label) = stripGlyph(name)
        // лейбл вида "Имя · NL": короткий хвост после «·» считается кодом страны
        val parts = label.split("·").map { it.trim() }
        // The tail counts as a country code only when the label splits into exactly two parts and
        // the tail is at most 3 characters. "Name · NL" gives ("Name", countryName("NL")), while
        // "A · Long" or a label with two '·' is kept whole as the title.
        val (title, subtitle) = if (parts.size == 2 && parts[1].length <= 3) {
            parts[0] to countryName(parts[1])
        } else {
            label to null
        }
        // For a VLESS server at h:443 with sni s and ai=1, the id is "h:443:VLESS:s:ai". Without
        // any SNI, the title takes the SNI's place.
        return Server(
            // id включает SNI: сервер на нескольких SNI = несколько записей
            id = "$address:$port:${protocol.name}:${vless?.sni ?: hysteria2?.sni ?: title}${if (нейросети) ":ai" else ""}",
            name = title,
            country = subtitle,
            host = address,
            port = port,
            protocol = protocol,
            vless = vless,
            hysteria2 = hysteria2,
            shadowsocks = shadowsocks,
            glyph = icon,
            соц = соц,
            белый = белый,
            нейросети = нейросети,
        )
    }

    /** "⭐ Назарет" → ("star","Назарет"); не-эмодзи имя остаётся как есть. */
    private fun stripGlyph(raw: String): Pair<String, String> {
        val input = raw.trim()
        val space = input.indexOf(' ')
        // A name with no space, or one that starts with a space after trimming, keeps an empty
        // glyph key and the full text.
        if (space <= 0) return "" to input
        val head = input.substring(0, space)
        val cp = head.codePointAt(0)
        // Only the first code point of the first word is tested. So "1st Node" stays unchanged,
        // while any head starting with a non-letter, non-digit is treated as a glyph.
        if (Character.isLetterOrDigit(cp)) return "" to input // обычное слово, не глиф
        // Code points not listed here still count as a glyph and map to "star".
        val key = when (cp) {
            0x2626 -> "orthodox"
            0x2693 -> "anchor"
            0x2694 -> "swords"
            0x26A1 -> "bolt"
            0x26F5 -> "boat"
            0x271D -> "cross"
            0x1F310 -> "globe"
            0x1F3F0 -> "castle"
            0x1F4DC -> "scroll"
            0x1F514 -> "bell"
            0x1F54A -> "dove"
            0x1F56F -> "candle"
            0x1F6E1 -> "shield"
            else -> "star"
        }
        // The label is the text after the first space, trimmed.
        return key to input.substring(space + 1).trim()
    }

    private fun queryParams(uri: URI): Map<String, String> {
        // Returns an empty map when the URI has no query.
        val query = uri.rawQuery ?: return emptyMap()
        return query.split("&").mapNotNull { pair ->
            val index = pair.indexOf('=')
            // Pairs without '=' or with an empty key are dropped. URLDecoder turns '+' into a
            // space, and a repeated key keeps its last value after toMap.
            if (index <= 0) null
            else URLDecoder.decode(pair.substring(0, index), "UTF-8") to
                URLDecoder.decode(pair.substring(index + 1), "UTF-8")
        }.toMap()
    }

    /**
     * The match ignores case. Unknown codes come back upper-cased, e.g. "pl" gives "PL".
     */
    private fun countryName(code: String): String = when (code.uppercase()) {
        "NL" -> "Нидерланды"
        "DE" -> "Германия"
        "FI" -> "Финляндия"
        "CH" -> "Швейцария"
        "FR" -> "Франция"
        "KZ" -> "Казахстан"
        "SE" -> "Швеция"
        "US" -> "США"
        "TR" -> "Турция"
        else -> code.uppercase()
    }
}
