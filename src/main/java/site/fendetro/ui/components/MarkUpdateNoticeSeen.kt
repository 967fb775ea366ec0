package site.fendetro.ui.components

import site.fendetro.data.SettingsStore
import site.fendetro.data.model.AppNotice

// Records the notice id as seen in the settings store.
suspend fun markUpdateNoticeSeen(store: SettingsStore, notice: AppNotice) {
    // Same store write as markNoticeSeen; only the id is passed.
    store.setSeenNotice(notice.id)
}
