package site.fendetro.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.lang.reflect.Proxy
import site.fendetro.data.model.Server

/**
 * Полный путь трафика для профиля, который понимает только ядро Xray:
 *
 * ```
 * TUN (VpnService) --fd--> CalvoRixBridge --SOCKS5 127.0.0.1--> Xray
 * ```
 *
 * Сначала поднимается ядро, и только потом заводится туннель.
 */
class XrayTunnel(
    private val service: VpnService,
    private val рабочаяПапка: String,
    private val bypassPackages: Set<String>
) {
    private var ядро: XrayBridge? = null
    private var передатчик: CalvoRixBridge? = null
    private var туннель: ParcelFileDescriptor? = null

    /** Ядро вошло в сборку, и передатчик туннеля — тоже. */
    val доступен: Boolean
        get() = XrayBridge(рабочаяПапка).доступен && CalvoRixBridge().доступен

    /**
     * Поднимает ядро на свободных loopback-портах ([XrayLoopbackPorts]), затем туннель и передатчик.
     * `null` — успех, строка — причина отказа. При исключении всё уже поднятое снимается через [stop].
     */
    fun start(server: Server, соцУзел: Server?, проверитьЗапрос: () -> Unit): String? {
        // Holds the passthrough's own start result; exceptions take the catch path instead.
        val ошибка = try {
            val bridge = XrayBridge(рабочаяПапка)
            // Stored before startCore so stop() can shut down a core that came up before a later
            // step failed.
            ядро = bridge
            val ports = XrayLoopbackPorts.startCore { ports ->
                проверитьЗапрос()
                // The config is rebuilt on every attempt because each retry has new ports.
                bridge.start(XrayConfigBuilder.build(server, соцУзел, ports.socks, ports.stats)) {
                    проверитьЗапрос()
                    // Защита соединений должна встать до запуска ядра.
                    защититьСоединенияЯдра()
                }
            }
            проверитьЗапрос()

            val descriptor = построитьТуннель()
            туннель = descriptor

            val tunnelBridge = CalvoRixBridge().also { передатчик = it }
            // The passthrough gets its own duplicate fd, so closing туннель in stop() does not
            // close the descriptor it reads.
            tunnelBridge.start(descriptor.dup().detachFd(), MTU, ports.socks)
        } catch (t: Throwable) {
            // Exceptions from проверитьЗапрос also land here, so a cancelled start leaves nothing
            // running.
            stop()
            throw t
        }
        if (ошибка != null) stop()
        return ошибка
    }

    fun stop() {
        // Teardown runs in reverse of start: passthrough, then TUN, then the core.
        передатчик?.stop()
        передатчик = null

        // A failed close is ignored so the core still gets stopped.
        runCatching { туннель?.close() }
        туннель = null

        ядро?.stop()
        ядро = null
        // Снимаем службу защиты, только если она наша.
        if (службаЗащиты === service) службаЗащиты = null
    }

    /**
     * Регистрирует у ядра прокси [XrayBridge.ЗАЩИТА], который выводит сокеты ядра из туннеля
     * через [VpnService.protect]. Регистрация делается один раз на процесс; служба, которой
     * прокси защищает сокеты, обновляется при каждом старте.
     */
    private fun защититьСоединенияЯдра() {
        // Updated before the early return so an already registered proxy protects sockets through
        // this service.
        службаЗащиты = service
        if (защитаЗарегистрирована) return
        val coreClass = Class.forName(XrayBridge.ЯДРО)
        val controllerClass = Class.forName(XrayBridge.ЗАЩИТА)
        coreClass.getMethod("registerDialerController", controllerClass).invoke(null, Proxy.newProxyInstance(
            controllerClass.classLoader, arrayOf(controllerClass)
        ) { _, method, args ->
            if (method.name == "protectFd") (args?.firstOrNull() as? Number)?.toInt()?.let {
                службаЗащиты?.protect(it) ?: true            // службы уже нет — сокет не трогаем
            } ?: false
            else false
        })
        // Set only after registration succeeded; a failed attempt is retried on the next start.
        защитаЗарегистрирована = true
    }


    private fun построитьТуннель(): ParcelFileDescriptor {
        val builder = service.Builder()
            .setSession("FendeTro")
            .setMtu(MTU)
            .addAddress("172.19.0.1", 30)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("8.8.8.8")

        // Приложения из bypassPackages идут мимо туннеля; неустановленные пропускаем.
        for (пакет in bypassPackages) {
            runCatching { builder.addDisallowedApplication(пакет) }
                .onFailure { Log.w(TAG, "приложение $пакет не найдено, пропускаем") }
        }

        return builder.establish()
            ?: error("Система не выдала туннель — возможно, отозвано разрешение")
    }

    private companion object {
        const val TAG = "XrayTunnel"

        /**
         * The same value goes to the TUN builder and to CalvoRixBridge, so the two always match.
         */
        const val MTU = 8500

        /** Прокси защиты регистрируется у ядра один раз на процесс. */
        var защитаЗарегистрирована = false

        @Volatile var службаЗащиты: VpnService? = null
    }
}
