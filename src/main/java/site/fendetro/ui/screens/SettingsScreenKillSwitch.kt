package site.fendetro.ui.screens

import site.fendetro.data.SettingsStore

// File: SettingsScreenKillSwitch.kt
// Module: ui/screens
// Purpose: Persist kill-switch toggle
internal suspend fun applyKillSwitch(store: SettingsStore, v: Boolean) { store.setKillSwitch(v) }
