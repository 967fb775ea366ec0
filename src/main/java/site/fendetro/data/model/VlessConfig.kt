/*
 * Serializable settings for one VLESS connection; only uuid is required.
 */
package site.fendetro.data.model

import kotlinx.serialization.Serializable

/**
 * Missing fields take defaults: transport TCP, fingerprint firefox, all others null.
 */
@Serializable
data class VlessConfig(
    val uuid: String,
    val flow: String? = null,
    val transport: VlessTransport = VlessTransport.TCP,
    val realityPublicKey: String? = null,
    val realityShortId: String? = null,
    val sni: String? = null,
    val fingerprint: String? = "firefox",
    val serviceName: String? = null,  // gRPC service name
    val path: String? = null,
    val xhttpMode: String? = null,
    val xhttpHost: String? = null
)
