package site.fendetro.ui.vm

import site.fendetro.data.model.Server

/** Восстановление после потери трафика на указанном сервере. */
suspend fun VpnViewModel.recoverFromTrafficLoss(server: Server) {
    // Thin wrapper; exceptions from recoverAfterTrafficLoss reach the caller unchanged.
    recoverAfterTrafficLoss(server)
}
