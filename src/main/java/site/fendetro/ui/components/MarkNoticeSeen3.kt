package site.fendetro.ui.components

import site.fendetro.data.SettingsStore

/**
 * Takes a raw id for callers that have no AppNotice.
 */
internal suspend fun markNoticeSeen(store: SettingsStore, id: Int) {
    store.setSeenNotice(id)
}
