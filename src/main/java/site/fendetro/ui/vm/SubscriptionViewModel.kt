/*
 * Keeps the subscription screen state in a StateFlow and persists the saved subscriptions, the
 * selected id and device-registration data in the secure store. New subscriptions arrive through
 * deep links, pasted text or login; each path ends in applySubUrl, which selects the id and starts
 * refresh. refresh runs one coroutine per selected subscription. It fetches servers and then
 * status, then hands off to SubscriptionRefresh for the other subscriptions and the global config.
 * Every writer checks the shared refreshGeneration counter, and cancelRefresh bumps it, so results
 * from a superseded or cancelled refresh are dropped. Network calls get their device token from
 * deviceToken, which enrolls the device when a pending enrollment exists.
 */
package site.fendetro.ui.vm

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import site.fendetro.data.ApiClient
import site.fendetro.data.DemoData
import site.fendetro.data.DeviceEnrollment
import site.fendetro.data.PendingDeviceEnrollment
import site.fendetro.data.SecureStore
import site.fendetro.data.SettingsStore
import site.fendetro.data.model.SubRef
import site.fendetro.data.model.SubscriptionStatus
import site.fendetro.data.model.плюс

private const val TAG = "SubscriptionVM"

/**
 * Marks [id] as the imported subscription. Status, servers, the failure flag
 * and the refresh message carry over only when the id is unchanged.
 */
fun SubscriptionUiState.withImportedSubscription(id: String): SubscriptionUiState {
    // Example: with subId "a", importing "b" clears status, servers, statusFailed and
    // refreshMessage. Importing "a" again keeps them, so the screen does not blank while the
    // refresh runs.
    val staleCurrent = subId != id
    return copy(
        hasSubscription = true,
        subId = id,
        status = status.takeUnless { staleCurrent },
        servers = servers.takeUnless { staleCurrent }.orEmpty(),
        isLoading = false,
        statusFailed = statusFailed && !staleCurrent,
        refreshMessage = refreshMessage.takeUnless { staleCurrent },
    )
}

/**
 * _ui, settings, deviceToken, saveSubs and refreshGeneration are internal because
 * SubscriptionRefresh reads and writes them directly. The UI only sees the read-only ui flow.
 */
class SubscriptionViewModel(app: Application) : AndroidViewModel(app) {

    private companion object {
        /**
         * 60 × 60 × 1000 = 3,600,000 ms. This matches the literal that SubscriptionRefresh uses
         * for the other subscriptions.
         */
        const val СВЕЖЕСТЬ = 60 * 60 * 1000L  // 1 час
    }

    private val secure = SecureStore(app)
    internal val settings = SettingsStore(app)
    /**
     * ignoreUnknownKeys lets stored or received JSON that carries extra fields still decode
     * instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val subsSerializer = ListSerializer(SubRef.serializer())
    /**
     * Maps subscription id to its registered device token. Stored as one JSON string in
     * secure.deviceTokensRaw.
     */
    private val tokensSerializer = MapSerializer(String.serializer(), String.serializer())
    /**
     * Maps subscription id to an enrollment not yet completed. Written by applySubUrl and consumed
     * by deviceToken.
     */
    private val pendingSerializer = MapSerializer(
        String.serializer(),
        PendingDeviceEnrollment.serializer(),
    )
    /**
     * Serializes deviceToken across coroutines, so two refreshes cannot register the same
     * subscription at once. The synchronized(secure) blocks separately guard each
     * read-modify-write of the raw JSON maps.
     */
    private val enrollmentMutex = Mutex()

    internal val _ui = MutableStateFlow(SubscriptionUiState())
    val ui: StateFlow<SubscriptionUiState> = _ui
    /**
     * The main refresh coroutine. While it is active for the same subId, a new refresh call only
     * merges its force flag instead of restarting.
     */
    private var refreshJob: Job? = null
    private var auxiliaryRefreshJob: Job? = null
    private var refreshingSubId: String? = null
    /**
     * Read by the running job when it decides whether the cache may be used. A force request that
     * arrives mid-refresh still applies if the job has not reached that check yet.
     */
    private var forceStatusRefresh = false
    /**
     * Each refresh captures the incremented value. A coroutine whose captured value no longer
     * matches must not write state.
     */
    internal var refreshGeneration = 0

