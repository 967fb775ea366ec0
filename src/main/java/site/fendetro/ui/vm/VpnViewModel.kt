/*
 * Backs the VPN screen by merging connection status, traffic stats, errors and stored settings
 * into one VpnUiState flow, and by turning user actions into start and stop intents for
 * OrthVpnService. connect takes either the manually selected server or the result of pickBest,
 * which runs ПробаУзлов on nodes while no tunnel is active and otherwise uses TCP pings, trying
 * non-белыйРезерв nodes before белыйРезерв ones. Once status is CONNECTED, a monitor job checks
 * traffic through the tunnel, and on a confirmed failure it starts recoverAfterTrafficLoss, which
 * stops the service and reconnects elsewhere. recoveryInProgress, failedServerIds and the connect
 * and measuring jobs are shared by these paths, and disconnect and connect cancel pending recovery
 * before doing anything else.
 */
package site.fendetro.ui.vm

import android.app.Application
import android.content.Intent
import android.net.VpnService
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import site.fendetro.data.SecureStore
import site.fendetro.data.SettingsStore
import site.fendetro.data.model.Server
import site.fendetro.data.model.ServerProtocol
import site.fendetro.data.model.VlessTransport
import site.fendetro.vpn.EngineAvailability
import site.fendetro.vpn.OrthVpnService
import site.fendetro.vpn.TcpLatencyProbe
import site.fendetro.vpn.TrafficProbeContract
import site.fendetro.vpn.VpnConnectionState
import site.fendetro.vpn.VpnStatus
import site.fendetro.vpn.БелыеСписки
import site.fendetro.vpn.ПробаУзлов

/**
 * All state lives in _ui and is written from several coroutines on viewModelScope, each copying
 * the current value, so every field not named in a copy keeps its previous value.
 */
class VpnViewModel(app: Application) : AndroidViewModel(app) {

    internal val settings = SettingsStore(app)
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Kept internal and mutable. The UI reads only ui, the read-only view of the same flow.
     */
    internal val _ui = MutableStateFlow(VpnUiState())
    val ui: StateFlow<VpnUiState> = _ui
    private val recoveryJobs = AutoRecoveryJobs(viewModelScope)
    /**
     * Set just before recovery is launched, so the status collector does not cancel the recovery
     * job when the tunnel drops to DISCONNECTED partway through it. It is cleared on CONNECTED, in
     * cancelPendingRecovery, and in recovery's finally block.
     */
    private var recoveryInProgress = false

    /**
     * The Job of the coroutine running connect, so that disconnect or an emptied server list can
     * cancel it while it waits for servers or probes nodes.
     */
    private var pendingConnectJob: Job? = null
    /**
     * connect cancels and joins this job before probing, so a latency measurement never overlaps
     * server selection.
     */
    private var measuringJob: Job? = null
    /**
     * Ids that pickBest skips during recovery and switchServer. It is emptied at the start of
     * connect and when сетьВернулась fires.
     */
    private val failedServerIds = mutableSetOf<String>()

    /**
     * True only for a non-null name that starts with either prefix. A null name gives false.
     */
    private fun заглушенная(name: String?): Boolean =
        name?.startsWith("⏳") == true || name?.startsWith("Подписка кончилась") == true

    // Hysteria2 недоступен, если собран движок libXray.
    private fun supports(server: Server): Boolean {
        if (EngineAvailability.hasClass("libXray.LibXray") &&
            server.protocol == ServerProtocol.HYSTERIA2
        ) return false
        return true
    }

    private var страницуПоказали = false

    /**
     * Runs at most once per connected session. It requires status CONNECTED and a заглушенная name
     * on the selected server or any listed one, and it publishes a URL built from subId in
     * открытьВБраузере for the UI to open.
     */
    private fun открытьСтраницуПродления() {
        if (страницуПоказали) return
        if (_ui.value.status != VpnStatus.CONNECTED) return
        val заглушка = заглушенная(_ui.value.selectedServer?.name) ||
                _ui.value.servers.any { заглушенная(it.name) }
        if (!заглушка) return
        // The flag is set before subId is read, so a missing subId also blocks further attempts
        // until status leaves CONNECTED and the collector resets it.
        страницуПоказали = true
        val subId = SecureStore(getApplication()).subId ?: return
        _ui.value = _ui.value.copy(открытьВБраузере = "https://renewal.example/renew/$subId")
    }

