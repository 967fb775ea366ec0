package site.fendetro.ui.screens

import site.fendetro.data.model.Server
import site.fendetro.ui.vm.VpnViewModel

/**
 * Обработчик тапа по серверу: выбирает сервер в [VpnViewModel] и сообщает о выборе.
 */
internal fun selectServerAction(
    vpnVM: VpnViewModel,
    server: Server,
    onSelected: () -> Unit,
): () -> Unit = {
    vpnVM.selectServer(server)
    onSelected()
}
