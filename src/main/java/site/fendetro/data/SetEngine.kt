/*
 * Saves the engine name string unchanged under the engine key.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setEngine(value: String) {
    this[SettingsStore.Keys.ENGINE] = value
}
