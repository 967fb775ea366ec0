package site.fendetro.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class TunnelLifecycle(
    private val scope: CoroutineScope,
    private val nativeLock: Mutex
) {
    @Volatile
    private var latest = 0L

    // Actions run one at a time under the native lock; an action is skipped once a newer one has been submitted.
    fun submit(action: suspend (isLatest: () -> Boolean) -> Unit): Job {
        val ticket = ++latest
        val isLatest = { ticket == latest }
        // UNDISPATCHED reaches the lock in the caller's thread, so actions queue in submit order.
        return scope.launch(start = CoroutineStart.UNDISPATCHED) {
            nativeLock.withLock {
                withContext(Dispatchers.IO) {
                    // A newer submission made while waiting for the lock skips this action, and
                    // the action can poll isLatest to stop early.
                    if (isLatest()) action(isLatest)
                }
            }
        }
    }
}