    /**
     * Restores the last selected subscription at startup and immediately starts a non-forced
     * refresh.
     */
    init {
        val savedSubId = secure.subId
        if (savedSubId != null) {
            _ui.value = _ui.value.copy(
                hasSubscription = true,
                subId = savedSubId,
                subs = loadSubs(),
            )
            viewModelScope.launch {
                val cached = settings.getCachedStatus(savedSubId)
                // The cached status is applied only if the same subscription is still selected and
                // nothing, such as the refresh, has already set a status.
                if (cached != null && _ui.value.subId == savedSubId && _ui.value.status == null) {
                    _ui.value = _ui.value.copy(status = cached.first)
                }
            }
            refresh()
        }
    }

    /**
     * The generation is bumped before cancelling. Cancellation only takes effect at a suspension
     * point, so code the old job runs before then fails its generation checks. Its finally block
     * also leaves isLoading alone.
     */
    private fun cancelRefresh() {
        refreshGeneration++
        refreshJob?.cancel()
        auxiliaryRefreshJob?.cancel()
        refreshJob = null
        refreshingSubId = null
    }

    // -------- CRUD подписок --------

    private fun loadSubs(): List<SubRef> {
        // Falls back to a single entry built from subId and subUrl when the stored list is
        // missing, blank, unparseable or empty. With neither present, it returns an empty list.
        val raw = secure.subsRaw
        if (!raw.isNullOrBlank()) {
            val parsed = runCatching { json.decodeFromString(subsSerializer, raw) }.getOrNull()
            if (!parsed.isNullOrEmpty()) return parsed
        }
        val id = secure.subId
        return if (id != null) listOf(SubRef(id, secure.subUrl.orEmpty())) else emptyList()
    }

    /**
     * Writes the store first, then the state, so the persisted list and the UI list stay equal.
     */
    internal fun saveSubs(list: List<SubRef>) {
        secure.subsRaw = json.encodeToString(subsSerializer, list)
        _ui.value = _ui.value.copy(subs = list)
    }

    private fun extractSubId(url: String): String? {
        // A string that Uri.parse rejects yields no segments and so a null id.
        val segs = runCatching { Uri.parse(url).pathSegments }.getOrDefault(emptyList())
        // Takes the segment after "sub", otherwise the last one. Example: path /api/sub/abc123
        // gives "abc123", while a path ending in /sub gives "sub" itself.
        val id = segs.indexOf("sub").let { i -> if (i >= 0 && segs.size > i + 1) segs[i + 1] else segs.lastOrNull() }
        return id?.takeIf { it.isNotBlank() }
    }

    /** Переключиться на другую сохранённую подписку (без повторного ввода). */
    fun switchTo(id: String) {
        // Selecting the current id or an id not in the saved list does nothing.
        if (id == _ui.value.subId) return
        val ref = _ui.value.subs.find { it.id == id } ?: return
        cancelRefresh()
        secure.subId = ref.id
        secure.subUrl = ref.url
        _ui.value = _ui.value.copy(
            subId = ref.id, status = null, servers = emptyList(), error = null,
            statusFailed = false,
        )
        // Resets the server choice and stored server list before refreshing, and shows the new
        // subscription's cached status if it is still selected.
        viewModelScope.launch {
            settings.selectAutoServer()
            settings.setServerList(emptyList())
            settings.getCachedStatus(ref.id)?.let { (st, _) ->
                if (_ui.value.subId == ref.id) _ui.value = _ui.value.copy(status = st)
            }
            // As in applySubUrl: a refresh tapped during the clearing starts again after it.
            cancelRefresh()
            refresh()
        }
    }

    /**
     * Requires exactly one non-blank url parameter and at most one enroll parameter of 1–512
     * characters. Anything else only sets an error.
     */
    fun importFromUri(uri: Uri) {
        val urlValues = uri.getQueryParameters("url")
        val enrollValues = uri.getQueryParameters("enroll")
        if (urlValues.size != 1 || urlValues[0].isBlank() || enrollValues.size > 1 ||
            enrollValues.any { it.isBlank() || it.length > 512 }
        ) {
            _ui.value = _ui.value.copy(error = "Неверная ссылка на подписку")
            return
        }
        applySubUrl(
            urlParam = urlValues.single(),
            force = false,
            enrollmentToken = enrollValues.singleOrNull(),
        )
    }

