/*
 * Stores the kill-switch flag in a DataStore preferences edit.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setKillSwitch(value: Boolean) {
    this[SettingsStore.Keys.KILL_SWITCH] = value
}
