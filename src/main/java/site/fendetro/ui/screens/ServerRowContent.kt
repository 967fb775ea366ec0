/*
 * Builds the lazy-list item content for a server list, showing each index as a ServerRow whose
 * selection, ping state and latency come from the VPN UI state, followed by a hairline divider.
 */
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
 * The index is used directly on items, so it must be below items.size.
 */
fun ServerRowContent(
    items: List<Server>,
    vpnVM: VpnViewModel,
    onSelected: () -> Unit,
    uiState: State<VpnUiState>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val server = items[index]
    // In auto mode no server is shown as selected
    val isSelected = if (!uiState.value.isAutoMode) {
        // Rows are matched by id, and a null selected server marks no row.
        uiState.value.selectedServer?.id == server.id
    } else false

    val onSelect = remember(vpnVM, server, onSelected) {
        // The action is rebuilt only when the view model, server or callback changes, so onClick
        // stays the same object across recompositions.
        ServerSelectAction(vpnVM, server, onSelected)
    }

    ServerRow(
        server = server,
        selected = isSelected,
        onClick = onSelect,
        pingPending = uiState.value.isMeasuring,
        pingProbed = uiState.value.tcpLatencies.containsKey(server.id),
        pingMs = uiState.value.tcpLatencies[server.id]
    )
    Hairline()
}
