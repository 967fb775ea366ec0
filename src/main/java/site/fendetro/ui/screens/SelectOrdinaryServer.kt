package site.fendetro.ui.screens

import site.fendetro.data.model.Server
import site.fendetro.ui.vm.VpnViewModel

/**
 * Click action for ordinary-group rows: selects the server, then reports the selection.
 */
internal class SelectOrdinaryServer(
    private val vpnVM: VpnViewModel,
    private val server: Server,
    private val onSelected: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // onSelected runs only after selectServer returns, and is skipped if it throws.
        vpnVM.selectServer(server)
        onSelected()
    }
}
