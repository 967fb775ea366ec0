package site.fendetro.ui.screens

import site.fendetro.data.SettingsStore

// Persist whitelist bypass toggle
private suspend fun applyWhitelistBypass(store: SettingsStore, v: Boolean) { store.setОбходБелыхСписков(v) }
