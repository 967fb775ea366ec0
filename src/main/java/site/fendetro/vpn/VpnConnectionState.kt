/*
 * Process-wide holder of the VPN status, latest stats and error text, published through read-only
 * StateFlows so every new collector gets the current value at once. setError with a message also
 * forces ERROR, while clearError leaves the status untouched. сетьВернулась is a one-off event
 * with no replay, so only collectors that are already active receive it.
 */
package site.fendetro.vpn

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

object VpnConnectionState {
    private val _status = MutableStateFlow(VpnStatus.DISCONNECTED)
    val status: StateFlow<VpnStatus> = _status

    private val _stats = MutableStateFlow(TunnelStats())
    val stats: StateFlow<TunnelStats> = _stats

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    /**
     * The one-slot buffer lets the non-suspending tryEmit succeed while collectors are busy.
     */
    private val _сетьВернулась = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val сетьВернулась: SharedFlow<Unit> = _сетьВернулась

    fun setStatus(status: VpnStatus) {
        _status.value = status
    }

    /**
     * StateFlow skips values equal to the current one, so a TunnelStats equal to the last one does
     * not notify collectors.
     */
    fun setStats(stats: TunnelStats) {
        _stats.value = stats
    }

    fun setError(message: String?) {
        _error.value = message
        // A null message only clears the text.
        if (message != null) _status.value = VpnStatus.ERROR
    }

    fun clearError() {
        _error.value = null
    }

    fun сообщитьЧтоСетьВернулась() {
        // Не приостанавливается: при заполненном буфере событие отбрасывается
        _сетьВернулась.tryEmit(Unit)
    }
}
