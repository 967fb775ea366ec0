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
