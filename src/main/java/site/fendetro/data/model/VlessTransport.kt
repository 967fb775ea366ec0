/*
 * Transport choices for a VLESS connection, serialized by constant name.
 */
package site.fendetro.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class VlessTransport {
    TCP,
    HTTP,
    GRPC,
    WS,
    XHTTP
}
