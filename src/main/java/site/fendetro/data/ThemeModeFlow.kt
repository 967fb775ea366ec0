/*
 * Wraps a preferences flow as a Flow of the theme mode string. Each collect call collects the
 * wrapped flow through a fresh ThemeModeCollector, giving one value per snapshot.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The theme mode, read from the preferences.
 */
internal class ThemeModeFlow(
    private val flow: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(ThemeModeCollector(collector))
    }
}
