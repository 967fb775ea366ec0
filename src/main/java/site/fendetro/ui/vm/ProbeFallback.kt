/*
 * Hands the application's filesDir absolute path and the fallback servers to ПробаУзлов.замерить,
 * suspending until it returns a map from String keys to nullable Int values.
 */
package site.fendetro.ui.vm

import android.app.Application

import site.fendetro.data.model.Server
import site.fendetro.vpn.ПробаУзлов

internal suspend fun VpnViewModel.probeFallback(fallback: List<Server>): Map<String, Int?> =
    ПробаУзлов.замерить(getApplication<Application>().filesDir.absolutePath, fallback)
