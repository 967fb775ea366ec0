// Stand-in for libXray, the Xray core's binding that XrayBridge, XrayTunnel and ПробаУзлов reach by reflection.
// No proxy server exists here: each socks inbound is a SOCKS5 server on 127.0.0.1 that dials loopback targets itself,
// once the node of the outbound it routes to answers on TCP (a dead node fails the request, as with the real core).
package libXray

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.UnknownHostException
import java.nio.channels.SocketChannel
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONObject
import site.fendetro.stubs.Device
import site.fendetro.stubs.RawFd

/** The core asks the app through it to keep each of its sockets out of the tunnel. */
interface DialerController {
    fun protectFd(fd: Long): Boolean
}

object LibXray {
    @Volatile private var controller: DialerController? = null
    private val inbounds = mutableListOf<Pair<ServerSocket, Thread>>()
    private val clients = ConcurrentHashMap.newKeySet<Socket>()

    @JvmStatic fun registerDialerController(controller: DialerController) {
        this.controller = controller
    }

    /** `{"apiVersion":2,"method":…,"payload":{"xrayJson":…}}` in, `{"success":true}` or `{"success":false,"error":…}` out. */
    @JvmStatic fun invoke(request: String): String = synchronized(this) {
        try {
            val req = JSONObject(request)
            require(req.optInt("apiVersion") == 2) { "unsupported apiVersion ${req.opt("apiVersion")}" }
            val payload = req.optJSONObject("payload")
            when (val method = req.optString("method")) {
                "runXray" -> run(check(payload?.optString("xrayJson").orEmpty()))
                "stopXray" -> stop()
                "testXray" -> check(payload?.optString("xrayJson").orEmpty())
                else -> throw IllegalArgumentException("unknown method: $method")
            }
            JSONObject().put("success", true)
        } catch (e: Exception) {
            JSONObject().put("success", false).put("error", e.message ?: e.toString())
        }.toString()
    }

    private fun check(xrayJson: String): JSONObject {
        val config = try { JSONObject(xrayJson) } catch (e: Exception) { throw IllegalArgumentException("failed to load config: ${e.message}") }
        val tags = HashSet<String>()
        config.optJSONObject("api")?.optString("tag")?.let { tags += it }
        val outbounds = config.optJSONArray("outbounds")
        require(outbounds != null && outbounds.length() > 0) { "config has no outbounds" }
        for (i in 0 until outbounds.length()) {
            val o = outbounds.getJSONObject(i)
            require(o.optString("protocol") in OUTBOUNDS) { "unknown outbound protocol: ${o.optString("protocol")}" }
            tags += o.optString("tag")
        }
        val inbounds = config.optJSONArray("inbounds") ?: throw IllegalArgumentException("config has no inbounds")
        for (i in 0 until inbounds.length()) {
            val o = inbounds.getJSONObject(i)
            require(o.optString("protocol") in INBOUNDS) { "inbound ${o.optString("tag")}: unsupported protocol ${o.optString("protocol")}" }
            require(o.optInt("port") in 1..65535) { "inbound ${o.optString("tag")}: bad port ${o.opt("port")}" }
        }
        val rules = config.optJSONObject("routing")?.optJSONArray("rules")
        for (i in 0 until (rules?.length() ?: 0)) {
            val tag = rules!!.getJSONObject(i).optString("outboundTag")
            require(tag.isEmpty() || tag in tags) { "routing rule $i: outbound not found: $tag" }
        }
        return config
    }

    private fun run(config: JSONObject) {
        check(inbounds.isEmpty()) { "Xray is already running" }
        val list = config.getJSONArray("inbounds")
        for (i in 0 until list.length()) {
            val inbound = list.getJSONObject(i)
            val port = inbound.getInt("port")
            val server = try {
                ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
            } catch (e: IOException) {
                stop()
                val why = if (e is BindException) "bind: address already in use" else e.message
                throw IOException("failed to listen TCP on 127.0.0.1:$port > listen tcp 127.0.0.1:$port: $why")
            }
            val socks = inbound.getString("protocol") == "socks"
            val node = node(config, inbound.optString("tag"))
            inbounds += server to thread(isDaemon = true, name = "xray-in-$port") {
                while (true) {
                    val client = try { server.accept() } catch (e: IOException) { break }
                    clients += client
                    // Only socks inbounds carry traffic here; the API inbound has no service behind it.
                    if (socks) thread(isDaemon = true) { runCatching { socks5(client, node) }; close(client) } else close(client)
                }
            }
        }
    }

