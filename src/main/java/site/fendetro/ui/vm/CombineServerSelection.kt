/*
 * Packs a nullable server, a server list and a flag into one Triple, in that order.
 */
package site.fendetro.ui.vm

import site.fendetro.data.model.Server

internal fun combineServerSelection(
    server: Server?,
    list: List<Server>,
    flag: Boolean,
): Triple<Server?, List<Server>, Boolean> = Triple(server, list, flag)
