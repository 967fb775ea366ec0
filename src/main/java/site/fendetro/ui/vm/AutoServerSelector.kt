package site.fendetro.ui.vm

import site.fendetro.data.model.Server

/** Picks the server to start from. */
object AutoServerSelector {

    /** Prefer the ordinary pool; fall back first to servers not limited to Russian services, then to the rest. */
    fun chooseBest(
        ordinary: List<Server>,
        fallback: List<Server>,
        penaltyMs: (Server) -> Int = { 0 },
    ): Server? =
        bestReachable(ordinary, penaltyMs)
            ?: bestReachable(fallback.filterNot(Server::толькоРоссийскиеСервисы), penaltyMs)
            ?: bestReachable(fallback.filter(Server::толькоРоссийскиеСервисы), penaltyMs)

    /**
     * Skips нейросети servers and servers with no latency. A null result makes chooseBest fall
     * through to the next pool. Ties go to the earlier server.
     */
    private fun bestReachable(servers: List<Server>, penaltyMs: (Server) -> Int): Server? =
        servers.asSequence()
            .filterNot(Server::нейросети)
            .filter { it.latencyMs != null }
            .minByOrNull { latency -> (latency.latencyMs ?: Int.MAX_VALUE) + penaltyMs(latency) }
}
