/*
 * Robolectric unit tests that pin the VPN layer's rules by calling each piece directly, using
 * servers built by the small helpers below. They cover engine choice per server and build,
 * automatic server choice, batched node probing, the sing-box and Xray JSON configs, core loopback
 * port retries, how newer tunnel requests supersede older ones, the picker's grouping with TCP
 * timing, and whitelist bypass and traffic-probe targets. Configs are parsed back with org.json
 * and checked field by field, and some are also passed to XrayBridge.проверить, where null means
 * the config was accepted. No test shares state with another.
 */
package site.fendetro.vpn

import java.net.InetAddress
import java.net.ServerSocket
import java.util.Collections
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import site.fendetro.data.DemoData
import site.fendetro.data.model.Hysteria2Config
import site.fendetro.data.model.Server
import site.fendetro.data.model.ServerProtocol
import site.fendetro.data.model.ShadowsocksConfig
import site.fendetro.data.model.VlessConfig
import site.fendetro.data.model.VlessTransport
import site.fendetro.data.model.VlessTransport.GRPC
import site.fendetro.data.model.VlessTransport.TCP
import site.fendetro.data.model.VlessTransport.WS
import site.fendetro.data.model.VlessTransport.XHTTP
import site.fendetro.ui.vm.AutoServerSelector.chooseBest
import site.fendetro.ui.vm.VpnViewModel
import site.fendetro.ui.vm.groupServersForPicker
import site.fendetro.vpn.VpnEngineKind.SINGBOX
import site.fendetro.vpn.VpnEngineKind.XRAY

/** The rules the VPN jobs rest on: engine choice, auto-selection, probe batches, configs, lifecycle. */
@RunWith(RobolectricTestRunner::class)
class VpnRulesTest {

    /**
     * Builds a VLESS server on port 443 whose id doubles as its name and whose host is the id plus
     * ".example" unless given. Every transport gets path "/p", xhttpMode "packet-up" and service
     * name "svc", so the config tests can look for those fixed values whatever transport is
     * chosen. latencyMs stays null unless ms is given, which auto-selection treats as unmeasured.
     */
    private fun vless(id: String, t: VlessTransport = TCP, ms: Int? = null, name: String = id, flow: String? = null,
                      pbk: String? = null, white: Boolean = false, ai: Boolean = false, soc: Boolean = false, host: String = "$id.example") =
        Server(id, name, host, 443, ServerProtocol.VLESS, latencyMs = ms, белый = white, нейросети = ai, соц = soc,
            vless = VlessConfig("uuid-$id", flow = flow, transport = t, realityPublicKey = pbk, path = "/p", xhttpMode = "packet-up", serviceName = "svc"))

    /**
     * Shadowsocks server on port 8388 with aes-256-gcm; the sing-box test swaps the method through
     * copy to check it is carried into the outbound.
     */
    private fun ss(id: String) = Server(id, id, "$id.example", 8388, ServerProtocol.SHADOWSOCKS, shadowsocks = ShadowsocksConfig("aes-256-gcm", "pw"))
    private fun hy2(id: String) = Server(id, id, "$id.example", 443, ServerProtocol.HYSTERIA2,
        hysteria2 = Hysteria2Config("pw", obfs = "salamander", obfsPassword = "ob"))

