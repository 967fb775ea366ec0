package site.fendetro.ui.vm

import java.util.concurrent.CancellationException
import site.fendetro.data.ApiClient
import site.fendetro.data.model.SubscriptionStatus

/**
 * Body of [SubscriptionViewModel.refresh]: refreshes the statuses of all
 * subscriptions except [subId], then applies the global config.
 */
internal class SubscriptionRefresh(
    private val viewModel: SubscriptionViewModel,
    private val номер: Int,
    private val subId: String,
    private val принудительно: Boolean,
) {
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    suspend fun refresh() {
        // ── Statuses of the other subscriptions ──────────────────
        val others = viewModel._ui.value.subs.filter { it.id != subId }
        if (others.isNotEmpty()) {
            val updated = others.map { ref ->
                // A cached status younger than an hour is reused unless the
                // refresh is forced or it shows an expired or inactive plan.
                val cached = viewModel.settings.getCachedStatus(ref.id)
                val cachePresentsExpiredActive =
                    cached?.first?.let { it.isActive && (it.daysLeft ?: 1L) <= 0L } ?: false
                val cacheWasInactive =
                    cached?.first?.let { !it.isActive } ?: false
                val canUseCached = !принудительно &&
                    !cachePresentsExpiredActive &&
                    !cacheWasInactive &&
                    cached != null &&
                    cached.second < 3_600_000L // one hour in ms
                val status: SubscriptionStatus? = if (canUseCached) {
                    cached?.first
                } else {
                    val r = runCatching {
                        ApiClient.fetchStatus(ref.id, viewModel.deviceToken(ref.id))
                    }
                    // Rethrow cancellation so runCatching does not swallow it and the coroutine
                    // actually stops.
                    r.exceptionOrNull()?.let { if (it is CancellationException) throw it }
                    val fresh = r.getOrNull()
                    // Only a successful fetch is cached, so a failed fetch leaves the previous
                    // cache entry in place.
                    if (fresh != null) viewModel.settings.setCachedStatus(ref.id, fresh)
                    fresh
                }
                // Without a status the entry stays as it was.
                if (status == null) return@map ref
                // A blank plan name falls back to the existing label.
                val human = status.planHuman?.takeIf { it.isNotBlank() } ?: ref.label
                ref.copy(
                    label = human,
                    daysLeft = status.daysLeft?.toInt(),
                )
            }
            // Results of a refresh superseded by a newer one are dropped.
            if (номер != viewModel.refreshGeneration) return
            // Merge updated entries by id over the current list; ids removed
            // meanwhile simply drop out of the merge.
            val current = viewModel._ui.value.subs
            // Entries added while the fetches ran are absent from updated and are kept as they
            // are.
            val merged = current.map { ref -> updated.firstOrNull { it.id == ref.id } ?: ref }
            viewModel.saveSubs(merged)
        }

        // ── Global config ─────────────────────────────────────────
        val cfg = runCatching { ApiClient.fetchConfig() }
        // Cancellation is rethrown here too; any other failure just skips the config step.
        cfg.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        cfg.getOrNull()?.let { result ->
            // Only the newest refresh may apply the config.
            if (номер != viewModel.refreshGeneration) return@let
            viewModel._ui.value = viewModel._ui.value.copy(webAccountUrl = result.webAccountUrl)
            // The engine setting changes only when the config names one.
            result.engine?.let { viewModel.settings.setEngine(it) }
        }
    }
}
