/*
 * Turns one Server into a complete sing-box JSON config: logging, DNS, a single TUN inbound, four
 * outbounds, routing rules and the Clash API controller. The DNS and route blocks refer to
 * outbounds only by their tags "proxy", "direct", "block" and "dns-out", so renaming a tag here
 * means changing every place that names it. The server's нейросети flag becomes tcpOnly for both
 * the DNS block and the route block, so the two always agree about UDP.
 */
package site.fendetro.vpn

import org.json.JSONArray
import org.json.JSONObject
import site.fendetro.data.model.Server
import site.fendetro.data.model.ServerProtocol
import site.fendetro.data.model.VlessTransport

/**
 * Генератор JSON-конфигурации для sing-box.
 * Поддерживает VLESS+Reality, Hysteria2 и Shadowsocks.
 */
object SingboxConfigBuilder {

    /**
     * Returns the JSON text indented by two spaces. A missing per-protocol config makes the
     * outbound builders throw IllegalStateException, and that exception passes through here to the
     * caller.
     */
    fun build(server: Server): String {
        return JSONObject().apply {
            put("log", JSONObject().apply {
                put("level", "warn")
                put("timestamp", true)
            })

            // The same flag goes to routeBlock below: in this mode the route block drops every UDP
            // packet, so the DNS block must not depend on plain UDP.
            put("dns", dnsBlock(tcpOnly = server.нейросети))
            put("inbounds", inboundsBlock())
            put("outbounds", JSONArray().apply {
                // Основной outbound в зависимости от протокола сервера
                put(outboundBlock(server))
                // Прямой выход
                put(JSONObject().apply { put("type", "direct"); put("tag", "direct") })
                // Блокировка
                put(JSONObject().apply { put("type", "block"); put("tag", "block") })
                // DNS outbound
                put(JSONObject().apply { put("type", "dns"); put("tag", "dns-out") })
            })
            put("route", routeBlock(tcpOnly = server.нейросети))
            put("experimental", experimentalBlock())
        }.toString(2)
    }

    /**
     * The when has no else branch. A new ServerProtocol value stops this from compiling until it
     * gets its own outbound builder.
     */
    private fun outboundBlock(server: Server): JSONObject {
        return when (server.protocol) {
            ServerProtocol.VLESS -> vlessOutbound(server)
            ServerProtocol.HYSTERIA2 -> hysteria2Outbound(server)
            ServerProtocol.SHADOWSOCKS -> shadowsocksOutbound(server)
        }
    }

    private fun vlessOutbound(server: Server): JSONObject {
        // A VLESS server with a null vless section fails the whole build rather than producing a
        // partial config.
        val vless = server.vless ?: error("Missing VLESS config")
        return JSONObject().apply {
            put("type", "vless")
            put("tag", "proxy")
            put("server", server.host)
            put("server_port", server.port)
            put("uuid", vless.uuid)

            vless.flow?.let { put("flow", it) }

            // TLS / Reality
            val tls = JSONObject().apply {
                put("enabled", true)
                // If no SNI is set, the server host is used. uTLS is always on, with "firefox" as
                // the fingerprint when none is given.
                put("server_name", vless.sni ?: server.host)
                put("utls", JSONObject().apply {
                    put("enabled", true)
                    put("fingerprint", vless.fingerprint ?: "firefox")
                })
            }

            // Reality is added only when a public key exists; a missing short ID is written as an
            // empty string rather than left out.
            if (vless.realityPublicKey != null) {
                tls.put("reality", JSONObject().apply {
                    put("enabled", true)
                    put("public_key", vless.realityPublicKey)
                    put("short_id", vless.realityShortId ?: "")
                })
            }

            put("tls", tls)

            // Транспорт
            when (vless.transport) {
                VlessTransport.WS -> put("transport", JSONObject().apply {
                    put("type", "ws")
                    put("path", vless.path ?: "/")
                    // For WebSocket, the xhttpHost field is reused as the HTTP Host header.
                    vless.xhttpHost?.let { host ->
                        put("headers", JSONObject().apply {
                            put("Host", host)
                        })
                    }
                })

                VlessTransport.GRPC -> put("transport", JSONObject().apply {
                    put("type", "grpc")
                    vless.serviceName?.let { put("service_name", it) }
                })

                VlessTransport.XHTTP -> put("transport", JSONObject().apply {
                    put("type", "xhttp")
                    put("path", vless.path ?: "/")
                    vless.xhttpHost?.let { put("host", it) }
                    put("mode", vless.xhttpMode ?: "auto")
                })

                VlessTransport.HTTP -> put("transport", JSONObject().apply {
                    put("type", "http")
                    put("path", vless.path ?: "/")
                })

                // Plain TCP writes no "transport" key at all.
                VlessTransport.TCP -> { /* без транспорта */ }
            }
        }
    }

    private fun hysteria2Outbound(server: Server): JSONObject {
        val h2 = server.hysteria2 ?: error("Missing Hysteria2 config")
        return JSONObject().apply {
            put("type", "hysteria2")
            put("tag", "proxy")
            put("server", server.host)
            put("server_port", server.port)
            put("password", h2.password)
            put("tls", JSONObject().apply {
                put("enabled", true)
                put("server_name", h2.sni ?: server.host)
                put("insecure", h2.insecure)
            })
            if (h2.obfs != null && h2.obfsPassword != null) {
                put("obfs", JSONObject().apply {
                    put("type", h2.obfs)
                    put("password", h2.obfsPassword)
                })
            }
        }
    }

