/*
 * Persists the app's settings in one Preferences DataStore and exposes each setting as a Flow that
 * supplies a default when its key is absent, with suspend setters that write one or two keys per
 * edit. Server values and the per-subscription status cache are stored as JSON strings through the
 * shared json instance, and JSON that fails to decode reads back as null or empty instead of
 * failing the flow. The Blocking readers take the first emitted value under runBlocking for
 * callers outside coroutines and fall back to the same default if that read throws. The status
 * cache is one JSON map keyed by subId, read and rewritten whole.
 */
package site.fendetro.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import site.fendetro.data.model.Server
import site.fendetro.data.model.SubscriptionStatus

/** Один файл настроек на процесс: делегат держит единственный DataStore. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/** Настройки: выбранный сервер, автовыбор, автоподключение, кеш статусов. */
class SettingsStore(private val context: Context) {
    // ignoreUnknownKeys lets stored JSON that carries fields unknown to Server or
    // ЗапомненныйСтатус still decode instead of throwing.
    internal val json = Json { ignoreUnknownKeys = true }

    // Each string is the on-disk key name, so changing one leaves values stored under the old name
    // unread; SPLIT_MODE and ENGINE use key names that differ from their property names.
    internal object Keys {
        val SELECTED_SERVER = stringPreferencesKey("selected_server")
        val AUTO_SERVER_MODE = booleanPreferencesKey("auto_server_mode")
        val SERVER_LIST = stringPreferencesKey("server_list")
        val AUTO_CONNECT = booleanPreferencesKey("auto_connect")
        val KILL_SWITCH = booleanPreferencesKey("kill_switch")
        val SPLIT_MODE = booleanPreferencesKey("split_enabled")
        val BYPASS_PACKAGES = stringSetPreferencesKey("bypass_packages")
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val CACHED_STATUS = stringPreferencesKey("cached_statuses")
        val SEEN_NOTICE = intPreferencesKey("seen_notice")
        val BATTERY_ASKED = booleanPreferencesKey("battery_asked")
        val ENGINE = stringPreferencesKey("vpn_engine")
        val WHITELIST_BYPASS = booleanPreferencesKey("auto_whitelist_bypass")
    }

    val autoServerMode: Flow<Boolean> = context.dataStore.data
        .map { it[Keys.AUTO_SERVER_MODE] ?: true }   // по умолчанию — автовыбор сервера
    // A missing key and JSON that fails to decode both give null, so collectors cannot tell a
    // cleared selection from an unreadable one.
    val selectedServer: Flow<Server?> = context.dataStore.data.map { prefs ->
        prefs[Keys.SELECTED_SERVER]?.let {
            runCatching { json.decodeFromString(Server.serializer(), it) }.getOrNull()
        }
    }
    // Both a missing key and a decode failure give an empty list.
    val serverList: Flow<List<Server>> = context.dataStore.data.map { prefs ->
        prefs[Keys.SERVER_LIST]?.let {
            runCatching { json.decodeFromString(ListSerializer(Server.serializer()), it) }.getOrElse { emptyList() }
        } ?: emptyList()
    }

    // null removes the key instead of storing a JSON null, so selectedServer then emits null
    // through the missing-key path.
    suspend fun setSelectedServer(server: Server?) {
        context.dataStore.edit { prefs ->
            if (server == null) prefs.remove(Keys.SELECTED_SERVER)
            else prefs[Keys.SELECTED_SERVER] = json.encodeToString(Server.serializer(), server)
        }
    }

    // Both keys change in one edit, so a collector of the data never sees the manual server stored
    // while auto mode is still true.
    suspend fun selectManualServer(server: Server) {
        context.dataStore.edit {
            it[Keys.SELECTED_SERVER] = json.encodeToString(Server.serializer(), server)
            it[Keys.AUTO_SERVER_MODE] = false
        }
    }

    // The reverse of selectManualServer in one edit: auto mode on and the stored server removed,
    // so selectedServer emits null afterwards.
    suspend fun selectAutoServer() {
        context.dataStore.edit {
            it[Keys.AUTO_SERVER_MODE] = true
            it.remove(Keys.SELECTED_SERVER)
        }
    }
    // Replaces the whole stored list; an empty list is written as an empty JSON array rather than
    // removing the key.
    suspend fun setServerList(servers: List<Server>) {
        context.dataStore.edit {
            it[Keys.SERVER_LIST] =
                json.encodeToString(ListSerializer(Server.serializer()), servers)
        }
    }
    val autoConnect: Flow<Boolean> = context.dataStore.data
        .map { it[Keys.AUTO_CONNECT] ?: false }

    val killSwitch: Flow<Boolean> = context.dataStore.data
        .map { it[Keys.KILL_SWITCH] ?: false }

    // Последнее виденное объявление. 0 = ещё ничего не показывали.
    val seenNotice: Flow<Int> = context.dataStore.data.map { it[Keys.SEEN_NOTICE] ?: 0 }
    // Спрашивали ли уже про игнор оптимизации батареи.
    val batteryAsked: Flow<Boolean> = context.dataStore.data.map { it[Keys.BATTERY_ASKED] ?: false }

    suspend fun setBatteryAsked(value: Boolean) {
        context.dataStore.edit { it[Keys.BATTERY_ASKED] = value }
    }

