/*
 * Encodes the status map to JSON through the store's serializer and saves it as one string.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setCachedStatus(
    store: SettingsStore,
    `карта`: Map<String, ЗапомненныйСтатус>,
) {
    this[SettingsStore.Keys.CACHED_STATUS] = store.json.encodeToString(store.картаСтатусов, `карта`)
}
