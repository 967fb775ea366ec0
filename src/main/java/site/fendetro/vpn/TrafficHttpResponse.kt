/*
 * Holds the status code and HTTPS flag that TrafficHttpProbe reports.
 */
package site.fendetro.vpn

data class TrafficHttpResponse(
    val statusCode: Int,
    val isHttps: Boolean
)
