/*
 * Click handler that selects a reserve server on the view model, then calls back.
 */
package site.fendetro.ui.screens

import site.fendetro.data.model.Server
import site.fendetro.ui.vm.VpnViewModel

/**
 * Click action for reserve-group rows, same as [SelectOrdinaryServer].
 */
internal class SelectReserveServer(
    private val vpnVM: VpnViewModel,
    private val server: Server,
    private val onSelected: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // Runs before onSelected, which fires only after selectServer returns.
        vpnVM.selectServer(server)
        onSelected()
    }
}