    /**
     * Clears открытьВБраузере so the page is not opened a second time.
     */
    fun страницаОткрыта() {
        _ui.value = _ui.value.copy(открытьВБраузере = null)
    }

    /**
     * Five collectors are started here, and each runs on viewModelScope until the view model is
     * cleared.
     */
    init {
        VpnConnectionState.status.onEach { s ->
            _ui.value = _ui.value.copy(status = s)
            // On CONNECTED, recovery has finished, so the flag is cleared and a fresh health
            // monitor starts. Any other status stops the monitor. Recovery is cancelled only when
            // it is not in progress, because recovery itself disconnects the tunnel and must
            // survive that drop.
            if (s == VpnStatus.CONNECTED) {
                recoveryInProgress = false
                scheduleHealthCheck()
                открытьСтраницуПродления()
            } else {
                recoveryJobs.cancelMonitor()
                if (!recoveryInProgress) recoveryJobs.cancelRecovery()
                // Reset so that the next CONNECTED may publish the URL again.
                страницуПоказали = false
            }
        }.launchIn(viewModelScope)

        VpnConnectionState.stats.onEach { s ->
            _ui.value = _ui.value.copy(stats = s)
        }.launchIn(viewModelScope)

        // When the network returns, failures are forgotten. If a better server than the current
        // one is found, the tunnel reconnects to it. A server picked by hand stays, unless the
        // whitelist recovery has moved the tunnel off it.
        VpnConnectionState.сетьВернулась.onEach {
            // Read before it is cleared, because the decision below depends on whether recovery
            // had moved the tunnel.
            val увели = _ui.value.белыеСписки
            _ui.update { it.copy(белыеСписки = false) }
            failedServerIds.clear()
            // For example, with manual mode on and белыеСписки false, the handler returns here and
            // the hand-picked server is kept.
            if (!_ui.value.isAutoMode && !увели) return@onEach
            val best = pickBest() ?: return@onEach
            if (best.id == _ui.value.selectedServer?.id) return@onEach
            Log.i(TAG, "белые списки сняты — возвращаемся на «${best.name}»")
            // connectDirect is used instead of connect, because connect would return early while
            // the status is still active or transitioning after disconnect.
            disconnect()
            delay(RECONNECT_GAP_MS)
            settings.setSelectedServer(best)
            connectDirect(best)
        }.launchIn(viewModelScope)

        VpnConnectionState.error.onEach { e ->
            _ui.value = _ui.value.copy(error = e)
        }.launchIn(viewModelScope)

        // Re-runs whenever any of the three settings flows emits, and rebuilds the server list and
        // the selection from scratch each time.
        combine(
            settings.selectedServer,
            settings.serverList,
            settings.autoServerMode,
        ) { best, list, isAuto -> Triple(best, list, isAuto) }.onEach { (best, list, isAuto) ->
            val currentServers = _ui.value.servers
            // A list that went from non-empty to empty cancels a pending connect and stops any
            // active or transitioning tunnel.
            if (list.isEmpty() && currentServers.isNotEmpty()) {
                pendingConnectJob?.cancel()
                if (_ui.value.status.isActive || _ui.value.status.isTransitioning) disconnect()
            }
            // Keeps the latency already shown for each id, falls back to the stored value, and
            // drops servers that supports rejects.
            val enriched = list
                .map { s -> s.copy(latencyMs = currentServers.find { it.id == s.id }?.latencyMs ?: s.latencyMs) }
                .filter { supports(it) }
            val savedExists = best != null && enriched.any { it.id == best.id }
            val savedResolved = if (best == null || savedExists) best else null
            // The saved server is gone or unsupported, so settings are switched to auto mode in a
            // separate coroutine. For this emission selectedServer is null, which makes isAutoMode
            // true.
            if (best != null && savedResolved == null) {
                viewModelScope.launch { settings.selectAutoServer() }
            }
            val selectedServer = savedResolved?.let { safeBest ->
                enriched.find { it.id == safeBest.id } ?: safeBest
            }
            // Latency, verified and failed entries for ids no longer listed are pruned, so stale
            // ids do not linger in the UI state.
            val validIds = enriched.map { it.id }.toSet()
            _ui.value = _ui.value.copy(
                servers = enriched,
                selectedServer = selectedServer,
                isAutoMode = isAuto || selectedServer == null,
                tcpLatencies = _ui.value.tcpLatencies.filterKeys { id -> id in validIds },
                verifiedServerIds = _ui.value.verifiedServerIds.intersect(validIds),
                failedProbeServerIds = _ui.value.failedProbeServerIds.intersect(validIds),
            )
            // Checked again because the refreshed list may now contain a заглушенная name.
            открытьСтраницуПродления()
        }.launchIn(viewModelScope)
    }

