/*
 * Exposes the auto-server-mode flag as a Flow<Boolean>. Each collect call collects the wrapped
 * preferences flow through a new AutoServerModeCollector.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The auto-server mode, read from the preferences.
 */
internal class AutoServerModeFlow(
    private val flow: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(AutoServerModeCollector(collector))
    }
}
