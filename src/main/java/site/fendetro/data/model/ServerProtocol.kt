/*
 * Enumerates the three protocols a Server can use, each matching one optional config field.
 */
package site.fendetro.data.model

import kotlinx.serialization.Serializable

/**
 * Kotlinx serialization encodes each value by its constant name.
 */
@Serializable
enum class ServerProtocol { VLESS, HYSTERIA2, SHADOWSOCKS }