    /**
     * Установить подписку по subUrl: добавить/обновить в списке и сделать активной.
     * [force] — обновить статус с сервера без проверки кэша.
     * Если передан enroll-токен, он сначала сохраняется локально как ожидающая
     * регистрация устройства.
     */
    private fun applySubUrl(
        urlParam: String,
        label: String = "",
        force: Boolean = false,
        enrollmentToken: String? = null,
    ) {
        // Without an id nothing is stored and no refresh starts.
        val id = extractSubId(urlParam)
        if (id.isNullOrBlank()) {
            _ui.value = _ui.value.copy(
                isLoading = false,
                error = "Не удалось извлечь идентификатор подписки",
            )
            return
        }
        val parsedUri = Uri.parse(urlParam)
        // Tokens from the argument and from the url's own query are pooled. Supplying one in both
        // places counts as two, and the import is rejected.
        val enrollValues = buildList {
            enrollmentToken?.let { add(it) }
            addAll(parsedUri.getQueryParameters("enroll"))
        }
        if (enrollValues.size > 1 || enrollValues.any { it.isBlank() || it.length > 512 }) {
            _ui.value = _ui.value.copy(error = "Неверная ссылка для регистрации устройства")
            return
        }
        enrollValues.singleOrNull()?.let { token ->
            try {
                // Keeps an already prepared device token for this id, so a repeated enrollment
                // link reuses it. A decode failure in loadPendingEnrollments lands in the catch
                // below.
                synchronized(secure) {
                    val pending = loadPendingEnrollments()
                    pending[id] = PendingDeviceEnrollment(
                        enrollmentToken = token,
                        deviceToken = pending[id]?.deviceToken.orEmpty(),
                    )
                    secure.pendingEnrollmentsRaw = json.encodeToString(pendingSerializer, pending)
                }
            } catch (error: Exception) {
                _ui.value = _ui.value.copy(
                    error = error.message ?: "Не удалось сохранить ключ устройства",
                )
                return
            }
        }
        // Removes only the enroll parameter before the url is saved. Example: ?enroll=T&x=1
        // becomes ?x=1, and every value of a repeated parameter is kept.
        val cleanUrl = if (parsedUri.getQueryParameter("enroll") == null) {
            urlParam
        } else {
            parsedUri.buildUpon().clearQuery().apply {
                for (name in parsedUri.queryParameterNames.filter { it != "enroll" }) {
                    for (value in parsedUri.getQueryParameters(name)) {
                        appendQueryParameter(name, value)
                    }
                }
            }.build().toString()
        }
        // Uses the stored list when the state list is still empty, so earlier subscriptions are
        // not lost on the first import.
        val updated = _ui.value.subs.ifEmpty { loadSubs() }.плюс(id, cleanUrl, label)
        // Read before the state changes below, because withImportedSubscription overwrites subId.
        val sameId = _ui.value.subId == id
        cancelRefresh()
        secure.subId = id
        secure.subUrl = cleanUrl
        _ui.value = _ui.value.withImportedSubscription(id)
        saveSubs(updated)
        // For an unchanged id the refresh starts at once. Otherwise the server settings are
        // cleared first, so the new list is written after that clearing.
        if (sameId) {
            refresh(force)
        } else {
            viewModelScope.launch {
                // A later import or switch may have changed the selection before this coroutine
                // ran. In that case this one stops.
                if (_ui.value.subId != id) return@launch
                settings.selectAutoServer()
                settings.setServerList(emptyList())
                // A refresh begun meanwhile (the tabs' first resume, the import screen) may have
                // stored its list before this clearing: it starts again, so the list is stored last.
                if (_ui.value.subId == id) {
                    cancelRefresh()
                    refresh(force)
                }
            }
        }
    }

    // -------- Вход по логину+паролю --------

