/*
 * Replaces the stored bypass package set as a whole; entries are not merged.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setBypassPackages(packages: Set<String>) {
    this[SettingsStore.Keys.BYPASS_PACKAGES] = packages
}
