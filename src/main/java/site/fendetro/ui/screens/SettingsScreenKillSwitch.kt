package site.fendetro.ui.screens

import site.fendetro.data.SettingsStore

// Persist kill-switch toggle
internal suspend fun applyKillSwitch(store: SettingsStore, v: Boolean) { store.setKillSwitch(v) }