    fun setServers(servers: List<Server>) { _ui.value = _ui.value.copy(servers = servers) }

    /**
     * Does nothing if this server is already the manual choice. Otherwise it stops an active
     * tunnel and stores the selection, but it does not reconnect.
     */
    fun selectServer(server: Server) {
        if (!_ui.value.isAutoMode && _ui.value.selectedServer?.id == server.id) return
        if (_ui.value.status.isActive) disconnect()
        viewModelScope.launch { settings.selectManualServer(server) }
    }

    /**
     * Mirrors selectServer: it stops an active tunnel and stores auto mode without reconnecting.
     */
    fun selectAutoMode() {
        if (_ui.value.isAutoMode) return
        if (_ui.value.status.isActive) disconnect()
        viewModelScope.launch { settings.selectAutoServer() }
    }

    /**
     * VpnService.prepare returns null when VPN consent was already given. Otherwise it returns an
     * Intent the UI must launch to ask for consent.
     */
    fun prepareIntent(): Intent? = VpnService.prepare(getApplication())

    /**
     * Taps during DISCONNECTING or any other state are ignored.
     */
    fun toggle() {
        when (_ui.value.status) {
            VpnStatus.CONNECTED, VpnStatus.CONNECTING -> disconnect()
            VpnStatus.DISCONNECTED, VpnStatus.ERROR -> viewModelScope.launch { connect() }
            else -> Unit
        }
    }

    /**
     * Must be called from a coroutine that has a Job, as toggle does. It returns at once while a
     * session is active or transitioning, and it reports failures through VpnConnectionState
     * rather than by throwing.
     */
    suspend fun connect() {
        cancelPendingRecovery()
        if (VpnConnectionState.status.value.isActive || VpnConnectionState.status.value.isTransitioning)
            return

        // Stored so that disconnect can cancel this call while it is still selecting a server.
        val job = currentCoroutineContext()[Job]
        pendingConnectJob = job
        VpnConnectionState.clearError()
        VpnConnectionState.setStatus(VpnStatus.CONNECTING)
        try {
            // Joining waits until the measurement has finished and its finally block has reset
            // isMeasuring.
            measuringJob?.cancelAndJoin()
            failedServerIds.clear()

            if (_ui.value.servers.isEmpty()) {
                // Waits up to 10 s for settings to deliver a non-empty list. On timeout the list
                // stays empty and the error below says the servers could not be loaded.
                val loaded = withTimeoutOrNull(10_000L) { settings.serverList.first { it.isNotEmpty() } }
                if (loaded != null) {
                    _ui.update { it.copy(servers = loaded.filter { s -> supports(s) }) }
                }
            }
            val state = _ui.value

            // In manual mode the selected server is used as-is, without probing.
            val best: Server? = if (!state.isAutoMode) state.selectedServer else pickBest()

            if (best == null) {
                val message = if (state.servers.isEmpty())
                    "Не удалось загрузить серверы. Проверьте интернет и обновите подписку."
                else
                    "Серверы не ответили на проверку. Попробуйте другую сеть или выберите сервер вручную."
                VpnConnectionState.setError(message)
                return
            }
            if (best.isDemo) {
                VpnConnectionState.setError("Демо-режим: реальное подключение недоступно. Импортируйте подписку из бота.")
                return
            }
            // Only auto mode stores its choice, because a manual selection is already saved.
            if (state.isAutoMode) settings.setSelectedServer(best)
            // A disconnect that arrives while the choice is being saved aborts the call here
            // instead of starting the service.
            currentCoroutineContext().ensureActive()
            connectDirect(best)
        } catch (e: CancellationException) {
            if (VpnConnectionState.status.value == VpnStatus.CONNECTING)
                VpnConnectionState.setStatus(VpnStatus.DISCONNECTED)
            throw e
        } catch (e: Throwable) {
            Log.e(TAG, "connect failed", e)
            VpnConnectionState.setError(e.message ?: "Не удалось начать подключение")
        } finally {
            // Compared by identity, so a newer connect that replaced the field is not cleared by
            // an older one finishing.
            if (pendingConnectJob === job) pendingConnectJob = null
        }
    }

