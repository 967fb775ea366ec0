package site.fendetro.ui.screens

import site.fendetro.data.SettingsStore

// Persist auto-connect toggle
internal suspend fun applyAutoConnect(store: SettingsStore, v: Boolean) { store.setAutoConnect(v) }
