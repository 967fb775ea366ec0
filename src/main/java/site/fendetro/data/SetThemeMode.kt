/*
 * Saves the theme mode string as given, with no validation.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setThemeMode(mode: String) {
    this[SettingsStore.Keys.THEME_MODE] = mode
}
