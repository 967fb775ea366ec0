/*
 * Stores the battery-asked flag under its key in a preferences edit.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setBatteryAsked(value: Boolean) {
    this[SettingsStore.Keys.BATTERY_ASKED] = value
}
