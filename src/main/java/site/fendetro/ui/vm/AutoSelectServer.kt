/*
 * Suspends while the view model's settings run selectAutoServer, returning nothing.
 */
package site.fendetro.ui.vm

internal suspend fun VpnViewModel.autoSelectServer() {
    settings.selectAutoServer()
}
