package site.fendetro.ui.theme

/** Which colour set to use. [SYSTEM] follows the device's light/dark setting. */
enum class ThemeMode { SYSTEM, DARK, LIGHT }
