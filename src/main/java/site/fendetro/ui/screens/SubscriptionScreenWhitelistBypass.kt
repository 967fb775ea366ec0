package site.fendetro.ui.screens

import site.fendetro.data.SettingsStore

// File: SubscriptionScreenWhitelistBypass.kt
// Module: ui/screens
// Purpose: Persist whitelist bypass toggle
private suspend fun applyWhitelistBypass(store: SettingsStore, v: Boolean) { store.setОбходБелыхСписков(v) }
