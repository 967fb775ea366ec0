/*
 * Stores the whitelist bypass flag, replacing whatever value the edit held before.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Вспомогательные «сеттеры» для DataStore.
 */

fun MutablePreferences.setWhitelistBypass(value: Boolean) {
    this[SettingsStore.Keys.WHITELIST_BYPASS] = value
}