    /**
     * Вход аккаунта: логин → данные аккаунта → список подписок. Выбираем текущую
     * подписку, иначе первую. Если подписок нет — даём понятную ошибку, хотя вход выполнен.
     */
    fun loginWithCredentials(login: String, password: String) {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(isLoading = true, error = null)
            runCatching {
                val token = ApiClient.login(login.trim(), password)
                // The auth token is stored before fetchAccount. A failed account fetch therefore
                // still leaves it saved.
                secure.authToken = token
                ApiClient.fetchAccount(token)
            }.onSuccess { account ->
                val refs = account.subscriptions.mapNotNull { s ->
                    val id = extractSubId(s.subUrl) ?: return@mapNotNull null
                    SubRef(id, s.subUrl, s.planHuman, s.daysLeft)
                }
                if (refs.isEmpty()) {
                    _ui.value = _ui.value.copy(
                        isLoading = false,
                        error = "Вход выполнен, но активной подписки нет. Оформите её в боте или на сайте.",
                    )
                } else {
                    saveSubs(refs)
                    // Keeps the currently selected subscription if the account still has it,
                    // otherwise takes the first. force = true makes the status bypass the cache.
                    val pick = refs.find { it.id == _ui.value.subId } ?: refs.first()
                    applySubUrl(pick.url, pick.label, force = true)
                }
            }.onFailure { e ->
                _ui.value = _ui.value.copy(isLoading = false, error = e.message ?: "Ошибка входа")
            }
        }
    }

    fun importFromText(text: String) {
        val t = text.trim()
        // Both a parse failure and blank text give the same error.
        val uri = runCatching { Uri.parse(t) }.getOrNull()
        if (uri == null || t.isBlank()) {
            _ui.value = _ui.value.copy(error = "Неверная ссылка")
            return
        }
        // Глубокую ссылку приложения разбираем через importFromUri, любую другую — через applySubUrl.
        if (uri.getQueryParameter("url") != null) {
            importFromUri(uri)
        } else {
            applySubUrl(t)
        }
    }

    /**
     * The demo id needs no network. Later refresh calls for "demo" take the early branch in
     * refresh.
     */
    fun enterDemoMode() {
        cancelRefresh()
        secure.subId = "demo"
        // The tabs open once the list is stored: a reader of the settings that starts during a
        // write may get the old list with the new version, and then never sees that write.
        viewModelScope.launch {
            settings.setServerList(DemoData.servers)
            _ui.value = _ui.value.copy(
                hasSubscription = true, subId = "demo",
                status = DemoData.status, servers = DemoData.servers, error = null,
            )
        }
    }

    /** После оплаты — принудительное сетевое обновление. */
    fun refreshAfterPayment() {
        // Cancelling first stops refresh from merging into a running job, so a new network fetch
        // always starts.
        cancelRefresh()
        refresh(принудительно = true)
    }

    fun refresh(принудительно: Boolean = false) {
        // With no selected subscription, nothing happens.
        val subId = _ui.value.subId ?: return
        val existingJob = refreshJob
        if (existingJob?.isActive == true && refreshingSubId == subId) {
            forceStatusRefresh = forceStatusRefresh || принудительно
            return
        }
        cancelRefresh()
        refreshingSubId = subId
        forceStatusRefresh = принудительно
        val generation = ++refreshGeneration
        // The demo subscription serves fixed data and never launches the network job.
        if (subId == "demo") {
            _ui.value = _ui.value.copy(
                status = DemoData.status, servers = DemoData.servers, isLoading = false,
            )
            viewModelScope.launch { settings.setServerList(DemoData.servers) }
            return
        }
        refreshJob = viewModelScope.launch {
            try {
                // Clears the previous error and message so the final message reflects only this
                // run.
                _ui.value = _ui.value.copy(isLoading = true, error = null, refreshMessage = null)

                val serversResult = runCatching {
                    val hwid = secure.getOrCreateHwid()
                    val token = deviceToken(subId)
                    ApiClient.fetchServers(subId, hwid, token)
                }
                // Rechecked after every suspension point, because a newer refresh or a switch may
                // have started meanwhile.
                if (generation != refreshGeneration) return@launch
                val serversError = serversResult.exceptionOrNull()
                if (serversError == null) {
                    val servers = serversResult.getOrThrow()
                    settings.setServerList(servers)
                    if (generation == refreshGeneration) {
                        _ui.value = _ui.value.copy(servers = servers)
                    }
                } else {
                    // Ошибка серверов не критична для статуса; показываем мягкое сообщение.
                    if (serversError is CancellationException) throw serversError
                    _ui.value = _ui.value.copy(
                        error = "Не удалось обновить серверы. Сохранённый список доступен.",
                    )
                }
                if (generation != refreshGeneration) return@launch

                // Умный кэш: свежий (<1ч) и не истёкший — без force просто показываем его.
                val cached = settings.getCachedStatus(subId)
                if (generation != refreshGeneration) return@launch
                // A cache entry counts as expired when it is inactive or has daysLeft ≤ 0. A
                // missing daysLeft counts as 1. Example: active with 0 days is expired; active
                // with null days is not.
                val cachedExpired = cached != null && !(cached.first.isActive && (cached.first.daysLeft ?: 1L) > 0)
                // Uses the field rather than the parameter, so a force merged by a later refresh
                // call is honoured.
                val cacheFresh = !forceStatusRefresh && cached != null &&
                    !cachedExpired &&
                    cached.second < СВЕЖЕСТЬ
                if (cacheFresh) {
                    _ui.value = _ui.value.copy(status = cached.first, statusFailed = false)
                    // Also copies the plan label and days into the saved list entry.
                    cached?.let { applyStatus(subId, it.first) }
                } else {
                    val statusResult = runCatching {
                        val token = deviceToken(subId)
                        ApiClient.fetchStatus(subId, token)
                    }
                    if (generation != refreshGeneration) return@launch
                    val statusError = statusResult.exceptionOrNull()
                    if (statusError == null) {
                        val status = statusResult.getOrThrow()
                        _ui.value = _ui.value.copy(status = status, statusFailed = false)
                        settings.setCachedStatus(subId, status)
                        // setCachedStatus suspends, so the generation is checked again before the
                        // saved list is changed.
                        if (generation == refreshGeneration) applyStatus(subId, status)
                    } else {
                        if (statusError is CancellationException) throw statusError
                        Log.w("SubscriptionVM", "fetchStatus failed for subId=$subId", statusError)
                        // When the fetch fails, any cache entry is shown, even a stale or expired
                        // one, flagged as failed.
                        _ui.value = if (cached != null) {
                            // Сервер недоступен, но сохранённые данные есть — показываем кэш и помечаем сбой.
                            _ui.value.copy(status = cached.first, statusFailed = true)
                        } else {
                            // Кэша нет — только помечаем сбой статуса.
                            _ui.value.copy(statusFailed = true)
                        }
                    }
                }
                if (generation != refreshGeneration) return@launch

                // A server-list error takes precedence over the status message, and the success
                // text appears only when both steps succeeded.
                _ui.value = _ui.value.copy(
                    refreshMessage = _ui.value.error ?: if (_ui.value.statusFailed) {
                        "Статус пока не обновился. Показаны сохранённые данные."
                    } else {
                        "Подписка обновлена"
                    },
                )

                // Second part: the other subscriptions' statuses, then the global config.
                SubscriptionRefresh(this@SubscriptionViewModel, generation, subId, принудительно).refresh()

                // Runs apart from the main job and is cancelled by cancelRefresh. The web account
                // url is fetched only when forced or not yet known, and only with a saved auth
                // token. A failure keeps the old url.
                auxiliaryRefreshJob = viewModelScope.launch {
                    val needWebUrl = принудительно || _ui.value.webAccountUrl.isNullOrBlank()
                    val accountToken = if (needWebUrl) secure.authToken else null
                    val webUrl = if (!accountToken.isNullOrBlank()) {
                        runCatching { ApiClient.fetchAccount(accountToken).webAccountUrl }.getOrNull()
                    } else {
                        null
                    }
                    // Also checks the selected id, since this job can outlive the refresh that
                    // launched it.
                    if (generation != refreshGeneration || _ui.value.subId != subId) return@launch
                    _ui.value = _ui.value.copy(
                        webAccountUrl = webUrl?.takeIf { it.isNotBlank() } ?: _ui.value.webAccountUrl,
                    )
                }
            } finally {
                // Only the newest refresh clears isLoading, so a superseded job cannot hide a
                // newer job's loading state.
                if (generation == refreshGeneration) {
                    _ui.value = _ui.value.copy(isLoading = false)
                }
            }
        }
    }

    /**
     * Any decode failure yields an empty map. The result is a fresh mutable map for the caller to
     * edit and write back.
     */
    private fun loadSavedTokens(): MutableMap<String, String> =
        runCatching {
            secure.deviceTokensRaw?.let {
                json.decodeFromString(tokensSerializer, it)
            }.orEmpty()
        }.getOrDefault(emptyMap<String, String>()).toMutableMap()

    /**
     * Unlike loadSavedTokens, a decode failure here throws to the caller.
     */
    private fun loadPendingEnrollments(): MutableMap<String, PendingDeviceEnrollment> =
        secure.pendingEnrollmentsRaw?.let {
            json.decodeFromString(pendingSerializer, it)
        }.orEmpty().toMutableMap()

    /** Токен устройства для подписки: сохранённый локально либо полученный новой регистрацией. */
    internal suspend fun deviceToken(subId: String): String = enrollmentMutex.withLock {
        // With no pending enrollment, a saved token returns without any network call. A pending
        // enrollment without a device token gets one generated and persisted before registering,
        // so a retry after a failed call sends the same token. Without either, registerDevice is
        // called with both enrollment fields null.
        val pending = synchronized(secure) {
            val map = loadPendingEnrollments()
            when (val current = map[subId]) {
                null -> {
                    val savedFast = loadSavedTokens()[subId]?.takeIf { it.isNotBlank() }
                    if (savedFast != null) return@withLock savedFast
                    null
                }
                else -> {
                    if (current.deviceToken.isBlank()) {
                        val prepared = current.copy(deviceToken = DeviceEnrollment.newDeviceToken())
                        map[subId] = prepared
                        secure.pendingEnrollmentsRaw = json.encodeToString(pendingSerializer, map)
                        prepared
                    } else {
                        current
                    }
                }
            }
        }
        val hwid = secure.getOrCreateHwid()
        val token = ApiClient.registerDevice(
            subId = subId,
            enrollmentToken = pending?.enrollmentToken,
            deviceToken = pending?.deviceToken,
            hwid = hwid,
        )
        // The maps are reloaded after the network call because other writers may have changed
        // them. The new token and the removal of the pending entry are written together.
        synchronized(secure) {
            val tokens = loadSavedTokens()
            tokens[subId] = token
            val pendingAfterSuccess = loadPendingEnrollments()
            pendingAfterSuccess.remove(subId)
            secure.completeDeviceRegistration(
                json.encodeToString(tokensSerializer, tokens),
                json.encodeToString(pendingSerializer, pendingAfterSuccess),
            )
        }
        token
    }

    /** Обновляет в списке подписок тариф и остаток дней из статуса. */
    private fun applyStatus(id: String, status: SubscriptionStatus) {
        val cur = _ui.value.subs
        // Ids absent from the list are ignored. A blank plan name keeps the old label, but
        // daysLeft is replaced even when the status has none.
        if (cur.none { it.id == id }) return
        val updated = cur.map {
            if (it.id == id) it.copy(
                label = status.planHuman?.takeIf { l -> l.isNotBlank() } ?: it.label,
                daysLeft = status.daysLeft?.toInt(),
            ) else it
        }
        saveSubs(updated)
    }

    fun logout() {
        cancelRefresh()
        // Drops only the current subscription. The others stay saved, and the first of them
        // becomes selected.
        val remaining = _ui.value.subs.filter { it.id != _ui.value.subId }
        if (remaining.isNotEmpty()) {
            saveSubs(remaining)
            val next = remaining.first()
            // The old id is cleared in both store and state before switchTo writes the next one.
            secure.subId = null
            _ui.value = _ui.value.copy(subId = null)
            switchTo(next.id)            // очистит серверы/статус и загрузит следующую подписку
        } else {
            // With no subscription left, the store is wiped, the server settings are reset and the
            // state returns to its defaults.
            secure.clear()
            viewModelScope.launch {
                settings.selectAutoServer()
                settings.setServerList(emptyList())
            }
            _ui.value = SubscriptionUiState()
        }
    }

    /**
     * Falls back to a fixed link when no status or renew url is known.
     */
    val telegramRenewUrl: String get() = _ui.value.status?.renewUrl ?: "https://t.me/example_account"
    fun getWebRenewUrl(): String = _ui.value.webAccountUrl?.takeIf { it.isNotBlank() } ?: "https://portal.example"

    /** Токен аккаунта для оплаты на сайте, если он есть. */
    val checkoutSessionToken: String? get() = secure.authToken?.takeIf { it.isNotBlank() }

    /**
     * URL страницы оплаты: `/renew/{subId}` для продления выбранной подписки
     * или `/buy` для новой покупки, с флагом `in_app=1`.
     */
    fun paymentPageUrl(renew: Boolean = true): String {
        // Drops a trailing slash and everything from "/account" on. Example: host/account/ becomes
        // host.
        val base = getWebRenewUrl().trimEnd('/').substringBefore("/account")
        val sub = _ui.value.subId
        // Only ids of 8–64 letters, digits, "_" or "-" get a renew path. Example: "demo" (4
        // characters) opens the buy page.
        val path = if (renew && sub != null && sub.matches(Regex("[A-Za-z0-9_-]{8,64}"))) {
            "/renew/$sub?in_app=1&checkout_v=2"
        } else {
            "/buy?in_app=1&from=app&checkout_v=2"
        }
        return "$base$path"
    }

    /** URL страницы поддержки на том же веб-адресе, что и оплата. */
    fun supportPageUrl(): String = getWebRenewUrl().trimEnd('/').substringBefore("/account") + "/support?in_app=1"

    fun clearError() { _ui.value = _ui.value.copy(error = null) }
}
