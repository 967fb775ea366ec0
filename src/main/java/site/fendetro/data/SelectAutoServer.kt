/*
 * Switches to automatic server choice by clearing the stored server and enabling auto mode.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.selectAutoServer() {
    this[SettingsStore.Keys.SELECTED_SERVER] = ""
    this[SettingsStore.Keys.AUTO_SERVER_MODE] = true
}
