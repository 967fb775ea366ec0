package site.fendetro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import site.fendetro.data.SettingsStore

suspend fun resetApps(
    store: SettingsStore,
    нашлось: List<String>,
    bypass: State<Set<String>>,
    найденные: MutableState<List<String>>,
) {
    // Включаем раздельное туннелирование, добавляем найденные приложения
    // в обход VPN и очищаем список найденных.
    store.setSplitEnabled(true)
    // Set plus list gives a set, so packages already bypassed stay and duplicates collapse.
    store.setBypassPackages(bypass.value + нашлось)
    // Runs only after both writes return, so a failed write leaves the found list shown.
    найденные.value = emptyList()
}
