// Stand-in for sing-box's libbox (io.nekohasekai.libbox), reached by LibboxBridge and LibboxPlatform
// by reflection: only what they call. No proxy server exists here: it reads the TUN, answers ping, counts.
package io.nekohasekai.libbox

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject
import site.fendetro.stubs.TunPump

object Libbox {
    @Volatile private var options: SetupOptions? = null

    @JvmStatic fun setup(options: SetupOptions) {
        for (path in listOf(options.basePath, options.workingPath, options.tempPath)) {
            require(path.isNotBlank()) { "setup: empty path" }
            File(path).mkdirs()
        }
        this.options = options
    }

    /** Checks [configContent] as sing-box would before running it; fails with the reason. */
    @JvmStatic fun newService(configContent: String, platform: PlatformInterface): BoxService {
        checkNotNull(options) { "libbox: setup was not called" }
        val config = try { JSONObject(configContent) } catch (e: Exception) { throw IllegalArgumentException("decode config: ${e.message}") }
        val tags = HashSet<String>()
        for ((i, o) in objects(config.optJSONArray("outbounds"))) {
            // Any non-empty type passes here, while sing-box rejects an inbound or outbound type
            // it does not know. Only missing types, duplicate tags and references to absent
            // outbound tags fail in this stub.
            require(o.optString("type").isNotEmpty()) { "outbounds[$i]: missing type" }
            require(tags.add(o.optString("tag", "$i"))) { "outbounds[$i]: duplicate tag ${o.optString("tag")}" }
        }
        for ((i, o) in objects(config.optJSONArray("inbounds"))) require(o.optString("type").isNotEmpty()) { "inbounds[$i]: missing type" }
        val route = config.optJSONObject("route") ?: JSONObject()
        val wanted = objects(route.optJSONArray("rules")).map { it.second.optString("outbound") } +
            objects(config.optJSONObject("dns")?.optJSONArray("servers")).map { it.second.optString("detour") } +
            route.optString("final")
        wanted.firstOrNull { it.isNotEmpty() && it !in tags }?.let { throw IllegalArgumentException("outbound not found: $it") }
        return BoxService(config, platform)
    }

    internal fun objects(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { i ->
        i to (a!!.opt(i) as? JSONObject ?: throw IllegalArgumentException("item $i: not an object"))
    }
}

class SetupOptions {
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
    var fixAndroidStack = false
}

/** What the engine asks of the app; LibboxPlatform answers it as a dynamic proxy. */
interface PlatformInterface {
    @Throws(Exception::class) fun openTun(options: TunOptions): Int
    fun writeLog(message: String)
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    @Throws(Exception::class) fun getInterfaces(): NetworkInterfaceIterator
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean)
}

interface StringIterator { fun hasNext(): Boolean; fun next(): String; fun len(): Int }
interface NetworkInterfaceIterator { fun hasNext(): Boolean; fun next(): NetworkInterface? }

class NetworkInterface {
    var name = ""
    var index = 0
    var MTU = 0
    var flags = 0
    var type = 0
    var metered = false
    var addresses: StringIterator? = null
    var DNSServer: StringIterator? = null
}

class StringBox(val value: String)
class RoutePrefix(private val a: String, private val p: Int) { fun address() = a; fun prefix() = p }
class RoutePrefixIterator(list: List<RoutePrefix>) {
    private val rest = list.iterator()
    fun hasNext() = rest.hasNext()
    fun next(): RoutePrefix = rest.next()
}

/** The tun inbound as openTun gets it; each get*Address call starts a fresh iterator. */
class TunOptions(val MTU: Int, private val v4: List<RoutePrefix>, private val v6: List<RoutePrefix>, val autoRoute: Boolean,
                 private val routes4: List<RoutePrefix>, private val routes6: List<RoutePrefix>) {
    fun getInet4Address() = RoutePrefixIterator(v4)
    fun getInet6Address() = RoutePrefixIterator(v6)
    fun getInet4RouteAddress() = RoutePrefixIterator(routes4)
    fun getInet6RouteAddress() = RoutePrefixIterator(routes6)
    /** As sing-box: the address after the TUN's first IPv4 address. */
    fun getDNSServerAddress(): StringBox? = v4.firstOrNull()?.let { p ->
        val b = InetAddress.getByName(p.address()).address
        b[3] = (b[3] + 1).toByte()
        StringBox(InetAddress.getByAddress(b).hostAddress!!)
    }
}