    /**
     * Lets the tests map over a JSON array of objects; an inbounds array of two entries gives a
     * list of two JSONObjects.
     */
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    @Test
    fun engineChoiceFollowsProtocolThenPreferenceThenWhatTheBuildHas() {
        val tcp = vless("t"); val xh = vless("x", XHTTP); val h = hy2("h")
        // As the cases show, the two flags after the preference say whether sing-box and whether
        // Xray are in the build. Hysteria2 goes to sing-box even when Xray is preferred, and gives
        // null when sing-box is missing.
        assertEquals(SINGBOX, VpnEngineChoice.forServer(h, XRAY, true, true))
        assertNull(VpnEngineChoice.forServer(h, SINGBOX, false, true))
        // VLESS over XHTTP is the mirror case: Xray whatever the preference, and null when Xray is
        // missing.
        assertEquals(XRAY, VpnEngineChoice.forServer(xh, SINGBOX, true, true))
        assertNull(VpnEngineChoice.forServer(xh, XRAY, true, false))
        // For plain TCP VLESS and Shadowsocks, the preference decides while both engines are
        // present.
        assertEquals(XRAY, VpnEngineChoice.forServer(tcp, XRAY, true, true))
        assertEquals(SINGBOX, VpnEngineChoice.forServer(ss("s"), SINGBOX, true, true))
        // When the preferred engine is absent the other one is used; with neither present the
        // result is null.
        assertEquals(XRAY, VpnEngineChoice.forServer(tcp, SINGBOX, false, true))
        assertEquals(SINGBOX, VpnEngineChoice.forServer(tcp, XRAY, true, false))
        assertNull(VpnEngineChoice.forServer(tcp, SINGBOX, false, false))
        // The app config's engine name: any case, and unknown or empty means sing-box.
        assertEquals(XRAY, VpnEngineKind.from("Xray"))
        assertEquals(SINGBOX, VpnEngineKind.from(""))
        // The refusal text for Hysteria2 contains "протоколу" and differs from the text for XHTTP,
        // so each protocol-bound case has its own reason.
        assertTrue("протоколу" in VpnEngineChoice.почемуНельзя(h))
        assertNotEquals(VpnEngineChoice.почемуНельзя(h), VpnEngineChoice.почемуНельзя(xh))
    }

    /**
     * chooseBest takes the ordinary list, then the reserve list, then an optional per-server
     * penalty in milliseconds, and returns null when nothing qualifies.
     */
    @Test
    fun autoSelectionPrefersOrdinaryThenReserveWithoutRussianOnlyExit() {
        // Ordinary wins over a faster reserve; unmeasured and neural-network servers never win.
        assertEquals("slow", chooseBest(listOf(vless("none"), vless("ai", ms = 5, ai = true), vless("slow", ms = 300)),
            listOf(vless("wl", ms = 10, white = true)))?.id)
        // The penalty is added to the latency; a tie goes to the earlier server.
        assertEquals("b", chooseBest(listOf(vless("a", ms = 100), vless("b", ms = 200)), emptyList()) { if (it.id == "a") 150 else 0 }?.id)
        // In the penalty line above, a scores 100 + 150 = 250 against b's 200 + 0, so b wins.
        assertEquals("a", chooseBest(listOf(vless("a", ms = 100), vless("b", ms = 100)), emptyList())?.id)
        // Both reserve servers are measured, and ru is the faster at 5 ms against kz's 50 ms.
        val ru = vless("ru", ms = 5, name = "Держава"); val kz = vless("kz", ms = 50, name = "Врата")
        // The only ordinary server is unmeasured, so the choice falls to the reserve, where kz
        // wins over the faster ru.
        assertEquals("kz", chooseBest(listOf(vless("dead")), listOf(ru, kz))?.id)
        // With no ordinary server and kz unmeasured, ru is the only measured candidate and is
        // returned.
        assertEquals("ru", chooseBest(emptyList(), listOf(ru, vless("kz")))?.id)
        // An unmeasured ordinary server and an empty reserve give null rather than the unmeasured
        // server.
        assertNull(chooseBest(listOf(vless("dead")), emptyList()))
        // Only VLESS over plain TCP with Vision pays the 150 ms.
        val vm = VpnViewModel(RuntimeEnvironment.getApplication())
        // transportPenaltyMs is an instance member, so a real VpnViewModel is built on the
        // Robolectric application. The Vision flow over WS costs 0, and so does plain TCP without
        // a flow.
        assertEquals(listOf(150, 0, 0), listOf(vless("v", flow = "xtls-rprx-vision"), vless("w", WS, flow = "xtls-rprx-vision"), vless("p"))
            .map(vm::transportPenaltyMs))
    }

