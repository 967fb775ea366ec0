/*
 * Pings every server concurrently inside the caller's scope and collects the updated servers.
 */
package site.fendetro.ui.vm

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

import site.fendetro.data.model.Server

/** Параллельно пингует каждый узел и дожидается всех результатов. */
suspend fun pingAll(scope: CoroutineScope, servers: List<Server>, model: VpnViewModel): List<Server> {
    val jobs = servers.map { server -> scope.async { model.pingServerInList(server) } }
    // Results keep input order, and awaitAll throws if any ping fails.
    return jobs.awaitAll()
}
