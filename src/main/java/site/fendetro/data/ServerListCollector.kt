/*
 * Turns each preferences snapshot into the saved server list by decoding its JSON array with the
 * store's shared json instance.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer
import site.fendetro.data.model.Server

internal class ServerListCollector(
    private val collector: FlowCollector<List<Server>>,
    private val store: SettingsStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val s = value[SettingsStore.Keys.SERVER_LIST]
        // A missing key and a failed decode both fall back to an empty list, so a malformed entry
        // shows up downstream as no servers rather than an exception.
        val decoded: List<Server> = s?.let {
            runCatching { store.json.decodeFromString(ListSerializer(Server.serializer()), it) }.getOrNull()
        } ?: emptyList()
        collector.emit(decoded)
    }
}
