/*
 * Builds a fixed list of VLESS servers and an active subscription status. Every server shares the
 * same connection settings and differs only in name, country, host and latency.
 */
package site.fendetro.data

import site.fendetro.data.model.Server
import site.fendetro.data.model.ServerProtocol
import site.fendetro.data.model.SubscriptionStatus
import site.fendetro.data.model.VlessConfig
import site.fendetro.data.model.VlessTransport

/**
 * Демо-данные: набор серверов-заглушек и статус подписки для показа приложения.
 */
object DemoData {
    const val DEMO_SUB_ID = "demo"

    /**
     * Ids follow host:port:VLESS, e.g. nl.demo.showcase.example:443:VLESS, so each demo id is
     * unique by host.
     */
    private fun demoServer(name: String, country: String, host: String, port: Int, latency: Int): Server =
        Server(
            id = "$host:$port:VLESS",
            name = name,
            host = host,
            port = port,
            protocol = ServerProtocol.VLESS,
            vless = VlessConfig(
                uuid = "00000000-0000-0000-0000-000000000000",
                flow = "xtls-rprx-vision",
                transport = VlessTransport.TCP,
                realityPublicKey = "00",
                sni = "www.example.com"
            ),
            country = country,
            latencyMs = latency
        )

    /**
     * Listed in ascending latency, from 24 ms to 88 ms, all on port 443.
     */
    val servers: List<Server> = listOf(
        demoServer("Стремительный", "Нидерланды", "nl.demo.showcase.example", 443, 24),
        demoServer("Благодать", "Финляндия", "fi.demo.showcase.example", 443, 38),
        demoServer("Покров", "Германия", "de.demo.showcase.example", 443, 52),
        demoServer("Светлый", "Швеция", "se.demo.showcase.example", 443, 61),
        demoServer("Соборный", "Франция", "fr.demo.showcase.example", 443, 74),
        demoServer("Твердыня", "Швейцария", "ch.demo.showcase.example", 443, 88)
    )

    /**
     * The total is 150 × 1024³ = 161061273600 bytes. The used 45954039808 bytes is about 42.8 GiB,
     * roughly 28.5% of the total.
     */
    val status = SubscriptionStatus(
        isActive = true,
        expiresAt = "2026-08-01T00:00:00Z",
        usedBytes = 45954039808L,
        totalBytes = 150L * 1024 * 1024 * 1024,
        planName = "Демо · 150 ГБ"
    )
}