    @Test
    fun probeGoesBatchByBatchUntilANodeAnswers() = runBlocking {
        // Eleven nodes go in. The Hysteria2 node and the demo server are left out of every batch,
        // so nine remain and come back as a batch of eight and a batch of one.
        val nodes = (1..9).map { vless("n$it") } + hy2("h") + DemoData.servers.first()
        val batches = ПробаУзлов.batches(nodes)
        assertEquals(listOf(8, 1), batches.map { it.size })
        assertTrue(batches.flatten().none { it.protocol == ServerProtocol.HYSTERIA2 || it.isDemo })

        // The probe lambda receives one batch and returns id to latency, null meaning no answer;
        // asked records which batches were run.
        val asked = mutableListOf<String>()
        // a gives only null, b gives 40 ms, and c would give 10 ms if it were ever asked.
        val answers = mapOf("a" to mapOf("a" to null), "b" to mapOf("b" to 40), "c" to mapOf("c" to 10))
        val merged = ПробаУзлов.collectBatchesUntilReachable(listOf(listOf(vless("a")), listOf(vless("b")), listOf(vless("c")))) {
            asked += it[0].id; answers.getValue(it[0].id)
        }
        // b is the first batch with a non-null latency, so c is never asked, and the merged map
        // keeps a's null next to b's 40.
        assertEquals(listOf("a", "b"), asked)
        assertEquals(mapOf("a" to null, "b" to 40), merged)
        // A batch whose core did not come up voids what earlier batches gave.
        assertEquals(emptyMap<String, Int?>(), ПробаУзлов.collectBatchesUntilReachable(listOf(listOf(vless("a")), listOf(vless("b")))) {
            if (it[0].id == "a") mapOf("a" to null) else emptyMap()
        })

        // Node i listens on 10810+i and is routed to its own outbound; the core accepts the config.
        val config = ПробаУзлов.конфиг(listOf(vless("a"), ss("b")))
        val json = JSONObject(config)
        assertEquals(listOf(10810, 10811), json.getJSONArray("inbounds").objects().map { it.getInt("port") })
        // The second node's rule sits at index 1 and names out-1, so outbound tags count from zero
        // like the ports.
        assertEquals("out-1", json.getJSONObject("routing").getJSONArray("rules").getJSONObject(1).getString("outboundTag"))
        assertNull(XrayBridge("").проверить(config))
    }

    @Test
    fun singboxConfigCarriesTheServerAndItsTransport() {
        // Only the first outbound is read, the one built from the server and tagged proxy.
        fun outbound(s: Server) = JSONObject(SingboxConfigBuilder.build(s)).getJSONArray("outbounds").getJSONObject(0)
        val reality = outbound(vless("nl", flow = "xtls-rprx-vision", pbk = "PBK"))
        assertEquals(listOf("vless", "proxy", "xtls-rprx-vision"), listOf("type", "tag", "flow").map(reality::getString))
        assertEquals("PBK", reality.getJSONObject("tls").getJSONObject("reality").getString("public_key"))
        // Plain TCP gets no transport object; WS carries the helper's path and gRPC carries its
        // service name under service_name.
        assertFalse(reality.has("transport"))
        assertEquals("/p", outbound(vless("w", WS)).getJSONObject("transport").getString("path"))
        assertEquals("svc", outbound(vless("g", GRPC)).getJSONObject("transport").getString("service_name"))
        // The cipher is copied verbatim into method, whichever one the server carries.
        assertEquals("chacha20", outbound(ss("s").copy(shadowsocks = ShadowsocksConfig("chacha20", "pw"))).getString("method"))
        assertEquals("salamander", outbound(hy2("h")).getJSONObject("obfs").getString("type"))

        val plain = JSONObject(SingboxConfigBuilder.build(vless("p")))
        assertEquals("127.0.0.1:9090", plain.getJSONObject("experimental").getJSONObject("clash_api").getString("external_controller"))
        assertEquals("proxy", plain.getJSONObject("route").getString("final"))
        // For an ordinary server the third route rule is limited to port 443; the ai case below
        // drops that limit on the same rule.
        assertEquals(443, plain.getJSONObject("route").getJSONArray("rules").getJSONObject(2).getInt("port"))
        // Neural-network servers: DNS over HTTPS and every UDP flow blocked.
        val ai = JSONObject(SingboxConfigBuilder.build(vless("ai", ai = true)))
        assertTrue(ai.getJSONObject("dns").getJSONArray("servers").getJSONObject(0).getString("address").startsWith("https://"))
        assertFalse(ai.getJSONObject("route").getJSONArray("rules").getJSONObject(2).has("port"))
    }

