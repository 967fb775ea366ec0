/*
 * Exposes the saved server list as a Flow<List<Server>>. Every collect call collects the wrapped
 * preferences flow through a new ServerListCollector bound to the given store.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import site.fendetro.data.model.Server

/**
 * The server list, read from the preferences.
 */
internal class ServerListFlow(
    private val flow: Flow<Preferences>,
    private val store: SettingsStore
) : Flow<List<Server>> {
    override suspend fun collect(collector: FlowCollector<List<Server>>) {
        flow.collect(ServerListCollector(collector, store))
    }
}