    private fun shadowsocksOutbound(server: Server): JSONObject {
        val ss = server.shadowsocks ?: error("Missing Shadowsocks config")
        return JSONObject().apply {
            put("type", "shadowsocks")
            put("tag", "proxy")
            put("server", server.host)
            put("server_port", server.port)
            put("method", ss.method)
            put("password", ss.password)
            // plugin_opts is written only together with a plugin, as an empty string when no
            // options are given.
            ss.plugin?.let {
                put("plugin", it)
                put("plugin_opts", ss.pluginOpts ?: "")
            }
        }
    }

    /**
     * The TUN addresses are fixed. A /30 and a /126 hold just a few hosts, which is enough for one
     * point-to-point interface. sniff detects the domain so that domain rules can match, while
     * sniff_override_destination false keeps the connection going to the original IP.
     */
    private fun inboundsBlock(): JSONArray {
        return JSONArray().apply {
            put(JSONObject().apply {
                put("type", "tun")
                put("tag", "tun-in")
                put("interface_name", "utun-orth")
                put("inet4_address", "172.19.0.1/30")
                put("inet6_address", "fdfe:dcba:9876::1/126")
                put("mtu", 9000)
                put("auto_route", true)
                put("strict_route", false)
                put("stack", "system")
                put("sniff", true)
                put("sniff_override_destination", false)
            })
        }
    }

    /**
     * Rules are checked in order. The provider domains always resolve through "remote", which goes
     * via the proxy. Every other query made by an outbound itself uses "local" over the direct
     * route, so resolving the proxy's own host does not depend on the proxy. Any other query falls
     * to "remote". With ipv4_only, only A records are returned.
     */
    private fun dnsBlock(tcpOnly: Boolean = false): JSONObject {
        return JSONObject().apply {
            put("servers", JSONArray().apply {
                put(JSONObject().apply {
                    put("tag", "remote")
                    // В режиме нейросетей — DNS over HTTPS (TCP), чтобы байпас UDP работал
                    put("address", if (tcpOnly) "https://8.8.8.8/dns-query" else "8.8.8.8")
                    put("detour", "proxy")
                })
                put(JSONObject().apply {
                    put("tag", "local")
                    put("address", "77.88.8.8") // Яндекс
                    put("detour", "direct")
                })
            })
            put("rules", JSONArray().apply {
                put(JSONObject().apply {
                    put("domain_suffix", JSONArray(listOf(
                        "provider-mirror.example", "provider.example", "provider-alt.example"
                    )))
                    put("server", "remote")
                })
                // Запросы самих outbound'ов — через локальный DNS
                put(JSONObject().apply {
                    put("outbound", "any")
                    put("server", "local")
                })
            })
            put("final", "remote")
            put("strategy", "ipv4_only")
        }
    }

    // Списки маршрутизации — из единого источника (RoutingLists)
    /** The Clash API's secret, new in each process: only this app can read or steer the core. */
    internal val clashSecret: String = java.util.UUID.randomUUID().toString()

    /**
     * These getters read RoutingLists on each access, so changes to the lists take effect there
     * and nowhere else.
     */
    private val RU_DIRECT_DOMAINS get() = RoutingLists.RU_DIRECT
    private val AD_BLOCK_DOMAINS get() = RoutingLists.AD_BLOCK

    /**
     * The first matching rule wins, so the order is significant. For example, UDP to port 443 of
     * yandex.ru is blocked by the UDP rule before the rule sending RU domains direct is ever
     * reached.
     */
    private fun routeBlock(tcpOnly: Boolean = false): JSONObject {
        return JSONObject().apply {
            put("auto_detect_interface", true)

            put("rules", JSONArray().apply {
                // DNS outbound
                put(JSONObject().apply {
                    // DNS traffic detected by sniffing goes to dns-out, which answers it using the
                    // dns block. Because this rule comes first, DNS over UDP still works even when
                    // tcpOnly blocks all other UDP.
                    put("protocol", "dns")
                    put("outbound", "dns-out")
                })
                // Приватные IP — напрямую
                put(JSONObject().apply {
                    put("ip_is_private", true)
                    put("outbound", "direct")
                })
                // В режиме нейросетей — блокируем весь UDP, чтобы форсить TCP;
                // иначе — только QUIC (UDP 443)
                put(JSONObject().apply {
                    put("network", "udp")
                    // Without tcpOnly, only UDP port 443 (QUIC) is blocked, which pushes those
                    // connections onto TCP. With tcpOnly, the port is omitted, so the rule matches
                    // every UDP packet.
                    if (!tcpOnly) put("port", 443)
                    put("outbound", "block")
                })
                // Блокировка рекламы
                put(JSONObject().apply {
                    // This rule comes before the RU direct rule on purpose: mc.yandex.ru matches
                    // both this list and the yandex.ru suffix, and because it matches here first,
                    // it is blocked.
                    put("domain_suffix", JSONArray(AD_BLOCK_DOMAINS))
                    put("outbound", "block")
                })
                // РФ-сервисы напрямую (банки, гос — не через VPN)
                put(JSONObject().apply {
                    put("domain_suffix", JSONArray(RU_DIRECT_DOMAINS))
                    put("outbound", "direct")
                })
            })

            // По умолчанию — через прокси
            put("final", "proxy")
        }
    }

    /**
     * The controller listens only on the loopback address, on fixed port 9090, and requires
     * clashSecret. Any client of the controller must use that same port and read the secret from
     * this object.
     */
    private fun experimentalBlock(): JSONObject {
        return JSONObject().apply {
            put("clash_api", JSONObject().apply {
                put("external_controller", "127.0.0.1:9090")
                put("secret", clashSecret)
                put("default_mode", "rule")
            })
        }
    }
}