    /**
     * Sends the whole server as JSON in the server_json extra and starts the service in the
     * foreground. No status check is made here.
     */
    private fun connectDirect(server: Server) {
        val intent = Intent(getApplication(), OrthVpnService::class.java).apply {
            putExtra("server_json", json.encodeToString(server))
        }
        getApplication<Application>().startForegroundService(intent)
    }

    // Периодическая проверка прохождения трафика; при сбое запускается восстановление.
    private fun scheduleHealthCheck() {
        // Timeline: wait 4 s, check, and on failure wait 3 s and check again, and only then treat
        // the tunnel as broken. For example, two timed-out checks start recovery after about 4 + 8
        // + 3 + 8 = 23 s. Status is re-read after every suspension, so a disconnect during a check
        // ends the monitor quietly.
        recoveryJobs.launchMonitor {
            delay(HEALTH_CHECK_DELAY_MS)
            while (true) {
                if (_ui.value.status != VpnStatus.CONNECTED) return@launchMonitor
                val healthy = withContext(Dispatchers.IO) { checkTunnelHealth() }
                // Повторная проверка, прежде чем считать туннель нерабочим.
                val confirmed = if (healthy) true else {
                    delay(HEALTH_CHECK_RETRY_MS)
                    if (_ui.value.status != VpnStatus.CONNECTED) return@launchMonitor
                    withContext(Dispatchers.IO) { checkTunnelHealth() }
                }
                if (_ui.value.status != VpnStatus.CONNECTED) return@launchMonitor
                if (!confirmed) {
                    val selectedServer = _ui.value.selectedServer
                    // With no selected server, recovery still runs, with bad set to null.
                    if (selectedServer != null) failedServerIds.add(selectedServer.id)
                    // Set before the launch, so the status drop caused by recovery does not cancel
                    // it.
                    recoveryInProgress = true
                    recoveryJobs.launchRecovery { recoverAfterTrafficLoss(selectedServer) }
                    return@launchMonitor
                }
                delay(HEALTH_CHECK_PERIOD_MS)
            }
        }
    }

    /**
     * похоже can be injected, and its default calls БелыеСписки.похоже. The tunnel is stopped
     * first, so the pickBest call below can run ПробаУзлов, which is skipped while a tunnel is
     * active.
     */
    internal suspend fun recoverAfterTrafficLoss(bad: Server?, похоже: suspend () -> Boolean = { БелыеСписки.похоже() }) {
        try {
            disconnectForRecovery()
            // If the service has not reached DISCONNECTED or ERROR within about 5 s, recovery
            // gives up without reconnecting.
            if (!awaitDisconnected()) return
            delay(RECONNECT_GAP_MS)
            val wl = БелыеСписки.узелОбхода(_ui.value.servers)
            // белыеСписки is raised only when узелОбхода returns a node other than the
            // failed one, обходБелыхСписков is on and похоже() holds.
            if (wl != null && wl.id != bad?.id && settings.обходБелыхСписков.first() &&
                похоже()) {
                _ui.update { it.copy(белыеСписки = true) }
            }
            // The failed server is excluded and traffic validation is required, so a null result
            // leaves the device disconnected.
            val next = pickBest(failedServerIds, requireTrafficValidation = true) ?: return
            // Never reconnects to the server that was just reported as failed.
            if (next.id == bad?.id) return
            settings.setSelectedServer(next)
            connectDirect(next)
        } finally {
            // While the new connection is CONNECTING, recoveryInProgress stays set so the
            // collector does not cancel this job. CONNECTED clears it later.
            if (_ui.value.status !in setOf(VpnStatus.CONNECTED, VpnStatus.CONNECTING)) {
                recoveryInProgress = false
            }
        }
    }

