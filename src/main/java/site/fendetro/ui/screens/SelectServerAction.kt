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

/**
 * Действие строки списка серверов: у обычных, резервных и дополнительных серверов свой
 * обработчик; группа определяется по тем же признакам, что в groupServersForPicker.
 */
internal fun ServerSelectAction(
    vpnVM: VpnViewModel,
    server: Server,
    onSelected: () -> Unit,
): () -> Unit = when {
    server.нейросети -> selectServerAction(vpnVM, server, onSelected)
    server.белыйРезерв -> SelectReserveServer(vpnVM, server, onSelected)
    else -> SelectOrdinaryServer(vpnVM, server, onSelected)
}
