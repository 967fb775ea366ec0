package site.fendetro.vpn

import site.fendetro.data.model.Server
import site.fendetro.data.model.ServerProtocol
import site.fendetro.data.model.VlessTransport

/**
 * Решает, какое ядро поднимать для сервера.
 *
 * Правило:
 *  - Hysteria2 читает только sing-box;
 *  - транспорт XHTTP есть только в Xray;
 *  - остальное идёт на желаемое ядро, если оно есть в сборке, иначе на любое доступное.
 */
object VpnEngineChoice {

    /** Какое ядро поднимать для [server]; `null` — для него нет движка вовсе. */
    fun forServer(
        server: Server,
        желаемый: VpnEngineKind,
        singboxДоступен: Boolean,
        xrayДоступен: Boolean,
    ): VpnEngineKind? = when {
        // Hysteria2 is checked before the preference, so even a preferred Xray never takes it;
        // without sing-box there is no engine at all.
        server.protocol == ServerProtocol.HYSTERIA2 ->
            if (singboxДоступен) VpnEngineKind.SINGBOX else null
        // XHTTP servers never fall back to sing-box, even when sing-box is preferred and present.
        требуетXray(server) ->
            if (xrayДоступен) VpnEngineKind.XRAY else null
        желаемый == VpnEngineKind.XRAY && xrayДоступен -> VpnEngineKind.XRAY
        желаемый == VpnEngineKind.SINGBOX && singboxДоступен -> VpnEngineKind.SINGBOX
        // The preferred engine is absent from the build, so Xray is tried before sing-box.
        xrayДоступен -> VpnEngineKind.XRAY
        singboxДоступен -> VpnEngineKind.SINGBOX
        else -> null
    }

    /** Внятная причина отказа для пользователя. */
    fun почемуНельзя(server: Server): String = when {
        server.protocol == ServerProtocol.HYSTERIA2 ->
            "Этот сервер работает по протоколу, которого нет в приложении. " +
                "Выберите другой — например, Автовыбор."
        else ->
            "Этот сервер приложению сейчас не по зубам. Выберите другой."
    }

    fun требуетXray(server: Server): Boolean =
        server.vless?.transport == VlessTransport.XHTTP
}
