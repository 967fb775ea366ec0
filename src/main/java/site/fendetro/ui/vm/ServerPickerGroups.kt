package site.fendetro.ui.vm

import site.fendetro.data.model.Server

/**
 * The three lists never share a server.
 */
data class ServerPickerGroups(
    val ordinary: List<Server>,
    val reserve: List<Server>,
    val extras: List<Server>,
)

/**
 * Keeps one server per id, then splits them into ordinary, reserve and neural-network extras;
 * extras appear in neither the ordinary nor the reserve list.
 */
fun groupServersForPicker(
    servers: List<Server>,
    failedProbeIds: Set<String>,
    tcpLatencies: Map<String, Int?>,
): ServerPickerGroups {
    // distinctBy keeps the first occurrence of each id, so earlier duplicates win.
    val unique = servers.distinctBy { server -> server.id }
    // Ordinary puts servers without a failed probe first, then orders by TCP latency with
    // unmeasured ones last, then by name. Reserve and extras keep input order.
    return ServerPickerGroups(
        ordinary =
            unique
                .filterNot { server -> server.белыйРезерв || server.нейросети }
                .sortedWith(
                    compareBy(
                        { server -> server.id in failedProbeIds },
                        { server -> tcpLatencies[server.id] ?: Int.MAX_VALUE },
                        { server -> server.name },
                    )
                ),
        reserve = unique.filter { server -> server.белыйРезерв && !server.нейросети },
        extras = unique.filter { server -> server.нейросети },
    )
}
