/*
 * Passes the enabled flag straight to the store's setSplitEnabled and suspends until that call
 * returns.
 */
package site.fendetro.ui.screens

import site.fendetro.data.SettingsStore

suspend fun applySplitEnabled(store: SettingsStore, enabled: Boolean) {
    store.setSplitEnabled(enabled)
}
