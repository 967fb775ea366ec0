/*
 * Maps each preferences snapshot to the theme mode string and emits "system" downstream when no
 * theme mode is stored.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ThemeModeCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.Keys.THEME_MODE] ?: "system")
    }
}
