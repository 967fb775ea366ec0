/*
 * Runs the device VPN tunnel: each start intent carries a JSON-encoded Server, which is decoded
 * and passed to startTunnel, while a disconnect action or bad input goes to stopTunnel. Start,
 * stop and destroy work is submitted as blocks to a TunnelLifecycle built on a process-wide mutex,
 * and each block receives an isCurrent check that it consults before it changes shared state or
 * finishes the service. Once the chosen engine (Xray or sing-box) is up, a once-a-second stats
 * loop publishes traffic to VpnConnectionState and the notification, and an hourly watch may
 * report that ordinary internet is back. cleanup always tears down in the same order: coroutines,
 * then engine, then tun descriptor.
 */
package site.fendetro.vpn

import android.content.Context
import android.content.Intent
import android.net.TrafficStats
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

import org.json.JSONObject

import site.fendetro.data.SettingsStore
import site.fendetro.data.model.Server
import site.fendetro.data.model.ServerProtocol
import site.fendetro.notif.VpnNotification

/**
 * Android-side VPN service.
 *
 * Движок ядра (sing-box или Xray) выбирается перед запуском через
 * [VpnEngineChoice].
 */
class OrthVpnService : VpnService(), LibboxPlatform.TunHost {

    /**
     * Set only on the sing-box path; cleanup stops it and clears it.
     */
    private var bridge: LibboxBridge? = null
    /**
     * Set only on the Xray path; queryTraffic treats a non-null value as the signal to read system
     * counters instead of the clash API.
     */
    private var xray: XrayTunnel? = null
    /**
     * Filled in by the engine through onTunEstablished and closed last in cleanup, after the
     * engine has stopped.
     */
    private var tunInterface: ParcelFileDescriptor? = null
    /**
     * SupervisorJob keeps a failure in one child (stats loop, watch, lifecycle block) from
     * cancelling the others; the scope is cancelled only after the destroy block completes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var statsJob: Job? = null
    private var whitelistWatchJob: Job? = null
    /**
     * nativeLock lives in the companion, so every service instance in the process shares the same
     * lock.
     */
    private val lifecycle = TunnelLifecycle(scope, nativeLock)

