package site.fendetro.ui.vm

import kotlinx.coroutines.flow.update

import site.fendetro.data.model.Server

// Measures the server's ping and replaces the matching entry in the UI server list.
internal fun VpnViewModel.pingServerInList(server: Server): Server {
    val measured = server.copy(latencyMs = ping(server))
    // Replaces every entry with the same id; with no match, the list stays unchanged.
    _ui.update { state ->
        state.copy(servers = state.servers.map { if (it.id == measured.id) measured else it })
    }
    return measured
}
