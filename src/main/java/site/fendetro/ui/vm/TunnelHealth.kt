package site.fendetro.ui.vm

/** Проверка состояния туннеля через VpnViewModel.checkTunnelHealth(). */
suspend fun VpnViewModel.tunnelHealthCheck(): Boolean = checkTunnelHealth()
