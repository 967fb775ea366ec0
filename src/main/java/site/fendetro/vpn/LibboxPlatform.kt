/*
 * Exposes an Android VpnService to the libbox library by building a reflective proxy of its
 * platform interface, so libbox calls arrive here by method name and go to handlers or fixed
 * answers. When libbox asks for a tunnel, openTun reads TunOptions through reflection helpers,
 * configures the builder from TunHost and returns the raw descriptor. The monitor field is the
 * only mutable state, written by the start and close monitor calls. Interface listings come from
 * ConnectivityManager and are wrapped in proxy iterators that hand out and drop list copies as
 * libbox reads them.
 */
package site.fendetro.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.lang.reflect.Proxy

/**
 * Реализация PlatformInterface libbox через dynamic-proxy ([asProxy]).
 *
 * Зависимости:
 * - [host]/[TunHost] — мост к VpnService: билдер, protectSocket и bypassPackages.
 *
 * Ни один libbox-символ не вызывается статически — только по reflection.
 */
class LibboxPlatform(private val host: TunHost) {

    /** Следит за дефолтной сетью между start- и closeDefaultInterfaceMonitor. */
    private var monitor: ConnectivityManager.NetworkCallback? = null

    /** Мост к VpnService: билдер TUN, protect сокетов, список обхода. */
    interface TunHost {
        /**
         * Called once per openTun, so each tunnel starts from a fresh builder.
         */
        fun newBuilder(): VpnService.Builder
        /**
         * The Boolean result is discarded by the autoDetectInterfaceControl handler.
         */
        fun protectSocket(fd: Int): Boolean
        /**
         * Supplies the ConnectivityManager and the own package name used to filter the bypass
         * list.
         */
        val serviceContext: Context
        /** Package names для addDisallowedApplication (собственный пакет пропускается). */
        fun bypassPackages(): Set<String>
        /** Вызывается после establish() с полученным ParcelFileDescriptor. */
        fun onTunEstablished(pfd: ParcelFileDescriptor)
    }

