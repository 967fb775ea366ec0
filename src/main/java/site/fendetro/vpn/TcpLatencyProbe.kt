package site.fendetro.vpn

import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

fun tcpLatencyQuality(measured: Boolean, latencyMs: Int?): TcpLatencyQuality {
    if (!measured) return TcpLatencyQuality.UNKNOWN
    // Zero, negative or null latency counts as no response, never as fast.
    val value = latencyMs?.takeIf { it > 0 } ?: return TcpLatencyQuality.NO_RESPONSE
    return when {
        value <= 500 -> TcpLatencyQuality.FAST
        value <= 1500 -> TcpLatencyQuality.NORMAL
        else -> TcpLatencyQuality.SLOW
    }
}

/** Замер TCP-задержек до серверов: время установки соединения, сокеты в обход туннеля. */
object TcpLatencyProbe {
    private const val ТАЙМАУТ_МС = 3000

    /**
     * Соединяется со всеми [targets] параллельно; [protect] получает каждый сокет до connect().
     * Ответ — миллисекунды по паре host/port; цели, которая не ответила, в нём нет.
     */
    suspend fun measure(
        targets: List<Pair<String, Int>>,
        protect: (Socket) -> Boolean,
    ): Map<Pair<String, Int>, Int> = withContext(Dispatchers.IO) {
        targets.distinct()
            .map { target -> async { target to замерить(target, protect) } }
            .awaitAll()
            .mapNotNull { (target, ms) -> ms?.let { target to it } }
            .toMap()
    }

    private fun замерить(target: Pair<String, Int>, protect: (Socket) -> Boolean): Int? = try {
        Socket().use { socket ->
            // An unprotected socket would time the way through our own tunnel, so it is not used.
            if (!protect(socket)) null
            else {
                // Resolved before the clock starts, so DNS time is not counted.
                val address = InetSocketAddress(target.first, target.second)
                val старт = System.nanoTime()
                socket.connect(address, ТАЙМАУТ_МС)
                // At least 1 ms: tcpLatencyQuality reads zero as no response.
                ((System.nanoTime() - старт) / 1_000_000).toInt().coerceAtLeast(1)
            }
        }
    } catch (e: Exception) {
        // DNS errors, refusals, timeouts and protect failures all count as no answer.
        null
    }
}
