/*
 * Tracks at most one monitor job and one recovery job launched in the shared scope. Starting
 * either kind cancels only the previous job of that kind, so the two lifetimes never cancel each
 * other.
 */
package site.fendetro.ui.vm

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Launches and cancels the monitor/recovery jobs without mixing their lifetimes. */
internal class AutoRecoveryJobs(private val scope: CoroutineScope) {
    private var monitor: Job? = null
    private var recovery: Job? = null

    fun launchMonitor(block: suspend CoroutineScope.() -> Unit): Job {
        // The old monitor is cancelled before its replacement launches, and the field then points
        // only at the new job.
        cancelMonitor()
        return scope.launch(block = block).also { monitor = it }
    }

    fun launchRecovery(block: suspend CoroutineScope.() -> Unit): Job {
        recovery?.cancel()
        return scope.launch(block = block).also { recovery = it }
    }

    fun cancelMonitor() {
        monitor?.cancel()
        monitor = null
    }

    fun cancelRecovery() {
        recovery?.cancel()
        recovery = null
    }
}
