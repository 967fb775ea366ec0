package site.fendetro.vpn

import org.json.JSONArray
import org.json.JSONObject
import site.fendetro.data.model.Server
import site.fendetro.data.model.ServerProtocol
import site.fendetro.data.model.VlessConfig
import site.fendetro.data.model.VlessTransport

/**
 * Генератор JSON-конфигурации для ядра Xray.
 * Поддерживает VLESS (TLS/Reality, в том числе XHTTP) и Shadowsocks; маршруты — как у
 * [SingboxConfigBuilder].
 */
object XrayConfigBuilder {

    /**
     * SOCKS-вход на 127.0.0.1:[socksPort] для [CalvoRixBridge], API статистики на
     * 127.0.0.1:[statsPort]; соцсети идут через [соцУзел], если он задан.
     */
    fun build(server: Server, соцУзел: Server?, socksPort: Int, statsPort: Int): String {
        return JSONObject().apply {
            put("log", JSONObject().put("loglevel", "warning"))
            // An empty stats object turns the counters on; the policy picks which ones count.
            put("stats", JSONObject())
            put("api", JSONObject().put("tag", "api").put("services", JSONArray().put("StatsService")))
            put("policy", JSONObject().put("system", JSONObject().apply {
                put("statsInboundUplink", true)
                put("statsInboundDownlink", true)
            }))
            put("inbounds", JSONArray().apply {
                put(JSONObject().apply {
                    put("tag", "socks-in")
                    put("listen", "127.0.0.1")
                    put("port", socksPort)
                    put("protocol", "socks")
                    put("settings", JSONObject().put("auth", "noauth").put("udp", true))
                    // The passthrough hands over bare IPs; sniffing recovers the domain, for the
                    // domain rules only.
                    put("sniffing", JSONObject().apply {
                        put("enabled", true)
                        put("destOverride", JSONArray(listOf("http", "tls", "quic")))
                        put("routeOnly", true)
                    })
                })
                put(JSONObject().apply {
                    put("tag", "api")
                    put("listen", "127.0.0.1")
                    put("port", statsPort)
                    put("protocol", "dokodemo-door")
                    put("settings", JSONObject().put("address", "127.0.0.1"))
                })
            })
            // Xray sends unmatched traffic to the first outbound, so the server's own goes first.
            put("outbounds", JSONArray().apply {
                put(proxy(server).put("tag", "proxy"))
                соцУзел?.let { put(proxy(it).put("tag", "soc")) }
                put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
                put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
            })
            put("routing", routing(соц = соцУзел != null))
        }.toString(2)
    }

    /** Outbound узла без тега: тег ставит вызывающий. */
    fun proxy(server: Server): JSONObject = when (server.protocol) {
        ServerProtocol.VLESS -> vlessOutbound(server)
        ServerProtocol.SHADOWSOCKS -> shadowsocksOutbound(server)
        // VpnEngineChoice never gives Hysteria2 to Xray, and ПробаУзлов filters it out.
        ServerProtocol.HYSTERIA2 -> error("Hysteria2 ядром Xray не поддерживается")
    }

    private fun vlessOutbound(server: Server): JSONObject {
        val vless = server.vless ?: error("Missing VLESS config")
        val user = JSONObject().put("id", vless.uuid).put("encryption", "none")
        vless.flow?.let { user.put("flow", it) }
        return JSONObject().apply {
            put("protocol", "vless")
            put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject().apply {
                put("address", server.host)
                put("port", server.port)
                put("users", JSONArray().put(user))
            })))
            put("streamSettings", streamSettings(server, vless))
        }
    }

    private fun streamSettings(server: Server, vless: VlessConfig): JSONObject = JSONObject().apply {
        // As in sing-box: TLS always, Reality when the server gives a public key.
        val tls = JSONObject().apply {
            put("serverName", vless.sni ?: server.host)
            put("fingerprint", vless.fingerprint ?: "firefox")
        }
        if (vless.realityPublicKey != null) {
            put("security", "reality")
            put("realitySettings", tls.apply {
                put("publicKey", vless.realityPublicKey)
                put("shortId", vless.realityShortId ?: "")
            })
        } else {
            put("security", "tls")
            put("tlsSettings", tls)
        }

        // Транспорт
        when (vless.transport) {
            VlessTransport.TCP -> put("network", "tcp")

            VlessTransport.WS -> {
                put("network", "ws")
                put("wsSettings", JSONObject().apply {
                    put("path", vless.path ?: "/")
                    vless.xhttpHost?.let { put("headers", JSONObject().put("Host", it)) }
                })
            }

            VlessTransport.GRPC -> {
                put("network", "grpc")
                vless.serviceName?.let { put("grpcSettings", JSONObject().put("serviceName", it)) }
            }

            VlessTransport.XHTTP -> {
                put("network", "xhttp")
                put("xhttpSettings", JSONObject().apply {
                    put("path", vless.path ?: "/")
                    vless.xhttpHost?.let { put("host", it) }
                    put("mode", vless.xhttpMode ?: "auto")
                })
            }

            VlessTransport.HTTP -> {
                put("network", "http")
                put("httpSettings", JSONObject().put("path", vless.path ?: "/"))
            }
        }
    }

    /** Плагины SIP003 ядро Xray не запускает, поэтому plugin и pluginOpts здесь не пишутся. */
    private fun shadowsocksOutbound(server: Server): JSONObject {
        val ss = server.shadowsocks ?: error("Missing Shadowsocks config")
        return JSONObject().apply {
            put("protocol", "shadowsocks")
            put("settings", JSONObject().put("servers", JSONArray().put(JSONObject().apply {
                put("address", server.host)
                put("port", server.port)
                put("method", ss.method)
                put("password", ss.password)
            })))
        }
    }

    private fun routing(соц: Boolean): JSONObject {
        fun rule(outbound: String, match: JSONObject.() -> Unit) =
            JSONObject().put("type", "field").apply(match).put("outboundTag", outbound)
        // Xray's "domain:" matches the domain and its subdomains, like sing-box's domain_suffix.
        fun domains(list: List<String>) = JSONArray(list.map { "domain:$it" })

        return JSONObject().apply {
            put("domainStrategy", "AsIs")
            // First match wins, in SingboxConfigBuilder's order: ads are blocked before the direct
            // list, and both come before the social-network node.
            put("rules", JSONArray().apply {
                put(rule("api") { put("inboundTag", JSONArray().put("api")) })
                // Приватные IP — напрямую
                put(rule("direct") { put("ip", JSONArray(PRIVATE_IP)) })
                // QUIC blocked so browsers fall back to TCP; other UDP passes, since DNS from the
                // TUN goes over UDP here.
                put(rule("block") { put("network", "udp"); put("port", "443") })
                // Блокировка рекламы
                put(rule("block") { put("domain", domains(RoutingLists.AD_BLOCK)) })
                // РФ-сервисы напрямую
                put(rule("direct") { put("domain", domains(RoutingLists.RU_DIRECT)) })
                // Соцсети — через соц-узел
                if (соц) put(rule("soc") { put("domain", domains(RoutingLists.СОЦСЕТИ)) })
            })
        }
    }

    /** Written out because `geoip:private` needs geoip.dat, which the working folder may lack. */
    private val PRIVATE_IP = listOf(
        "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "127.0.0.0/8", "169.254.0.0/16",
        "100.64.0.0/10", "fc00::/7", "fe80::/10", "::1/128",
    )
}
