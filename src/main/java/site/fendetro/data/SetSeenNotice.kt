/*
 * Records the last seen notice id, overwriting any earlier value.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setSeenNotice(id: Int) {
    this[SettingsStore.Keys.SEEN_NOTICE] = id
}
