package site.fendetro.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import site.fendetro.data.model.Server
import site.fendetro.ui.theme.OrthType
import site.fendetro.ui.theme.Tokens
import site.fendetro.ui.vm.VpnViewModel
import site.fendetro.ui.vm.groupServersForPicker

/**
 * Выбор сервера: автовыбор с TCP-пингом, обновление подписки и три группы серверов. Выбор
 * сервера или автовыбора закрывает экран через [onBack].
 */
@Composable
fun ServersScreen(
    vpnVM: VpnViewModel,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    refreshing: Boolean,
    message: String?,
) {
    val uiState = vpnVM.ui.collectAsStateWithLifecycle()
    val ui = uiState.value
    val groups = groupServersForPicker(ui.servers, ui.failedProbeServerIds, ui.tcpLatencies)
    // Обычные серверы открыты сразу; резерв и дополнительные — по нажатию на заголовок.
    val ordinaryExpanded = rememberSaveable { mutableStateOf(true) }
    val reserveExpanded = rememberSaveable { mutableStateOf(false) }
    val extraExpanded = rememberSaveable { mutableStateOf(false) }

    // The top padding leaves room for the «‹ Назад» that OrthNavHost draws over the list.
    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
        contentPadding = PaddingValues(start = Tokens.screenPadding, end = Tokens.screenPadding, top = 72.dp, bottom = 24.dp),
    ) {
        item { ServersIntroItem(vpnVM, onBack, uiState) }
        item { RefreshItem(refreshing, onRefresh, message) }
        if (ui.servers.isEmpty()) item(content = ServersScreenItems.listNotLoaded)
        // Rows are keyed by server id: the three groups never share a server.
        if (groups.ordinary.isNotEmpty()) {
            item { OrdinaryGroup(groups.ordinary, ordinaryExpanded) }
            if (ordinaryExpanded.value) items(
                count = groups.ordinary.size,
                key = ItemKeyAt({ (it as Server).id }, groups.ordinary),
                contentType = ItemContentTypeAt(NoContentType, groups.ordinary),
                itemContent = ServerRowContent(groups.ordinary, vpnVM, onBack, uiState),
            )
        }
        if (groups.reserve.isNotEmpty()) {
            item { ReserveGroup(groups.reserve, reserveExpanded) }
            if (reserveExpanded.value) items(
                count = groups.reserve.size,
                key = ItemKeyAt({ (it as Server).id }, groups.reserve),
                contentType = ItemContentTypeAt(NoContentType, groups.reserve),
                itemContent = ServerRowContent(groups.reserve, vpnVM, onBack, uiState),
            )
        }
        if (groups.extras.isNotEmpty()) {
            item { ExtraGroup(groups.extras, extraExpanded) }
            if (extraExpanded.value) items(
                count = groups.extras.size,
                key = ItemKeyAt({ (it as Server).id }, groups.extras),
                contentType = ItemContentTypeAt(NoContentType, groups.extras),
                itemContent = ServerRowContent(groups.extras, vpnVM, onBack, uiState),
            )
        }
    }
}

/** Заголовок группы серверов: название, число серверов и стрелка; нажатие сворачивает группу. */
@Composable
internal fun ServerGroupHeader(label: String, count: Int, expanded: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 16.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = OrthType.caption, color = Tokens.textDim, modifier = Modifier.weight(1f))
        Text("$count", style = OrthType.caption, color = Tokens.textDim)
        Icon(
            if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
            contentDescription = if (expanded) "Свернуть" else "Развернуть",
            tint = Tokens.textDim,
        )
    }
}
