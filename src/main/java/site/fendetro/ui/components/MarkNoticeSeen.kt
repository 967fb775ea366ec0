/*
 * Stores a notice's id as seen, accepting either the notice object or the bare id.
 */
package site.fendetro.ui.components

import site.fendetro.data.SettingsStore
import site.fendetro.data.model.AppNotice

suspend fun markNoticeSeen(store: SettingsStore, notice: AppNotice) {
    store.setSeenNotice(notice.id)
}

internal suspend fun markNoticeSeen(store: SettingsStore, id: Int) {
    store.setSeenNotice(id)
}
