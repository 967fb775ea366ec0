/*
 * Latency grades from tcpLatencyQuality: FAST up to 500 ms, NORMAL up to 1500.
 */
package site.fendetro.vpn

enum class TcpLatencyQuality {
    UNKNOWN,
    NO_RESPONSE,
    FAST,
    NORMAL,
    SLOW
}
