/*
 * Stores the chosen server as JSON using the store's configured serializer; a null server is saved
 * as an empty string.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.MutablePreferences

import site.fendetro.data.model.Server

fun MutablePreferences.setSelectedServer(server: Server?, store: SettingsStore) {
    this[SettingsStore.Keys.SELECTED_SERVER] = if (server == null) "" else store.json.encodeToString(Server.serializer(), server)
}
