/*
 * Passes the URL to TrafficHttpProbe.get and returns its nullable response unchanged.
 */
package site.fendetro.ui.vm

import site.fendetro.vpn.TrafficHttpProbe
import site.fendetro.vpn.TrafficHttpResponse

internal suspend fun probeTunnelHealth(url: String): TrafficHttpResponse? = TrafficHttpProbe.get(url)
