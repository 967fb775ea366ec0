package site.fendetro.ui.vm

import site.fendetro.data.model.Server

/**
 * Same transportPenaltyMs reference as the other penalty helpers.
 */
internal fun VpnViewModel.pickBestPenalty2(): (Server) -> Int = ::transportPenaltyMs