    /**
     * Polls up to 50 times, every 100 ms.
     */
    private suspend fun awaitDisconnected(): Boolean {
        repeat(DISCONNECT_WAIT_ATTEMPTS) {
            when (_ui.value.status) {
                VpnStatus.DISCONNECTED, VpnStatus.ERROR -> return true
                VpnStatus.CONNECTED, VpnStatus.CONNECTING, VpnStatus.DISCONNECTING ->
                    delay(DISCONNECT_POLL_MS)
            }
        }
        return false
    }

    private fun cancelPendingRecovery() {
        recoveryInProgress = false
        recoveryJobs.cancelRecovery()
    }

    /**
     * Sends the same stop action as disconnect, but it leaves recoveryJobs and pendingConnectJob
     * alone, because it runs inside the recovery job itself.
     */
    private fun disconnectForRecovery() {
        val intent = Intent(getApplication(), OrthVpnService::class.java)
            .apply { action = "site.fendetro.DISCONNECT" }
        getApplication<Application>().startService(intent)
    }

    /** Проверка прохождения трафика через туннель с общим тайм-аутом. */
    internal suspend fun checkTunnelHealth(): Boolean {
        // The whole probe is limited to 8 s, and a timeout counts as unhealthy. The selected
        // server's толькоРоссийскиеСервисы flag, or false when nothing is selected, is passed to
        // anyTargetAccepts.
        return try {
            withTimeout(HEALTH_CHECK_TOTAL_TIMEOUT_MS) {
                val selectedServer = _ui.value.selectedServer
                TrafficProbeContract.anyTargetAccepts(selectedServer?.толькоРоссийскиеСервисы ?: false) { target ->
                    TrafficProbeContract.probe(target)
                }
            }
        } catch (_: TimeoutCancellationException) {
            // If the caller itself was cancelled, this throws instead of reporting the tunnel as
            // unhealthy.
            currentCoroutineContext().ensureActive()
            false
        }
    }

    /**
     * Recovery is cancelled first, so it cannot reconnect after this stop, and a pending connect
     * is cancelled before the service is asked to stop.
     */
    fun disconnect() {
        cancelPendingRecovery()
        pendingConnectJob?.cancel()
        val intent = Intent(getApplication(), OrthVpnService::class.java).apply {
            action = "site.fendetro.DISCONNECT"
        }
        getApplication<Application>().startService(intent)
    }

    /**
     * Works only while CONNECTED. With the tunnel still up, pickBest skips ПробаУзлов and chooses
     * by TCP ping.
     */
    fun switchServer() {
        if (_ui.value.status != VpnStatus.CONNECTED) return
        cancelPendingRecovery()
        viewModelScope.launch {
            val current = _ui.value.selectedServer
            if (current != null) failedServerIds.add(current.id)
            // Example: current A, earlier failures {B}, servers A, B, C. The exclusion set {A, B}
            // yields C. If nothing is left, the set is reset to just {A} and the pick is retried.
            var fresh = pickBest(failedServerIds)
            if (fresh == null || fresh.id == current?.id) {
                failedServerIds.clear()
                current?.let { failedServerIds.add(it.id) }
                fresh = pickBest(failedServerIds)
            }
            if (fresh == null) {
                VpnConnectionState.setError("Других серверов нет — обновите подписку")
                return@launch
            }
            // The replacement is chosen before disconnecting, so the tunnel stays up while the
            // servers are pinged.
            disconnect()
            delay(RECONNECT_GAP_MS)
            settings.setSelectedServer(fresh)
            connectDirect(fresh)
        }
    }

