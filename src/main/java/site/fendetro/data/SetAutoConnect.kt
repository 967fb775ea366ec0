/*
 * Writes the auto-connect flag into a DataStore preferences edit.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAutoConnect(value: Boolean) {
    this[SettingsStore.Keys.AUTO_CONNECT] = value
}