    /**
     * connectedAt and serverName are copied into every TunnelStats that the stats loop builds.
     */
    private var connectedAt: Long = 0L
    /**
     * Totals from the previous tick: the stats loop uses them to compute speed, and the query
     * functions return them when a fresh reading is unavailable.
     */
    private var lastUp: Long = 0L
    private var lastDown: Long = 0L
    private var serverName: String = ""
    /** Счётчик подряд идущих неудачных опросов трафика. Начиная с
     *  DEGRADED_THRESHOLD неудач статистика помечается как degraded. */
    private var consecutiveStatsFailures: Int = 0

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Set before any branch so that onRevoke and onDestroy can tell whether this instance is
        // the one handling requests.
        active = this
        if (intent?.action == ACTION_DISCONNECT) {
            stopTunnel(startId)
            return START_NOT_STICKY
        }
        val json = intent?.getStringExtra(EXTRA_SERVER)
        if (json == null) {
            stopTunnel(startId, "Сервер не выбран")
            return START_NOT_STICKY
        }
        // ignoreUnknownKeys tolerates extra JSON fields; any other decode error reports a message
        // and ends the service, and the `return` inside getOrElse leaves onStartCommand itself.
        val server = runCatching {
            Json { ignoreUnknownKeys = true }
                .decodeFromString(Server.serializer(), json)
        }.getOrElse {
            stopTunnel(startId, "Некорректная конфигурация сервера")
            return START_NOT_STICKY
        }
        // startTunnel only queues the work, so START_STICKY is returned before the tunnel is
        // actually up.
        startTunnel(server, startId)
        return START_STICKY
    }

    /**
     * Запасной соц-узел для [XrayTunnel.start]: null, если основной узел сам
     * соц; иначе соц-узел VLESS (не демо) с наименьшей замеренной латентностью.
     */
    private fun pickFallbackServer(основной: Server):
            Server? {
        if (основной.соц) return null   // основной сам соц-узел — запасной не нужен
        // Example: candidates with latencies 120, null and 80 give 80; the null is treated as
        // Int.MAX_VALUE, and if there are no candidates the result is null.
        return SettingsStore(this).serverListBlocking()
            .filter {
                it.соц && it.protocol == ServerProtocol.VLESS && !it.isDemo
            }
            // Минимум латентности; узлы без замера (null) идут последними.
            .minByOrNull { it.latencyMs ?: Int.MAX_VALUE }
    }

    private fun startTunnel(server: Server, startId: Int) {
        // Status and the foreground notification are set synchronously, before the asynchronous
        // work starts.
        VpnConnectionState.clearError()
        VpnConnectionState.setStatus(VpnStatus.CONNECTING)
        startForeground(VpnNotification.NOTIFICATION_ID, VpnNotification.build(this, true, server.name, null))

        lifecycle.submit { isCurrent ->
            cleanup()
            var ready = false
            var cancelled: CancellationException? = null
            var failure: Throwable? = null
            // A superseded request throws CancellationException, so it ends along the same path as
            // real cancellation; the same check is passed into XrayTunnel.start.
            val requireCurrent = {
                if (!isCurrent()) throw CancellationException("VPN request superseded")
            }
            try {
                requireCurrent()
                // These probe instances are used only to read the availability flags that
                // VpnEngineChoice needs.
                val tunnel = XrayTunnel(this, filesDir.absolutePath, emptySet())
                val socks = LibboxPlatform(this)
                val box = LibboxBridge(
                    socks,
                    filesDir.absolutePath,
                    filesDir.absolutePath,
                    cacheDir.absolutePath,
                )
                // A null choice means no engine fits; error() then throws, and its message reaches
                // the user through finishService.
                val engine = VpnEngineChoice.forServer(
                    server,
                    VpnEngineKind.from(SettingsStore(this).engineBlocking()),
                    box.isAvailable,
                    tunnel.доступен,
                ) ?: error(VpnEngineChoice.почемуНельзя(server))

                requireCurrent()
                val failureReason = when (engine) {
                    VpnEngineKind.XRAY -> {
                        // A separate instance that receives bypassPackages, so that split
                        // tunnelling takes effect.
                        val xrayTunnel = XrayTunnel(this, filesDir.absolutePath, bypassPackages())
                        // Stored before start, so cleanup can stop it even if start throws or the
                        // request is superseded.
                        xray = xrayTunnel
                        xrayTunnel.start(server, pickFallbackServer(server), requireCurrent)
                    }
                    else -> {
                        val config = SingboxConfigBuilder.build(server)
                        val singbox = LibboxBridge(
                            LibboxPlatform(this),
                            filesDir.absolutePath,
                            filesDir.absolutePath,
                            cacheDir.absolutePath,
                        )
                        bridge = singbox
                        requireCurrent()
                        singbox.start(config)
                    }
                }
                // Both engines return a reason string on failure and null on success.
                if (failureReason != null) error(failureReason)
                withContext(Dispatchers.Main.immediate) {
                    // Checked again on the main thread, so a superseded request never marks itself
                    // CONNECTED.
                    requireCurrent()
                    connectedAt = System.currentTimeMillis()
                    serverName = server.name
                    lastUp = 0L
                    lastDown = 0L
                    // Both jobs receive the same isCurrent, so their state writes stop once a
                    // newer request takes over.
                    startStatsLoop(isCurrent)
                    startWhitelistWatch(server, isCurrent)
                    VpnConnectionState.setStatus(VpnStatus.CONNECTED)
                    ready = true
                    Log.i(TAG, "Tunnel up ($engine): ${server.name}")
                }
            } catch (cancellation: CancellationException) {
                cancelled = cancellation
            } catch (startupFailure: Throwable) {
                Log.e(TAG, "startTunnel failed", startupFailure)
                failure = startupFailure
            }
            // Tears down on failure, and also when the request became stale after it succeeded;
            // NonCancellable lets the teardown finish even while this coroutine is being
            // cancelled.
            if (!ready || !isCurrent()) withContext(NonCancellable) { cleanup() }
            // Cancellation is rethrown only after cleanup; a failure ends the service only if this
            // request is still current, because otherwise a newer request owns the status.
            cancelled?.let { throw it }
            failure?.let { error ->
                withContext(Dispatchers.Main.immediate) {
                    if (isCurrent()) {
                        finishService(
                            startId,
                            error.message ?: "Не удалось подключиться",
                        )
                    }
                }
            }
        }
    }

    // ── LibboxPlatform.TunHost ─────────────────────────────────────────────
    override fun newBuilder(): Builder = Builder()
    /**
     * VpnService.protect keeps the engine's own sockets outside the tunnel, so they do not loop
     * back into it.
     */
    override fun protectSocket(fd: Int): Boolean = protect(fd)
    override fun onTunEstablished(pfd: ParcelFileDescriptor) { tunInterface = pfd }
    /**
     * Пакеты приложений в обход туннеля; пусто, если раздельное
     * туннелирование выключено.
     */
    override fun bypassPackages(): Set<String> {
        val settings = SettingsStore(this)
        return if (settings.splitEnabledBlocking()) settings.bypassPackagesBlocking() else emptySet()
    }
    override val serviceContext: Context get() = this

    /**
     * Запускается, только если для узла есть узел обхода белых списков.
     * Раз в час зовёт [БелыеСписки.похоже]; как только тот вернёт false
     * (обычный интернет вернулся), сообщает об этом через
     * [VpnConnectionState.сообщитьЧтоСетьВернулась] и завершается.
     */
    internal fun startWhitelistWatch(server: Server, isCurrent: () -> Boolean) {
        // Only one watch exists at a time; any earlier watch is cancelled even when no new one is
        // started.
        whitelistWatchJob?.cancel()
        if (БелыеСписки.узелОбхода(listOf(server)) == null) return
        whitelistWatchJob = scope.launch {
            while (isActive) {
                // The delay comes before the check, so the first check runs one hour after
                // connecting.
                delay(ONE_HOUR_MS)
                // Sockets are protected, so the check goes over the real network and not through
                // the tunnel.
                if (!БелыеСписки.похоже { protect(it) }) break
            }
            // Reached after the break; if the job is cancelled, delay throws instead and nothing
            // is reported.
            if (isActive) withContext(Dispatchers.Main.immediate) {
                if (isCurrent()) {
                    Log.i(TAG, "обычный интернет вернулся — пора обратно на быстрый узел")
                    VpnConnectionState.сообщитьЧтоСетьВернулась()
                }
            }
        }
    }

    /**
     * Каждую секунду опрашиваем clash control API (или системные счётчики
     * TrafficStats для движка XrayTunnel) и обновляем VpnConnectionState +
     * VpnNotification.
     *
     *  • любой сбой итерации не завершает цикл — только логируем.
     *  • запись в VpnConnectionState идёт на Dispatchers.Main.
     *  • CancellationException пробрасывается, чтобы statsJob?.cancel()
     *    останавливал цикл.
     */
    internal fun startStatsLoop(isCurrent: () -> Boolean) {
        // Restarting resets the failure streak, so degraded state does not carry over to a new
        // connection.
        statsJob?.cancel()
        consecutiveStatsFailures = 0
        statsJob = scope.launch {
            while (isActive) {
                try {
                    val q = queryTraffic()
                    if (q.ok) consecutiveStatsFailures = 0
                    else consecutiveStatsFailures += 1
                    // Example: failures 1 to 4 are not degraded, and the 5th and later ones are;
                    // the warning is logged only when the count equals 5, so once per streak.
                    val degraded = consecutiveStatsFailures >= DEGRADED_THRESHOLD
                    if (consecutiveStatsFailures == DEGRADED_THRESHOLD) {
                        Log.w(TAG, "clash control API не отвечает $DEGRADED_THRESHOLD с подряд — туннель, похоже, мёртв")
                    }
                    // Ticks are about one second apart, so the delta approximates bytes per
                    // second; for example, 10_000 then 15_000 gives 5000.0. A total that drops
                    // yields 0 instead of a negative speed.
                    val deltaUp = (q.up - lastUp).coerceAtLeast(0L).toDouble()
                    val deltaDown = (q.down - lastDown).coerceAtLeast(0L).toDouble()
                    val s = TunnelStats(
                        uploadBytes = q.up,
                        downloadBytes = q.down,
                        uploadSpeedBps = deltaUp,
                        downloadSpeedBps = deltaDown,
                        connectedAtMillis = connectedAt,
                        serverName = serverName,
                        isConnected = true,
                        isDegraded = degraded,
                    )
                    lastUp = q.up
                    lastDown = q.down
                    // VpnConnectionState and the notification are updated only on the main thread.
                    withContext(Dispatchers.Main.immediate) {
                        if (isCurrent()) {
                            VpnConnectionState.setStats(s)
                            // Сбой обновления нотификации не прерывает цикл.
                            runCatching {
                                VpnNotification.update(this@OrthVpnService, serverName, s)
                            }.onFailure { Log.w(TAG, "notification update failed (продолжаем цикл)", it) }
                        }
                    }
                } catch (ce: CancellationException) {
                    // Rethrown so that cancelling statsJob actually ends the loop instead of being
                    // logged as a failed iteration.
                    throw ce
                } catch (t: Throwable) {
                    Log.e(TAG, "stats loop iteration failed (продолжаем цикл)", t)
                }
                // Outside the try, so cancellation during the wait propagates directly and also
                // sets the one-second tick used for speed.
                delay(1_000)
            }
        }
    }

    /** Результат одного опроса трафика. `ok=false` — ядро/API недоступно
     *  в этом тике; байты тогда держим на последних знаниях (не зануляем!). */
    private data class ClashQuery(val up: Long, val down: Long, val ok: Boolean)

    private fun queryTraffic(): ClashQuery {
        // Для движка Xray берём системные счётчики, иначе — clash control API.
        return if (xray != null) querySystemTraffic() else queryClashTraffic()
    }

    /** Системные счётчики трафика по UID приложения. */
    private fun querySystemTraffic(): ClashQuery = try {
        val uid = android.os.Process.myUid()
        val down = TrafficStats.getUidRxBytes(uid)
        val up = TrafficStats.getUidTxBytes(uid)
        // TrafficStats returns a negative value when per-UID counters are unsupported; the
        // previous totals are then reused so speed reads 0.
        if (down < 0L || up < 0L) ClashQuery(lastUp, lastDown, ok = true) // счётчики недоступны — отдаём последнее
        else ClashQuery(up, down, ok = true)
    } catch (e: Exception) {
        Log.w(TAG, "системные счётчики недоступны: ${e.message}")
        ClashQuery(lastUp, lastDown, ok = true)
    }

    /** clash control endpoint. */
    private fun queryClashTraffic(): ClashQuery = try {
        // Loopback clash endpoint of the sing-box engine, authenticated with the secret taken from
        // SingboxConfigBuilder.
        val url = URL("http://127.0.0.1:9090/connections")
        val conn = url.openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer ${SingboxConfigBuilder.clashSecret}")
        // The short timeouts keep one poll well within the tick, even when the core is not
        // answering.
        conn.connectTimeout = 800
        conn.readTimeout = 800
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        conn.disconnect()
        val obj = JSONObject(body)
        // optLong returns 0 when a field is absent.
        ClashQuery(obj.optLong("uploadTotal", 0L), obj.optLong("downloadTotal", 0L), ok = true)
    } catch (e: Exception) {
        Log.w(TAG, "queryClashTraffic failed: ${e.javaClass.simpleName}: ${e.message}")
        // ok=false adds to the failure streak, while the totals stay at their last values so speed
        // shows 0.
        ClashQuery(lastUp, lastDown, ok = false)
    }

    /** Останавливает корутины статистики и дозора, ядро и закрывает tun-fd. */
    private suspend fun cleanup() {
        // Both jobs are cancelled before either is joined, so they wind down together; joining
        // guarantees neither writes state after cleanup.
        statsJob?.cancel()
        whitelistWatchJob?.cancel()
        statsJob?.join()
        statsJob = null
        whitelistWatchJob?.join()
        whitelistWatchJob = null
        // Сначала ядро, потом fd.
        bridge?.stop()
        bridge = null
        xray?.stop()
        xray = null
        // A failing close must not stop the rest of the teardown.
        runCatching { tunInterface?.close() }
        tunInterface = null
        // Publishes a disconnected snapshot so the UI drops the traffic figures.
        VpnConnectionState.setStats(TunnelStats(isConnected = false))
    }

    private fun stopTunnel(startId: Int?, error: String? = null) {
        // An error skips DISCONNECTING and is recorded at once.
        if (error == null) VpnConnectionState.setStatus(VpnStatus.DISCONNECTING)
        else VpnConnectionState.setError(error)
        lifecycle.submit { isCurrent ->
            cleanup()
            withContext(Dispatchers.Main.immediate) {
                // A stale stop request only cleans up; it does not end a service that a newer
                // request owns.
                if (isCurrent()) finishService(startId, error)
            }
        }
    }

    /** Выставляет итоговый статус, снимает foreground-нотификацию и
     *  останавливает сам сервис. */
    private fun finishService(startId: Int?, error: String?) {
        if (error == null) VpnConnectionState.setStatus(VpnStatus.DISCONNECTED)
        else VpnConnectionState.setError(error)
        // STOP_FOREGROUND_REMOVE also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        // stopSelf(startId) stops the service only if no later start command has arrived since.
        if (startId != null) stopSelf(startId) else stopSelf()
    }

    override fun onRevoke() {
        // Разрешение на VPN отозвано извне — останавливаем туннель.
        scope.launch(Dispatchers.Main.immediate) {
            // Runs on the main thread, and only for the current instance, so a revoke that reaches
            // a stale instance does nothing.
            if (active === this@OrthVpnService) stopTunnel(null)
        }
    }

    override fun onDestroy() {
        // Cleared only when this instance is current, so a newer instance's reference survives.
        if (active === this) active = null
        lifecycle.submit { isCurrent ->
            cleanup()
            withContext(Dispatchers.Main.immediate) {
                // DISCONNECTED is written only when no newer instance is active and an ERROR
                // status is not being shown.
                if (active == null && VpnConnectionState.status.value != VpnStatus.ERROR) {
                    VpnConnectionState.setStatus(VpnStatus.DISCONNECTED)
                }
            }
        }.invokeOnCompletion { scope.cancel() }
        super.onDestroy()
    }

    companion object {
        const val ACTION_DISCONNECT = "site.fendetro.DISCONNECT"
        const val EXTRA_SERVER = "server_json"
        /** Текущий экземпляр сервиса. */
        @Volatile var active: OrthVpnService? = null
        /** Сколько подряд неудачных опросов трафика → degraded. */
        private const val DEGRADED_THRESHOLD = 5

        /** Общий на процесс замок для [TunnelLifecycle]. */
        private val nativeLock = Mutex()
        const val TAG = "OrthVpnService"
        /** Период перепроверки «вернулся ли обычный интернет». */
        private const val ONE_HOUR_MS = 60L * 60 * 1000
    }
}