    private fun stop() {
        // The JDK frees a port only once its blocked accept() returns, so the port is free again
        // (ПробаУзлов reuses 10810+) only after the accepting thread has ended.
        inbounds.forEach { (server, accepting) -> runCatching { server.close() }; accepting.join(1_000) }
        inbounds.clear()
        clients.forEach(::close)
    }

    private fun close(socket: Socket) {
        runCatching { socket.close() }
        clients -= socket
    }

    /** The server of the outbound that a routing rule sends [inboundTag] to, else of the first outbound. */
    private fun node(config: JSONObject, inboundTag: String): InetSocketAddress? {
        val rules = config.optJSONObject("routing")?.optJSONArray("rules")
        // A rule is picked here by its inboundTag alone, and its other conditions (domain, ip,
        // port, network) are ignored; Xray matches a rule only when all of its fields match.
        val tag = (0 until (rules?.length() ?: 0)).map { rules!!.getJSONObject(it) }
            .firstOrNull { r -> r.optJSONArray("inboundTag")?.let { a -> (0 until a.length()).any { a.optString(it) == inboundTag } } == true }
            ?.optString("outboundTag")
        val outbounds = config.getJSONArray("outbounds")
        val out = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }.firstOrNull { tag == null || it.optString("tag") == tag }
        val at = out?.optJSONObject("settings")?.let { it.optJSONArray("vnext") ?: it.optJSONArray("servers") }?.optJSONObject(0) ?: return null
        return InetSocketAddress.createUnresolved(at.optString("address"), at.optInt("port"))
    }

    private fun answers(node: InetSocketAddress): Boolean = try {
        val at = InetSocketAddress(node.hostString, node.port)
        at.address?.isLoopbackAddress == true && Socket().use { it.connect(at, 3_000); true }
    } catch (e: IOException) {
        false
    }

    private fun socks5(client: Socket, node: InetSocketAddress?) {
        client.soTimeout = 10_000
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        if (input.read() != 5) return
        val methods = ByteArray(input.readUnsignedByte()).also(input::readFully)
        // Only the no-authentication method is accepted, and the inbound's settings, such as
        // password accounts, are never read, unlike Xray's socks inbound.
        if (0.toByte() !in methods) return output.write(byteArrayOf(5, -1))
        output.write(byteArrayOf(5, 0))
        val head = ByteArray(4).also(input::readFully)
        val host = when (head[3].toInt()) {
            1 -> InetAddress.getByAddress(ByteArray(4).also(input::readFully)).hostAddress
            4 -> InetAddress.getByAddress(ByteArray(16).also(input::readFully)).hostAddress
            3 -> String(ByteArray(input.readUnsignedByte()).also(input::readFully))
            else -> return reply(output, 8)
        }
        val port = input.readUnsignedShort()
        // Xray's socks inbound also serves UDP ASSOCIATE when its settings enable udp; this one
        // answers every command but CONNECT with code 7.
        if (head[1].toInt() != 1) return reply(output, 7)          // CONNECT only
        if (node != null && !answers(node)) return reply(output, 5)
        val target = try { InetAddress.getByName(host) } catch (e: UnknownHostException) { return reply(output, 4) }
        // This workplace allows traffic to loopback only; any other address is refused by rule.
        if (!target.isLoopbackAddress) return reply(output, 2)
        val channel = SocketChannel.open()
        val remote = channel.socket()
        clients += remote
        try {
            val fd = RawFd.of(channel)
            if (fd >= 0) runCatching { controller?.protectFd(fd.toLong()) }
            remote.connect(InetSocketAddress(target, port), 5_000)
        } catch (e: IOException) {
            close(remote)
            return reply(output, 5)
        }
        reply(output, 0)
        client.soTimeout = 0
        thread(isDaemon = true) { pipe(input, remote.getOutputStream(), Device.Traffic::sent); runCatching { remote.shutdownOutput() } }
        pipe(remote.getInputStream(), output, Device.Traffic::received)
        close(remote)
    }

    private fun reply(output: OutputStream, code: Int) = output.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))

    /** Copies until [from] ends; the phone counts the relayed bytes for the app's uid ([counted]). */
    private fun pipe(from: InputStream, to: OutputStream, counted: (Long) -> Unit) {
        val buf = ByteArray(16_384)
        runCatching {
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                to.write(buf, 0, n)
                counted(n.toLong())
            }
        }
    }

    private val INBOUNDS = setOf("socks", "dokodemo-door")
    private val OUTBOUNDS = setOf("vless", "vmess", "trojan", "shadowsocks", "socks", "http", "freedom", "blackhole", "dns")
}