    // Замер TCP-задержек до серверов (кроме Hysteria2) сокетами в обход туннеля.
    fun measureLatencies() {
        // Only one measurement runs at a time, and none starts during a connect or disconnect
        // transition.
        if (measuringJob?.isActive == true) return
        if (VpnConnectionState.status.value.isTransitioning) return
        measuringJob = viewModelScope.launch {
            _ui.value = _ui.value.copy(isMeasuring = true)
            try {
                val servers = _ui.value.servers
                    .filter { it.protocol != ServerProtocol.HYSTERIA2 }
                // Results are keyed by host and port, so servers that share an address also share
                // a result.
                val targets = servers.map { it.host to it.port }
                val results = TcpLatencyProbe.measure(
                    targets,
                    // protect() ДО connect() — без него сокет уходит в тун
                    { socket ->
                        val active = OrthVpnService.active
                        // When a service instance exists, its protect result decides whether the
                        // socket is allowed. Otherwise the socket is allowed only if no tunnel is
                        // active.
                        if (active != null) active.protect(socket) else !VpnConnectionState.status.value.isActive
                    },
                )
                // Если за время замера сервер исчез или сменил host/port —
                // его результат не применяется.
                _ui.update { current ->
                    current.copy(
                        tcpLatencies = servers
                            .filter { s ->
                                current.servers.any { it.id == s.id && it.host == s.host && it.port == s.port }
                            }
                            .associate { it.id to results[it.host to it.port] },
                    )
                }
            } finally {
                // Runs on cancellation too, which connect relies on when it cancels and joins this
                // job.
                _ui.value = _ui.value.copy(isMeasuring = false)
            }
        }
    }

    /**
     * Candidates leave out excluded ids and нейросети servers and are split into baseline and
     * белыйРезерв fallback. ПробаУзлов runs only without an active tunnel.
     * requireTrafficValidation forbids falling back to plain TCP pings and returns null instead.
     */
    private suspend fun pickBest(
        exclude: Set<String> = emptySet(),
        requireTrafficValidation: Boolean = false,
    ): Server? {
        // Pings run in parallel on the IO dispatcher. Each waits at most 5 s, and an unreachable
        // server gets a null latency.
        suspend fun pingAll(pool: List<Server>): List<Server> = withContext(Dispatchers.IO) {
            pool.map { s -> async { s.copy(latencyMs = ping(s)) } }.awaitAll()
        }

        val candidates = _ui.value.servers
            .filter { it.id !in exclude && !it.нейросети }
        val baseline = candidates.filterNot { it.белыйРезерв }
        val fallback = candidates.filter { it.белыйРезерв }
        if (baseline.isEmpty() && fallback.isEmpty()) return null

        // Восстановление без обычных узлов: только проба резерва, без пинга.
        if (requireTrafficValidation && baseline.isEmpty()) {
            // A probe cannot run through an active tunnel, so no pick is made.
            if (VpnConnectionState.status.value.isActive) return null
            val probed = withContext(Dispatchers.IO) {
                ПробаУзлов.замерить(getApplication<Application>().filesDir.absolutePath, fallback)
            }
            if (probed.isEmpty()) return null
            return AutoServerSelector.chooseBest(
                emptyList(),
                fallback.mapNotNull { if (probed.containsKey(it.id)) it.copy(latencyMs = probed[it.id]) else null },
            ) { transportPenaltyMs(it) }
        }

        // Проба обычных узлов возможна только без активного туннеля.
        if (baseline.isNotEmpty() && !VpnConnectionState.status.value.isActive) {
            val probed = withContext(Dispatchers.IO) {
                ПробаУзлов.замерить(getApplication<Application>().filesDir.absolutePath, baseline)
            }
            if (probed.isNotEmpty()) {
                // Probe results are written back to the state. For example, {A→120, B→null} marks
                // A as verified and B as failed, and ids that were not probed keep their previous
                // marks.
                _ui.update {
                    it.copy(
                        servers = it.servers.map { s ->
                            if (probed.containsKey(s.id)) s.copy(latencyMs = probed[s.id]) else s
                        },
                        verifiedServerIds = it.verifiedServerIds - probed.keys + probed.filterValues { d -> d != null }.keys,
                        failedProbeServerIds = it.failedProbeServerIds - probed.keys + probed.filterValues { d -> d == null }.keys,
                    )
                }
                // Only the baseline servers that the probe covered are offered to chooseBest.
                val best = AutoServerSelector.chooseBest(
                    baseline.mapNotNull { if (probed.containsKey(it.id)) it.copy(latencyMs = probed[it.id]) else null },
                    emptyList(),
                ) { transportPenaltyMs(it) }
                if (best != null) return best
                // With validation required, a probe that missed some baseline servers yields no
                // pick.
                if (requireTrafficValidation && !probed.keys.containsAll(baseline.map { it.id })) return null
                // Every baseline server was probed and none was chosen, so the fallback servers
                // are probed next.
                if (probed.keys.containsAll(baseline.map { it.id })) {
                    if (fallback.isEmpty()) return null
                    Log.i(TAG, "обычные узлы не прошли глубокую пробу — проверяем резерв")
                    val fallbackProbed = withContext(Dispatchers.IO) {
                        ПробаУзлов.замерить(getApplication<Application>().filesDir.absolutePath, fallback)
                    }
                    if (fallbackProbed.isNotEmpty()) {
                        _ui.update {
                            it.copy(
                                servers = it.servers.map { s ->
                                    if (fallbackProbed.containsKey(s.id)) s.copy(latencyMs = fallbackProbed[s.id]) else s
                                },
                                verifiedServerIds = it.verifiedServerIds - fallbackProbed.keys +
                                        fallbackProbed.filterValues { d -> d != null }.keys,
                                failedProbeServerIds = it.failedProbeServerIds - fallbackProbed.keys +
                                        fallbackProbed.filterValues { d -> d == null }.keys,
                            )
                        }
                        return AutoServerSelector.chooseBest(
                            emptyList(),
                            fallback.mapNotNull {
                                if (fallbackProbed.containsKey(it.id)) it.copy(latencyMs = fallbackProbed[it.id]) else null
                            },
                        ) { transportPenaltyMs(it) }
                    }
                    // When the fallback probe returned nothing, an unvalidated pick falls back to
                    // TCP pings.
                    if (requireTrafficValidation) return null
                    return AutoServerSelector.chooseBest(emptyList(), pingAll(fallback)) { transportPenaltyMs(it) }
                }
            }
        }

        // Без проверки трафика: выбор по TCP-пингу, затем резерв белых списков.
        if (requireTrafficValidation) return null
        // Reached when a tunnel is active, when the probe returned nothing, or when a probe with
        // partial coverage picked nothing.
        val best = AutoServerSelector.chooseBest(pingAll(baseline), emptyList()) { transportPenaltyMs(it) }
        if (best != null) return best
        if (fallback.isEmpty()) return null
        Log.i(TAG, "обычные узлы недоступны — проверяем резерв белых списков")
        return AutoServerSelector.chooseBest(emptyList(), pingAll(fallback)) { transportPenaltyMs(it) }
    }