class BoxService internal constructor(private val config: JSONObject, private val platform: PlatformInterface) : InterfaceUpdateListener {
    private val up = AtomicLong()
    private val down = AtomicLong()
    private var api: HttpServer? = null
    private var pump: Thread? = null
    @Volatile private var running = false
    private var monitoring = false

    fun start() {
        check(!running) { "service already started" }
        running = true
        try {
            config.optJSONObject("experimental")?.optJSONObject("clash_api")?.let { clash ->
                clash.optString("external_controller").takeIf { it.isNotEmpty() }?.let { api = serveClashApi(it, clash.optString("secret")) }
            }
            Libbox.objects(config.optJSONArray("inbounds")).map { it.second }.firstOrNull { it.optString("type") == "tun" }?.let { tun ->
                val options = tunOptions(tun)
                val fd = try { platform.openTun(options) } catch (e: Throwable) { throw IOException("open tun: ${e.message}", e) }
                pump = TunPump.start("libbox-tun", fd, options.MTU, { running }, { up.addAndGet(it) }, { down.addAndGet(it) }) { e ->
                    platform.writeLog("tun read failed: $e")
                }
                platform.writeLog("tun opened on fd $fd, mtu ${options.MTU}")
            }
            if (config.optJSONObject("route")?.optBoolean("auto_detect_interface") == true) {
                monitoring = true
                platform.startDefaultInterfaceMonitor(this)
                val names = mutableListOf<String>()
                val it = platform.getInterfaces()
                while (it.hasNext()) it.next()?.let { names += it.name }
                platform.writeLog("interfaces: ${names.joinToString().ifEmpty { "none" }}")
            }
        } catch (e: Throwable) {
            close()
            throw e
        }
    }

    fun close() {
        running = false
        pump?.join(1_000)
        pump = null
        api?.stop(0)
        api = null
        if (monitoring) runCatching { platform.closeDefaultInterfaceMonitor(this) }
        monitoring = false
    }

    override fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean) =
        platform.writeLog("default interface: $name ($index)")

    /** With a [secret], a request without `Authorization: Bearer` and that secret gets 401. */
    private fun serveClashApi(controller: String, secret: String): HttpServer {
        val host = controller.substringBeforeLast(':')
        val port = controller.substringAfterLast(':').toIntOrNull() ?: throw IllegalArgumentException("clash api: bad external_controller $controller")
        val server = try { HttpServer.create(InetSocketAddress(InetAddress.getByName(host), port), 0) } catch (e: BindException) {
            throw IOException("start clash api: listen tcp $controller: bind: address already in use")
        }
        // Only /connections is served, and its connection list is always empty, with totals taken
        // from TUN byte counts. sing-box's Clash API lists the live connections and serves further
        // endpoints such as /proxies and /traffic.
        server.createContext("/connections") { ex ->
            if (secret.isNotEmpty() && ex.requestHeaders.getFirst("Authorization") != "Bearer $secret") {
                ex.sendResponseHeaders(401, -1)
                return@createContext ex.close()
            }
            val body = if (ex.requestMethod == "GET") JSONObject().put("downloadTotal", down.get()).put("uploadTotal", up.get())
                .put("connections", JSONArray()).put("memory", Runtime.getRuntime().totalMemory()).toString().toByteArray() else null
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(if (body == null) 405 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { o -> body?.let { o.write(it) } }
        }
        server.start()
        platform.writeLog("clash api on $controller")
        return server
    }

    private fun tunOptions(tun: JSONObject): TunOptions {
        fun prefixes(vararg keys: String) = keys.flatMap { k ->
            when (val v = tun.opt(k)) { is String -> listOf(v); is JSONArray -> (0 until v.length()).map { v.getString(it) }; else -> emptyList() }
        }.map { s ->
            val addr = s.substringBefore('/')
            RoutePrefix(addr, s.substringAfter('/', "").toIntOrNull() ?: if (':' in addr) 128 else 32)
        }
        val all = prefixes("inet4_address", "inet6_address", "address")
        val routes = prefixes("inet4_route_address", "inet6_route_address", "route_address")
        return TunOptions(tun.optInt("mtu", 9000), all.filter { ':' !in it.address() }, all.filter { ':' in it.address() },
            tun.optBoolean("auto_route"), routes.filter { ':' !in it.address() }, routes.filter { ':' in it.address() })
    }
}