    @Test
    fun xrayConfigListensOnTheGivenPortsAndSendsSocialNetworksToTheSocialNode() {
        val de = vless("de", XHTTP)
        // build takes the main server, an optional soc server and two ports, and the ports become
        // the two inbound ports in the order given.
        val withSoc = JSONObject(XrayConfigBuilder.build(de, vless("fi", WS, soc = true), 20001, 20002))
        assertEquals(listOf(20001, 20002), withSoc.getJSONArray("inbounds").objects().map { it.getInt("port") })
        val outs = withSoc.getJSONArray("outbounds").objects()
        // The outbound order is fixed: the main server as proxy, the soc server, then direct and
        // block.
        assertEquals(listOf("proxy", "soc", "direct", "block"), outs.map { it.getString("tag") })
        val stream = outs[0].getJSONObject("streamSettings")
        // XHTTP is written as network xhttp over tls, with the helper's packet-up mode in
        // xhttpSettings.
        assertEquals(listOf("xhttp", "tls"), listOf(stream.getString("network"), stream.getString("security")))
        assertEquals("packet-up", stream.getJSONObject("xhttpSettings").getString("mode"))
        // The soc outbound points at the second server's own host, fi.example.
        assertEquals("fi.example", outs[1].getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address"))
        val socRule = withSoc.getJSONObject("routing").getJSONArray("rules").objects().single { it.getString("outboundTag") == "soc" }
        assertTrue("domain:instagram.com" in socRule.getJSONArray("domain").toString())

        // Without a soc server no rule targets soc, and a Reality public key turns security to
        // reality.
        val alone = XrayConfigBuilder.build(vless("nl", pbk = "PBK"), null, 20001, 20002)
        val aloneJson = JSONObject(alone)
        assertTrue(aloneJson.getJSONObject("routing").getJSONArray("rules").objects().none { it.getString("outboundTag") == "soc" })
        assertEquals("reality", aloneJson.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getString("security"))
        assertNull(XrayBridge("").проверить(withSoc.toString()))
        assertNull(XrayBridge("").проверить(alone))
        // proxy fails for a Hysteria2 server rather than returning an outbound.
        assertTrue(runCatching { XrayConfigBuilder.proxy(hy2("h")) }.isFailure)
    }

    @Test
    fun corePortsArePickedAgainOnlyWhenTheCoreNamesOneOfThem() {
        var calls = 0
        // startCore passes a port pair to the lambda, which returns the core's error text or null
        // once it is up. The first call reports the socks port in use, so a new pair is picked and
        // the second call succeeds.
        val ports = XrayLoopbackPorts.startCore { p ->
            calls++
            if (calls == 1) "failed to listen TCP on 127.0.0.1:${p.socks} > listen tcp 127.0.0.1:${p.socks}: bind: address already in use" else null
        }
        assertEquals(2, calls)
        assertNotEquals(ports.socks, ports.stats)
        var other = 0
        // An error that names neither port is thrown at once with the core's text, after a single
        // call.
        val e = runCatching { XrayLoopbackPorts.startCore { other++; "config has no outbounds" } }.exceptionOrNull()
        assertEquals(1 to "config has no outbounds", other to e?.message)
        var busy = 0
        // A bind error on the stats port every time ends after three calls, so the retries are
        // bounded.
        runCatching { XrayLoopbackPorts.startCore { busy++; "listen tcp 127.0.0.1:${it.stats}: bind: address already in use" } }
        assertEquals(3, busy)
    }

    @Test
    fun aNewerTunnelRequestSupersedesTheWaitingAndTheRunningOnes() = runBlocking {
        // submit returns a Job and hands its block a latest() check that tells whether a newer
        // request has been submitted since.
        val lifecycle = TunnelLifecycle(CoroutineScope(Dispatchers.Default), Mutex())
        val ran = Collections.synchronizedList(mutableListOf<String>())
        val started = CompletableDeferred<Unit>(); val release = CompletableDeferred<Unit>()
        var firstStillLatest = true
        // a starts, then parks on release, so b and c are submitted while a is still running.
        val a = lifecycle.submit { latest -> ran += "a"; started.complete(Unit); release.await(); firstStillLatest = latest() }
        started.await()
        // b waits behind a and is replaced by c before it gets a turn, so its block never runs.
        val b = lifecycle.submit { ran += "b" }
        val c = lifecycle.submit { latest -> ran += "c" + latest() }
        release.complete(Unit)
        joinAll(a, b, c)
        // a ran, b was skipped, and c ran and still saw itself as latest; a, once released,
        // learned it no longer was.
        assertEquals(listOf("a", "ctrue"), ran)
        assertFalse(firstStillLatest)
    }

    @Test
    fun pickerGroupsAndTcpLatencies() = runBlocking {
        // The second server with id a is dropped, so each id appears once in the groups.
        val g = groupServersForPicker(
            listOf(vless("b", name = "Б"), vless("a", name = "А"), vless("f"), vless("u", name = "У"), vless("wl", white = true),
                vless("ai", ai = true), vless("a", name = "dup")),
            failedProbeIds = setOf("f"), tcpLatencies = mapOf("a" to 50, "b" to 20, "f" to 5, "u" to null),
        )
        // Ordinary servers are ordered by latency, b at 20 then a at 50, with u's unknown latency
        // after them. f comes last despite its 5 ms, because its probe failed.
        assertEquals(listOf("b", "a", "u", "f"), g.ordinary.map { it.id })
        assertEquals(listOf("wl") to listOf("ai"), g.reserve.map { it.id } to g.extras.map { it.id })

        // One listening and one closed loopback socket give a port that accepts and a port that
        // refuses; nowhere.invalid is under a reserved domain that never resolves.
        val live = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val closed = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).apply { close() }
        live.use {
            val targets = listOf("127.0.0.1" to live.localPort, "127.0.0.1" to closed.localPort, "nowhere.invalid" to 443)
            // The lambda says whether the socket could be kept out of the tunnel; with true only
            // the live port is timed, at 1 ms or more.
            val measured = TcpLatencyProbe.measure(targets) { true }
            assertEquals(setOf(targets[0]), measured.keys)
            assertTrue(measured.getValue(targets[0]) >= 1)
            // A socket that could not be kept out of the tunnel is not timed.
            assertTrue(TcpLatencyProbe.measure(targets) { false }.isEmpty())
        }
        // Quality is UNKNOWN when the first argument is false and NO_RESPONSE for a null latency;
        // 500 ms counts as FAST and 1501 ms as SLOW.
        assertEquals(listOf(TcpLatencyQuality.UNKNOWN, TcpLatencyQuality.NO_RESPONSE, TcpLatencyQuality.FAST, TcpLatencyQuality.SLOW),
            listOf(tcpLatencyQuality(false, 10), tcpLatencyQuality(true, null), tcpLatencyQuality(true, 500), tcpLatencyQuality(true, 1501)))
    }

