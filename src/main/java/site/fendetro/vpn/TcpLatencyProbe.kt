package site.fendetro.vpn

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
