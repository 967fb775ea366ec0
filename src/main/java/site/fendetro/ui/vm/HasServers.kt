/*
 * True only for a non-empty list; awaitServerList uses it as its filter.
 */
package site.fendetro.ui.vm

import site.fendetro.data.model.Server

internal fun hasServers(list: List<Server>): Boolean = list.isNotEmpty()
