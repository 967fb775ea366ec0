package site.fendetro.ui.vm

import site.fendetro.data.model.Server

/**
 * Returns the same transportPenaltyMs reference as the pickBestPenalty helpers.
 */
internal fun VpnViewModel.transportPenalty7(): (Server) -> Int = ::transportPenaltyMs