    /**
     * Возвращает dynamic-proxy, реализующий [platformInterface].
     * Не вызываем ни одного libbox-символа статически — только по reflection с указанного Class.
     */
    fun asProxy(platformInterface: Class<*>): Any = Proxy.newProxyInstance(
        platformInterface.classLoader,
        arrayOf(platformInterface)
    ) { _, method, args ->
        when (method.name) {
            // ----- открыть TUN для libbox: openTun(options) -> fd
            "openTun" -> openTun(args[0])
            // ----- protect outbound-сокета
            "autoDetectInterfaceControl" -> {
                // libbox passes the socket descriptor as a boxed number, which is narrowed to Int
                // here.
                val fd = (args[0] as Number).toInt()
                host.protectSocket(fd)
                null
            }
            // ----- writeLog(message) -> logcat
            "writeLog" -> {
                // args may be null or hold a non-String, and then an empty line is logged.
                val msg = args?.get(0) as? String
                Log.d(TAG, msg ?: "")
                null
            }
            // ----- findConnectionOwner(...)
            "findConnectionOwner" -> -1
            // ----- uid by package (минимум — возвращаем 0)
            "uidByPackageName" -> 0
            "packageNameByUid" -> ""
            "readWIFIState" -> null
            "usePlatformAutoDetectInterfaceControl" -> true
            "underNetworkExtension" -> false
            "includeAllNetworks" -> false
            "clearDNSCache" -> null
            "sendNotification" -> null
            "closeDefaultInterfaceMonitor" -> {
                // Unregisters only a callback that was registered; clearing the field afterwards
                // makes a second close a no-op.
                monitor?.let { (host.serviceContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
                monitor = null
                null
            }
            "startDefaultInterfaceMonitor" -> {
                // args[0] = listener; сообщаем ему текущий дефолтный интерфейс через updateDefaultInterface(...),
                // сейчас и при каждой смене дефолтной сети.
                notifyDefaultInterface(args[0])
                // The listener is told the current interface before the callback exists, then
                // again on every link property change of the default network; each later notice
                // re-reads the active network rather than the callback's network argument.
                monitor = object : ConnectivityManager.NetworkCallback() {
                    override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) = notifyDefaultInterface(args[0])
                }.also { (host.serviceContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(it) }
                null
            }
            "useProcFS" -> false
            // ----- getInterfaces() -> NetworkInterfaceIterator (при ошибке — пустой итератор)
            "getInterfaces" -> runCatching { buildInterfaces() }.getOrElse { emptyIterator(method.returnType) }
            // defaults
            else -> defaultFor(method.returnType)
        }
    }

    /** Открывает TUN через VpnService по TunOptions от libbox; возвращает fd. */
    private fun openTun(options: Any): Int {
        // Every builder setting below must be applied before establish() at the end.
        val builder = host.newBuilder()
        builder.setSession("FendeTro")

        // MTU
        val mtu = intCall(options, "getMTU")
        // getMTU failing or returning 0 makes intCall yield 0, so the MTU becomes 9000; 1400 is
        // used as given.
        if (mtu > 0) builder.setMtu(mtu) else builder.setMtu(9000)

        // Локальные адреса (v4 + v6 если есть)
        forEachPrefix(call(options, "getInet4Address")) { addr, prefix -> builder.addAddress(addr, prefix) }
        // When an address iterator is missing, forEachPrefix returns at once and no address of
        // that family is added.
        forEachPrefix(call(options, "getInet6Address")) { addr, prefix -> builder.addAddress(addr, prefix) }

        // Маршруты: autoRoute — дефолт через TUN; иначе — явные маршруты из options
        val autoRoute = boolCall(options, "getAutoRoute")
        if (autoRoute) {
            builder.addRoute("0.0.0.0", 0)
            builder.addRoute("::", 0)
        } else {
            forEachPrefix(call(options, "getInet4RouteAddress")) { a, p -> builder.addRoute(a, p) }
            forEachPrefix(call(options, "getInet6RouteAddress")) { a, p -> builder.addRoute(a, p) }
        }

        // DNS
        runCatching {
            // Any failure reading the box is swallowed by runCatching, and at most one DNS server
            // is added.
            val dnsBox = call(options, "getDNSServerAddress")  // StringBox
            val dns = dnsBox?.let { stringCall(it, "getValue") }
            if (!dns.isNullOrBlank()) builder.addDnsServer(dns)
        }

        // Исключаем из VPN пакеты обхода, кроме собственного.
        host.bypassPackages().forEach { pkg ->
            if (pkg != host.serviceContext.packageName) {
                // addDisallowedApplication throws for a package that is not installed; catching it
                // per entry lets the remaining packages still be excluded.
                runCatching { builder.addDisallowedApplication(pkg) }
            }
        }

        // An unchecked exception thrown here passes through the proxy handler to libbox unchanged.
        val pfd = builder.establish() ?: throw IllegalStateException("VpnService.establish() вернул null")
        // The host gets the descriptor object before libbox receives its bare number.
        host.onTunEstablished(pfd)
        return pfd.fd
    }

    /**
     * Сообщает listener'у текущий дефолтный интерфейс (из LinkProperties активной сети)
     * через updateDefaultInterface(name, index, false, false).
     */
    private fun notifyDefaultInterface(listener: Any) {
        // Every step that can fail or be absent ends quietly: a missing network, link properties
        // or name returns early, and exceptions are only logged as warnings.
        runCatching {
            val cm = host.serviceContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork ?: return
            val props = cm.getLinkProperties(network) ?: return
            val name = props.interfaceName ?: return
            // -1 marks an index that could not be resolved, whether the lookup threw or found no
            // interface.
            val index = runCatching { java.net.NetworkInterface.getByName(name)?.index ?: -1 }.getOrDefault(-1)
            // updateDefaultInterface(...) ищем у listener'а по имени.
            val m = listener.javaClass.methods.firstOrNull { it.name == "updateDefaultInterface" }
            // The first public method named updateDefaultInterface is used; if the listener has
            // none, nothing is sent.
            m?.invoke(listener, name, index, false, false)
        }.onFailure { Log.w(TAG, "notifyDefaultInterface: ${it.message}") }
    }

    /**
     * A failure of Class.forName or the constructor escapes this method and is turned into an
     * empty iterator by the getInterfaces handler.
     */
    private fun buildInterfaces(): Any {
        // Перечислим LinkProperties активных (не-VPN) сетей через ConnectivityManager и сериализуем в libbox.NetworkInterface.
        val cm = host.serviceContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val niCls = Class.forName("io.nekohasekai.libbox.NetworkInterface")
        val out = mutableListOf<Any>()
        // A network is skipped when it lacks capabilities, is a VPN, has no link properties or
        // interface name, or Java cannot resolve that name.
        for (net in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(net) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue   // пропускаем VPN-сети
            val props = cm.getLinkProperties(net) ?: continue
            val name = props.interfaceName ?: continue
            val javaIface = runCatching { java.net.NetworkInterface.getByName(name) }.getOrNull() ?: continue
            // Requires a public no-argument constructor on the libbox class.
            val ni = niCls.getDeclaredConstructor().newInstance()
            // Поля NetworkInterface заполняем через сеттеры по reflection; ошибки сеттеров игнорируются.
            fun set(name: String, sig: Class<*>, value: Any?) =
                runCatching { niCls.getMethod(name, sig).invoke(ni, value) }
            set("setName", String::class.java, name)
            set("setIndex", Int::class.javaPrimitiveType!!, javaIface.index)
            set("setMTU", Int::class.javaPrimitiveType!!, runCatching { javaIface.mtu }.getOrDefault(1500))
            // flags: базовые 0x21, multicast добавляет 0x10, point-to-point — 0x08.
            var flags = if (runCatching { javaIface.supportsMulticast() }.getOrDefault(false)) 0x31 else 0x21
            // A multicast point-to-point link gets 0x31 or 0x08 = 0x39; a plain link keeps 0x21.
            if (runCatching { javaIface.isPointToPoint }.getOrDefault(false)) flags = flags or 0x08
            set("setFlags", Int::class.javaPrimitiveType!!, flags)
            set("setType", Int::class.javaPrimitiveType!!, interfaceType(caps))
            set("setMetered", Boolean::class.javaPrimitiveType!!, !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
            // StringIterator берём по имени через Class.forName.
            set("setAddresses", Class.forName("io.nekohasekai.libbox.StringIterator"),
                stringIterator(props.linkAddresses.mapNotNull { it.address.hostAddress?.let { ip -> "$ip/${it.prefixLength}" } }))
            set("setDNSServer", Class.forName("io.nekohasekai.libbox.StringIterator"),
                stringIterator(props.dnsServers.mapNotNull { it.hostAddress }))
            // Entries keep the order of cm.allNetworks.
            out += ni
        }
        // The iterator serves a copy of the list, so out is not changed by reading.
        return networkInterfaceIterator(out)
    }

    /** libbox.StringIterator { hasNext(): Boolean; next(): String; len(): Int } */
    private fun stringIterator(values: List<String>): Any {
        // Items are taken from a private copy, and len reports how many are still unread,
        // decreasing with each next.
        val iterCls = Class.forName("io.nekohasekai.libbox.StringIterator")
        val list = values.toMutableList()
        return Proxy.newProxyInstance(iterCls.classLoader, arrayOf(iterCls)) { _, m, _ ->
            when (m.name) {
                "hasNext" -> list.isNotEmpty()
                "next" -> if (list.isEmpty()) "" else list.removeAt(0)
                "len" -> list.size
                else -> defaultFor(m.returnType)
            }
        }
    }

    /** libbox.NetworkInterfaceIterator { hasNext(): Boolean; next(): NetworkInterface } */
    private fun networkInterfaceIterator(items: List<Any>): Any {
        // After the last item, next returns null rather than throwing.
        val iterCls = Class.forName("io.nekohasekai.libbox.NetworkInterfaceIterator")
        val list = items.toMutableList()
        return Proxy.newProxyInstance(iterCls.classLoader, arrayOf(iterCls)) { _, m, _ ->
            when (m.name) {
                "hasNext" -> list.isNotEmpty()
                "next" -> if (list.isEmpty()) null else list.removeAt(0)
                else -> defaultFor(m.returnType)
            }
        }
    }

        /** InterfaceType {Wifi=0, Cellular=1, Ethernet=2, Other=3} */
    private fun interfaceType(caps: NetworkCapabilities): Int = when {
        // The checks run in order, so a network with both Wi-Fi and cellular transports is
        // reported as 0.
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
        else -> 3
    }

    /**
     * Implements whatever iterator type getInterfaces declares, with hasNext false from the first
     * call.
     */
    private fun emptyIterator(retIterType: Class<*>): Any = Proxy.newProxyInstance(
        retIterType.classLoader, arrayOf(retIterType)
    ) { _, m, _ ->
        when (m.name) {
            "hasNext" -> false
            "next" -> null
            else -> defaultFor(m.returnType)
        }
    }

    // ----- helpers (reflection-level) -----

    private fun call(obj: Any, method: String): Any? {
        // Only public no-argument methods are found; a missing method or an exception inside it
        // gives null.
        return runCatching {
            obj.javaClass.getMethod(method).invoke(obj)
        }.getOrNull()
    }
    /**
     * Non-numbers and failures both become 0, so callers cannot tell a missing value from a real
     * zero.
     */
    private fun intCall(obj: Any, method: String): Int = (call(obj, method) as? Number)?.toInt() ?: 0
    private fun boolCall(obj: Any, method: String): Boolean = (call(obj, method) as? Boolean) ?: false
    private fun stringCall(obj: Any, method: String): String? = call(obj, method) as? String

    /**
     * Walks a libbox prefix iterator reflectively, passing each address and prefix length to
     * block; a failing block call is dropped so later prefixes are still processed.
     */
    private fun forEachPrefix(iterator: Any?, block: (String, Int) -> Unit) {
        if (iterator == null) return
        val iterCls = iterator.javaClass
        val hasNext = runCatching { iterCls.getMethod("hasNext") }.getOrNull() ?: return
        val next = runCatching { iterCls.getMethod("next") }.getOrNull() ?: return
        while (true) {
            // A hasNext result that is not a Boolean ends the walk like false.
            val more = hasNext.invoke(iterator) as? Boolean ?: break
            if (!more) break
            val prefix = next.invoke(iterator) ?: continue
            // A prefix without a readable address is skipped, while a missing prefix length
            // becomes 0.
            val addr = stringCall(prefix, "address") ?: continue
            val p = intCall(prefix, "prefix")
            runCatching { block(addr, p) }
        }
    }

    /**
     * Primitive boolean, int and long returns get zero values so the proxies never hand null back
     * for them; Void and every other type get null.
     */
    private fun defaultFor(returnType: Class<*>): Any? = when (returnType) {
        java.lang.Boolean.TYPE -> false
        java.lang.Integer.TYPE -> 0
        java.lang.Long.TYPE -> 0L
        java.lang.Void.TYPE -> null
        else -> null
    }

    /**
     * Holds the log tag shared by writeLog and notifyDefaultInterface.
     */
    companion object {
        private const val TAG = "LibboxPlatform"
        // Имя класса StringIterator для reflection.
        private const val STRING_ITERATOR = "io.nekohasekai.libbox.StringIterator"
    }
}
