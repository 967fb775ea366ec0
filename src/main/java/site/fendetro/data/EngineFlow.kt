/*
 * Wraps a preferences flow as a Flow of the engine string. Every collect call collects the wrapped
 * flow through a fresh EngineCollector.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The engine, read from the preferences.
 */
internal class EngineFlow(
    private val flow: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(EngineCollector(collector))
    }
}
