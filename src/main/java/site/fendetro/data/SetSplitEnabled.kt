/*
 * Writes the flag under the split-mode key in a preferences edit.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setSplitEnabled(value: Boolean) {
    this[SettingsStore.Keys.SPLIT_MODE] = value
}