    suspend fun setSeenNotice(id: Int) {
        context.dataStore.edit { it[Keys.SEEN_NOTICE] = id }
    }

    suspend fun setAutoConnect(value: Boolean) {
        context.dataStore.edit { it[Keys.AUTO_CONNECT] = value }
    }
    /** Автоматический обход белых списков. По умолч. ВКЛ. */
    val обходБелыхСписков: Flow<Boolean> = context.dataStore.data
        .map { it[Keys.WHITELIST_BYPASS] ?: true }

    suspend fun setKillSwitch(value: Boolean) {
        context.dataStore.edit { it[Keys.KILL_SWITCH] = value }
    }

    // === split tunneling ===

    /** Включён ли split tunnel (раздельное туннелирование). По умолчанию — false. */
    val splitEnabled: Flow<Boolean> = context.dataStore.data
        .map { it[Keys.SPLIT_MODE] ?: false }

    /** Множество package-name приложений, которые идут МИМО VPN. По умолчанию пусто. */
    val bypassPackages: Flow<Set<String>> = context.dataStore.data
        .map { it[Keys.BYPASS_PACKAGES] ?: emptySet() }

    suspend fun setSplitEnabled(value: Boolean) {
        context.dataStore.edit { it[Keys.SPLIT_MODE] = value }
    }

    // An empty set is stored as given and keeps the key present, which bypassPackages reads the
    // same as an absent key.
    suspend fun setBypassPackages(packages: Set<String>) {
        context.dataStore.edit { it[Keys.BYPASS_PACKAGES] = packages }
    }

    /** Синхронное чтение множества обходящих пакетов. */
    fun bypassPackagesBlocking(): Set<String> =
        runCatching { runBlocking { bypassPackages.first() } }.getOrDefault(emptySet())

    /** Синхронное чтение флага split tunnel. */
    fun splitEnabledBlocking(): Boolean =
        runCatching { runBlocking { splitEnabled.first() } }.getOrDefault(false)

    /** Режим темы. По умолчанию — "system". */
    val themeMode: Flow<String> = context.dataStore.data
        .map { it[Keys.THEME_MODE] ?: "system" }

    // Any string is stored as passed; themeMode returns it without checking it.
    suspend fun setThemeMode(mode: String) {
        context.dataStore.edit { it[Keys.THEME_MODE] = mode }
    }

    /** Движок VPN-ядра. По умолчанию — пустая строка. */
    val engine: Flow<String> = context.dataStore.data
        .map { it[Keys.ENGINE] ?: "" }

    suspend fun setEngine(value: String) {
        context.dataStore.edit { it[Keys.ENGINE] = value }
    }

    /** Синхронное чтение движка. */
    fun engineBlocking(): String =
        runCatching { runBlocking { engine.first() } }.getOrDefault("")

    // Setter for the flag that обходБелыхСписков reads with a default of true.
    suspend fun setОбходБелыхСписков(value: Boolean) {
        context.dataStore.edit { it[Keys.WHITELIST_BYPASS] = value }
    }

    /** Синхронное чтение списка серверов. */
    fun serverListBlocking(): List<Server> =
        runCatching { runBlocking { serverList.first() } }.getOrDefault(emptyList())

    /** Кеш инфо о подписке: статус и возраст записи в мс. */
    suspend fun getCachedStatus(subId: String): Pair<SubscriptionStatus, Long>? {
        // No prefs are passed, so this reads the current snapshot of the DataStore.
        val all = запомненные()
        val e = all[subId] ?: return null
        // Age is the current time minus the stored time, clamped at zero so a clock set backwards
        // never gives a negative age: stored at 1000 and read at 4500 gives 3500 ms, read at 800
        // gives 0.
        return e.status to (System.currentTimeMillis() - e.at).coerceAtLeast(0)
    }

    suspend fun setCachedStatus(subId: String, status: SubscriptionStatus) {
        // The whole map is rewritten, so entries for other subId values are carried over from what
        // is read inside the same edit. A repeated subId overwrites its old entry and timestamp.
        context.dataStore.edit {
            // Passing it reads the cache from the preferences inside this edit instead of a
            // separate snapshot, so the read and the write see the same state.
            val all = запомненные(it).toMutableMap().apply { this[subId] = ЗапомненныйСтатус(System.currentTimeMillis(), status) }
            // The map is encoded with the same serializer that запомненные decodes with, so a
            // written cache reads back in the same shape.
            it[Keys.CACHED_STATUS] = json.encodeToString(картаСтатусов, all)
        }
    }

    // With prefs null it suspends for the first value of the data flow; with prefs given it reads
    // from them directly, which is how setCachedStatus avoids a second read.
    private suspend fun запомненные(prefs: Preferences? = null): Map<String, ЗапомненныйСтатус> {
        val raw = (prefs ?: context.dataStore.data.first())[Keys.CACHED_STATUS] ?: return emptyMap()
        // Неразборчивый кеш считается пустым.
        return runCatching { json.decodeFromString(картаСтатусов, raw) }.getOrNull() ?: emptyMap()
    }

    // One JSON object maps each subId string to its ЗапомненныйСтатус; the reader and the writer
    // both use this serializer.
    internal val картаСтатусов: KSerializer<Map<String, ЗапомненныйСтатус>> = MapSerializer(
        String.serializer(),
        ЗапомненныйСтатус.serializer(),
    )
}
