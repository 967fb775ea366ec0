/*
 * Turns each preferences snapshot into the selected Server by decoding its stored JSON with the
 * store's shared json instance.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import site.fendetro.data.model.Server

internal class SelectedServerCollector(
    private val collector: FlowCollector<Server?>,
    private val store: SettingsStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val encoded = value[SettingsStore.Keys.SELECTED_SERVER]
        // An absent, empty or undecodable value becomes null, so a corrupt entry is emitted as no
        // selection instead of ending the flow with an exception.
        val selected = encoded?.takeIf { it.isNotEmpty() }?.let {
            runCatching { store.json.decodeFromString(Server.serializer(), it) }.getOrNull()
        }
        collector.emit(selected)
    }
}
