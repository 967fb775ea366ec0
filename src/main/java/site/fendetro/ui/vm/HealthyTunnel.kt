package site.fendetro.ui.vm

/** Короткий health-check туннеля. */
suspend fun VpnViewModel.isTunnelHealthy(): Boolean = checkTunnelHealth()
