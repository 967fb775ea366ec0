/*
 * Maps each preferences snapshot to the whitelist-bypass flag and emits true downstream when the
 * key has never been written.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class WhitelistBypassCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.Keys.WHITELIST_BYPASS] ?: true)
    }
}
