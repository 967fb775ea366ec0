/*
 * Maps each preferences snapshot to the auto-server-mode flag and emits true downstream when the
 * key was never stored.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AutoServerModeCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.Keys.AUTO_SERVER_MODE] ?: true)
    }
}
