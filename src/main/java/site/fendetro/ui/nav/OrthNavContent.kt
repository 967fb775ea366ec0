/*
 * Shows the screen for the selected tab and turns each screen's callbacks into writes to state
 * objects owned by the caller. Payment, support and last-ticket links all land in paymentUrlState,
 * so one URL holder serves every page-opening action. The server and per-app flags are only ever
 * set to true here and are never cleared.
 */
package site.fendetro.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import site.fendetro.ui.screens.ConnectScreen
import site.fendetro.ui.screens.SettingsScreen
import site.fendetro.ui.screens.StatsScreen
import site.fendetro.ui.screens.SubscriptionScreen
import site.fendetro.ui.vm.SubscriptionUiState
import site.fendetro.ui.vm.SubscriptionViewModel
import site.fendetro.ui.vm.VpnViewModel

@Composable
internal fun OrthNavContent(
    animatedContentScope: AnimatedContentScope,
    current: Tab,
    vpnVM: VpnViewModel,
    onConnectRequest: () -> Unit,
    subscriptionVM: SubscriptionViewModel,
    paymentUrlState: MutableState<String?>,
    showServersState: MutableState<Boolean>,
    subscriptionState: State<SubscriptionUiState>,
    showAppsState: MutableState<Boolean>,
    lastSupportTicketUrlState: MutableState<String?>
) {
    when (current) {
        // The refresh status text wins over the error when both exist. Reading
        // subscriptionState.value during composition makes this screen recompose when the
        // subscription state changes.
        Tab.Connect -> ConnectScreen(
            vpnVM = vpnVM,
            onConnectRequest = onConnectRequest,
            onServerClick = { showServersState.value = true },
            onRefresh = { subscriptionVM.refresh(true) },
            onSecondary = { paymentUrlState.value = subscriptionVM.supportPageUrl() },
            refreshingSubscription = subscriptionState.value.isLoading,
            footnote = subscriptionState.value.refreshMessage ?: subscriptionState.value.error
        )

        Tab.Stats -> StatsScreen(vpnVM = vpnVM, subscriptionVM = subscriptionVM)

        // A URL from the subscription screen is passed through paymentPageUrl before it is stored.
        Tab.Subscription -> SubscriptionScreen(
            subscriptionVM = subscriptionVM,
            vpnVM = vpnVM,
            onOpenPayment = { url ->
                paymentUrlState.value = subscriptionVM.paymentPageUrl(url)
            }
        )

        // The last-ticket callback reads the ticket URL at click time, so it writes null into
        // paymentUrlState when no ticket URL is held.
        Tab.Settings -> SettingsScreen(
            subscriptionVM = subscriptionVM,
            onOpenPerAppRouting = { showAppsState.value = true },
            onOpenTickets = { paymentUrlState.value = subscriptionVM.supportPageUrl() },
            lastSupportTicketUrl = lastSupportTicketUrlState.value,
            onOpenLastTicket = { paymentUrlState.value = lastSupportTicketUrlState.value }
        )
    }
}
