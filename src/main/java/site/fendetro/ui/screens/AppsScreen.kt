package site.fendetro.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import site.fendetro.data.SettingsStore
import site.fendetro.ui.components.GhostButton
import site.fendetro.ui.components.Hairline
import site.fendetro.ui.theme.OrthType
import site.fendetro.ui.theme.Tokens
import site.fendetro.vpn.ConflictingApps

/** Запускаемое приложение: пакет, подпись и значок (null — значок не загрузился). */
data class AppEntry(val packageName: String, val label: String, val icon: ImageBitmap?)

/** Золотой переключатель, как у «Обходить белые списки». */
@Composable
internal fun goldSwitch(): SwitchColors = SwitchDefaults.colors(
    checkedThumbColor = Tokens.canvas,
    checkedTrackColor = Tokens.gold,
    uncheckedThumbColor = Tokens.textDim,
    uncheckedTrackColor = Tokens.canvas,
)

/**
 * Маршрутизация по приложениям: при раздельном туннелировании отмеченные приложения идут мимо
 * VPN. Банки, госсервисы и магазины, которые узнаёт [ConflictingApps], предлагаются отдельно.
 */
@Composable
fun AppsScreen() {
    val context = LocalContext.current
    val store = remember { SettingsStore(context) }
    val scope = rememberCoroutineScope()
    val splitEnabled = store.splitEnabled.collectAsState(initial = false)
    val bypass = store.bypassPackages.collectAsState(initial = emptySet())
    // null — список ещё загружается.
    var apps by remember { mutableStateOf<List<AppEntry>?>(null) }
    // Пакеты конфликтующих приложений, которые ещё не идут мимо VPN.
    val найденные = remember { mutableStateOf(emptyList<String>()) }
    LaunchedEffect(Unit) {
        // Querying the package manager and decoding icons is slow, so it runs off the main thread.
        val list = withContext(Dispatchers.IO) { loadApps(context) }
        apps = list
        val имена = ConflictingApps.найти(list.map { it.label to it.packageName })
        val уже = store.bypassPackages.first()
        найденные.value = list.filter { it.label in имена && it.packageName !in уже }.map { it.packageName }
    }

    // The top padding leaves room for the «‹ Назад» that OrthNavHost draws over the list.
    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
        contentPadding = PaddingValues(start = Tokens.screenPadding, end = Tokens.screenPadding, top = 72.dp, bottom = 24.dp),
    ) {
        item {
            Text("Приложения", style = OrthType.screenTitle)
            Spacer(Modifier.height(8.dp))
            Text(
                "Отмеченные приложения работают мимо VPN, остальные — через него.",
                color = Tokens.textDim,
                style = OrthType.body,
            )
            Spacer(Modifier.height(24.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Раздельное туннелирование", style = OrthType.body, modifier = Modifier.weight(1f))
                Switch(
                    checked = splitEnabled.value,
                    onCheckedChange = { v -> scope.launch { applySplitEnabled(store, v) } },
                    colors = goldSwitch(),
                )
            }
            Spacer(Modifier.height(16.dp))
            Hairline()
        }
        val found = apps.orEmpty().filter { it.packageName in найденные.value }
        if (found.isNotEmpty()) item {
            Spacer(Modifier.height(16.dp))
            Text(
                "Эти приложения часто не работают через VPN. Пустить их мимо?",
                color = Tokens.textPrimary,
                style = OrthType.body,
            )
            found.forEach { app ->
                val isBypass = app.packageName in bypass.value
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(onClick = ToggleBypassAction(scope, isBypass, app, store, bypass))
                        .heightIn(min = 48.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(app.label, style = OrthType.body, modifier = Modifier.weight(1f))
                    Switch(
                        checked = isBypass,
                        onCheckedChange = BypassCheckedListener(scope, app, store, bypass),
                        colors = goldSwitch(),
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            // Turns split tunnelling on as well, otherwise the bypass would have no effect.
            GhostButton(
                label = "Пустить все мимо VPN",
                onClick = { scope.launch { resetApps(store, найденные.value, bypass, найденные) } },
            )
            Spacer(Modifier.height(16.dp))
            Hairline()
        }
        val list = apps
        if (list == null) item {
            Spacer(Modifier.height(24.dp))
            Text("Загружаем список приложений…", color = Tokens.textDim, style = OrthType.body)
        } else appRows(list, scope, bypass, store, splitEnabled)
    }
}
