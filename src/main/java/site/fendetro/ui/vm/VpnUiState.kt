package site.fendetro.ui.vm

import site.fendetro.data.model.Server
import site.fendetro.vpn.TunnelStats
import site.fendetro.vpn.VpnStatus

/**
 * Снимок UI-состояния экрана.
 */
data class VpnUiState(
    val status: VpnStatus = VpnStatus.DISCONNECTED,
    val stats: TunnelStats = TunnelStats(),
    val servers: List<Server> = emptyList(),
    val selectedServer: Server? = null,
    val isAutoMode: Boolean = true,
    /** Идентификаторы проверенных серверов */
    val verifiedServerIds: Set<String> = emptySet(),
    /** Идентификаторы серверов, проверка которых не удалась */
    val failedProbeServerIds: Set<String> = emptySet(),
    val error: String? = null,
    val isMeasuring: Boolean = false,
    /** serverId -> TCP-задержка; пусто — замеров ещё не было */
    val tcpLatencies: Map<String, Int?> = emptyMap(),
    /** Адрес, который нужно открыть в браузере; `null` — открывать нечего. */
    val открытьВБраузере: String? = null,
    /** Включён ли режим «Белые списки». */
    val белыеСписки: Boolean = false,
)
