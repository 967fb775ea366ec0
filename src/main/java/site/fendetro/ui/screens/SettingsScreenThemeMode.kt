package site.fendetro.ui.screens

import site.fendetro.data.SettingsStore

// File: SettingsScreenThemeMode.kt
// Module: ui/screens
// Purpose: Persist theme mode
internal suspend fun applyThemeMode(store: SettingsStore, themeMode: String) { store.setThemeMode(themeMode) }