    @Test
    fun whitelistBypassNodeAndTrafficProbeTargets() = runBlocking {
        val ruWhite = vless("ru", name = "Держава", white = true); val xh = vless("x", XHTTP)
        val reserve = vless("wl", name = "Врата")
        // Each case drops the previous winner: w2, then wl, then ru, then x. Plain TCP t is passed
        // over for XHTTP x.
        assertEquals("w2", БелыеСписки.узелОбхода(listOf(xh, ruWhite, reserve, vless("w2", white = true)))?.id)
        assertEquals("wl", БелыеСписки.узелОбхода(listOf(xh, ruWhite, reserve))?.id)
        assertEquals("ru", БелыеСписки.узелОбхода(listOf(xh, ruWhite))?.id)
        assertEquals("x", БелыеСписки.узелОбхода(listOf(vless("t"), xh))?.id)
        // The same XHTTP setup on a bare IP host is not taken, so a lone such server gives null.
        assertNull(БелыеСписки.узелОбхода(listOf(vless("ip", XHTTP, host = "10.0.0.1"))))

        // The fallback target is asked when the first gives nothing; only HTTPS with the expected code passes.
        val asked = mutableListOf<String>()
        // The lambda fetches one target and returns its response, or null for no answer. The
        // ordinary target gives null, so a second target is asked, and its 204 passes.
        assertTrue(TrafficProbeContract.anyTargetAccepts(false) { asked += it; if (it == TrafficProbeContract.ORDINARY_TARGET) null else TrafficHttpResponse(204, true) })
        assertEquals(2, asked.size)
        // A 200 fails, and so does a 204 whose second flag is false.
        assertFalse(TrafficProbeContract.anyTargetAccepts(false) { TrafficHttpResponse(200, true) })
        assertFalse(TrafficProbeContract.anyTargetAccepts(false) { TrafficHttpResponse(204, false) })
        // With true, a 200 from RUSSIAN_TARGET alongside 204 from the other targets still yields
        // true.
        assertTrue(TrafficProbeContract.anyTargetAccepts(true) { TrafficHttpResponse(if (it == TrafficProbeContract.RUSSIAN_TARGET) 200 else 204, true) })
    }
}
