package site.fendetro.ui.screens

import site.fendetro.data.SettingsStore

// Persist theme mode
internal suspend fun applyThemeMode(store: SettingsStore, themeMode: String) { store.setThemeMode(themeMode) }
