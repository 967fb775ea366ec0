/*
 * Tunnel connection states, with two checks derived from them.
 */
package site.fendetro.vpn

enum class VpnStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    ERROR;

    /**
     * Only CONNECTED counts as active, not CONNECTING.
     */
    val isActive: Boolean get() = this == CONNECTED
    val isTransitioning: Boolean get() = this == CONNECTING || this == DISCONNECTING
}
