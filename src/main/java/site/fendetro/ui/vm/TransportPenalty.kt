package site.fendetro.ui.vm

import site.fendetro.data.model.Server

/**
 * Returns the transportPenaltyMs reference.
 */
internal fun VpnViewModel.transportPenalty(): (Server) -> Int = ::transportPenaltyMs
