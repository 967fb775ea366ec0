/*
 * Suspends until settings.serverList emits a non-empty list, then returns that list.
 */
package site.fendetro.ui.vm

import kotlinx.coroutines.flow.first

import site.fendetro.data.model.Server

internal suspend fun VpnViewModel.awaitServerList(): List<Server> =
    settings.serverList.first(::hasServers)
