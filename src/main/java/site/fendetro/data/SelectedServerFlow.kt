/*
 * Exposes the selected server as a Flow<Server?>. Each collect call collects the wrapped
 * preferences flow through a new SelectedServerCollector, which decodes with the given store's
 * json.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import site.fendetro.data.model.Server

/**
 * The selected server, read from the preferences.
 */
internal class SelectedServerFlow(
    private val flow: Flow<Preferences>,
    private val store: SettingsStore
) : Flow<Server?> {
    override suspend fun collect(collector: FlowCollector<Server?>) {
        flow.collect(SelectedServerCollector(collector, store))
    }
}
