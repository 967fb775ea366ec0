/*
 * Exposes the whitelist-bypass flag as a Flow<Boolean>. Each collect call collects the wrapped
 * preferences flow through a new WhitelistBypassCollector, giving one value per snapshot.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The whitelist bypass, read from the preferences.
 */
internal class WhitelistBypassFlow(
    private val flow: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(WhitelistBypassCollector(collector))
    }
}
