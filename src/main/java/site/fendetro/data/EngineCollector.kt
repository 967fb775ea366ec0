/*
 * Maps each preferences snapshot to the engine string and emits an empty string downstream when
 * the key is unset.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class EngineCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.Keys.ENGINE] ?: "")
    }
}
