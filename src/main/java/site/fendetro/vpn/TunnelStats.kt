/*
 * Immutable snapshot of a tunnel's byte counts, speeds, server and connection start, serializable
 * with kotlinx.serialization. The session length is recomputed from the wall clock on every read,
 * so one instance gives growing values. The formatting helpers turn these numbers into display
 * strings.
 */
package site.fendetro.vpn

import kotlinx.serialization.Serializable

@Serializable
data class TunnelStats(
    val uploadBytes: Long = 0,
    val downloadBytes: Long = 0,
    val uploadSpeedBps: Double = 0.0,
    val downloadSpeedBps: Double = 0.0,
    val connectedAtMillis: Long? = null,
    val serverName: String = "",
    val isConnected: Boolean = false,
    val isDegraded: Boolean = false
) {
    /**
     * Read against System.currentTimeMillis() each time. A connectedAtMillis in the future yields
     * a negative count.
     */
    val sessionSeconds: Long
        get() = if (connectedAtMillis != null)
            (System.currentTimeMillis() - connectedAtMillis) / 1000
        else 0L

    fun formatSession(): String {
        val s = sessionSeconds
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        // Hours appear only when nonzero: 3725 s gives "1:02:05" and 125 s gives "02:05".
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%02d:%02d".format(m, sec)
    }

    fun formatSpeedMbps(bps: Double): String {
        val mbps = bps / 1_000_000
        return when {
            // Decimals shrink as the speed grows: 150e6 bps gives "150", 2.5e6 gives "2.5" and
            // 250e3 gives "0.25". The decimal separator follows the default locale.
            mbps >= 100 -> "%.0f".format(mbps)
            mbps >= 1   -> "%.1f".format(mbps)
            else        -> "%.2f".format(mbps)
        }
    }

    val upFormatted: String get() = formatSpeedMbps(uploadSpeedBps)
    val downFormatted: String get() = formatSpeedMbps(downloadSpeedBps)
    /**
     * Divides by 2^30, so 1,610,612,736 bytes gives "1.5".
     */
    val sessionTrafficGb: String get() = "%.1f".format((uploadBytes + downloadBytes) / 1_073_741_824.0)
}