    /**
     * Returns 150 for VLESS over TCP with the xtls-rprx-vision flow and 0 otherwise, including for
     * servers without vless settings. chooseBest receives it as a lambda for each candidate.
     */
    internal fun transportPenaltyMs(server: Server): Int =
        if (server.vless?.transport == VlessTransport.TCP &&
            server.vless?.flow == "xtls-rprx-vision"
        ) {
            RAW_VISION_PENALTY_MS
        } else {
            0
        }

    /**
     * The time covers socket creation, protect and the connect, which has a 5 s timeout. Any
     * exception gives null, and use closes the socket on both paths.
     */
    internal fun ping(server: Server): Int? = try {
        val t0 = System.currentTimeMillis()
        Socket().use { s ->
            // protect() ДО connect() — иначе пинг уходит в тун.
            OrthVpnService.active?.protect(s)
            s.connect(InetSocketAddress(server.host, server.port), 5000)
        }
        (System.currentTimeMillis() - t0).toInt()
    } catch (e: Exception) {
        null
    }

    /**
     * The error is cleared in both the shared connection state and the local UI copy.
     */
    fun clearError() {
        VpnConnectionState.clearError()
        _ui.value = _ui.value.copy(error = null)
    }

    companion object {
        private const val TAG = "VpnViewModel"
        private const val HEALTH_CHECK_DELAY_MS = 4_000L
        private const val HEALTH_CHECK_TOTAL_TIMEOUT_MS = 8_000L
        private const val HEALTH_CHECK_RETRY_MS = 3_000L
        private const val HEALTH_CHECK_PERIOD_MS = 60_000L
        /**
         * The pause between stopping the tunnel and starting it again.
         */
        private const val RECONNECT_GAP_MS = 500L
        private const val DISCONNECT_POLL_MS = 100L
        /**
         * With a 100 ms poll, this limits awaitDisconnected to about 5 s.
         */
        private const val DISCONNECT_WAIT_ATTEMPTS = 50
        private const val RAW_VISION_PENALTY_MS = 150
    }
}
