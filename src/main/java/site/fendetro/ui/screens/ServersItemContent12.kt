package site.fendetro.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import site.fendetro.data.model.Server
import site.fendetro.ui.components.Hairline
import site.fendetro.ui.components.ServerRow
import site.fendetro.ui.vm.VpnUiState
import site.fendetro.ui.vm.VpnViewModel

/**
 * Builds the content for one lazy-list index; index must lie within items, because items[index] is
 * read without a bounds check.
 */
fun ServersItemContent12(
    items: List<Server>,
    vpnVM: VpnViewModel,
    onSelected: () -> Unit,
    uiDelegate: State<VpnUiState>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val server = items[index]
    // In auto mode no server is shown as selected
    val isSelected = if (!uiDelegate.value.isAutoMode) {
        // When selectedServer is null the ids never match, so no row is marked.
        uiDelegate.value.selectedServer?.id == server.id
    } else false

    val onSelect = remember(vpnVM, server, onSelected) {
        // Rebuilt only when vpnVM, server or onSelected changes; otherwise recomposition reuses
        // the same action.
        ServerSelectAction(vpnVM, server, onSelected)
    }

    ServerRow(
        server = server,
        selected = isSelected,
        onClick = onSelect,
        pingPending = uiDelegate.value.isMeasuring,
        pingProbed = uiDelegate.value.tcpLatencies.containsKey(server.id),
        pingMs = uiDelegate.value.tcpLatencies[server.id]
    )
    Hairline()
}
