/*
 * Builds the app's root screen: a tab area with an animated switch between tabs, a bottom tab bar,
 * an optional subscription-expiry banner above them, and full-screen overlays for servers, apps
 * and a payment or support page. Visibility of the overlays and the page lives in state holders
 * created here. Those holder objects themselves are passed to OrthNavContent, so writes there and
 * writes here change the same values. Subscription state comes from SubscriptionViewModel. A
 * once-a-minute clock and resume events feed the expiry reminder and trigger status refreshes.
 * Closing the payment page picks the refresh call from the URL it showed.
 */
package site.fendetro.ui.nav

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import site.fendetro.data.SecureStore
import site.fendetro.ui.components.AuroraBackground
import site.fendetro.ui.components.Hairline
import site.fendetro.ui.screens.AppsScreen
import site.fendetro.ui.screens.PaymentScreen
import site.fendetro.ui.screens.ServersScreen
import site.fendetro.ui.theme.OrthType
import site.fendetro.ui.theme.Tokens
import site.fendetro.ui.vm.SubscriptionViewModel
import site.fendetro.ui.vm.VpnViewModel

/**
 * Children of the outer Box are drawn in order, so the server and apps overlays paint over the tab
 * column, and the payment page, drawn last, covers everything.
 */
@Composable
fun OrthNavHost(vpnVM: VpnViewModel, subscriptionVM: SubscriptionViewModel, onConnectRequest: () -> Unit) {
    // Captured once and used both for the initial SecureStore read and when a new ticket URL is
    // saved.
    val ctx = LocalContext.current

    // последний URL тикета поддержки, хранится в SecureStore.
    // Если прочитать не удалось — null.
    val supportTicketUrlState = remember {
        // remember has no key, so the store is read once when this composable enters composition.
        // runCatching turns any exception into null. The value is not saveable, so after Activity
        // recreation it is read again from the store.
        mutableStateOf(
            runCatching { SecureStore(ctx).lastSupportTicketUrl }.getOrNull()
        )
    }
    // The delegate writes go into the same holder object that is handed to OrthNavContent below.
    var supportTicketUrl by supportTicketUrlState
    // Plain remember, unlike paymentUrl: after Activity recreation the selected tab goes back to
    // Tab.Connect.
    var tab by remember { mutableStateOf(Tab.Connect) }
    // The holder and the delegate are kept side by side: the holder is passed down, and the
    // delegate is read and written here.
    val showAppsState = remember { mutableStateOf(false) }
    var showApps by showAppsState
    val showServersState = remember { mutableStateOf(false) }
    var showServers by showServersState
    // системный жест «назад» сворачивает открытый оверлей серверов/приложений,
    // а не закрывает Activity. Сначала закрываются серверы, затем приложения.
    BackHandler(enabled = showServers || showApps) {
        if (showServers) showServers = false else showApps = false
    }
    // URL открытой страницы оплаты/поддержки (null = экран закрыт).
    // rememberSaveable — чтобы страница не терялась при пересоздании Activity.
    val paymentUrlState = rememberSaveable { mutableStateOf<String?>(null) }
    var paymentUrl by paymentUrlState
    // ключ баннера, закрытого «×»: id подписки + expiresAt. После продления
    // expiresAt меняется, ключ становится новым, и баннер снова показывается.
    var dismissedBannerKey by rememberSaveable { mutableStateOf("") }
    // текущее время — отдельное состояние, обновляется раз в минуту,
    // а не при каждой рекомпозиции.
    var nowMs by remember { mutableStateOf(System.currentTimeMillis()) }
    // Collection only runs while the lifecycle is at least STARTED. The State object itself is
    // also passed to OrthNavContent.
    val subUiState = subscriptionVM.ui.collectAsStateWithLifecycle()
    val subUi by subUiState
    // при ошибке загрузки статуса дни до окончания не считаем — баннера нет.
    val expiryDaysLeft =
        if (subUi.statusFailed) null else reminderDays(subUi.status, nowMs)
    // Built from the subscription id and expiry. If subId is 7 and expiresAt is 1700000000, the
    // key is "7:1700000000"; a null status gives a key ending in ":null".
    val bannerKey = "${subUi.subId}:${subUi.status?.expiresAt}"

    // тик раз в минуту; ключ Unit — один цикл на всю композицию.
    LaunchedEffect(Unit) {
        // The loop has no exit of its own. It stops when the composition leaves, because
        // LaunchedEffect cancels its coroutine and delay is cancellable.
        while (true) {
            // The first update comes a full minute after entry; until then nowMs is the time
            // remembered at first composition.
            delay(60_000)
            nowMs = System.currentTimeMillis()
        }
    }
    // при возврате в приложение обновляем время и перечитываем статус подписки.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // The clock is refreshed before the status reload, so the reminder is recomputed against
        // the current time even if refresh(true) fails.
        nowMs = System.currentTimeMillis()
        subscriptionVM.refresh(true)
    }

    // Root container, filled with the canvas color behind the tab column and all overlays.
    Box(Modifier.fillMaxSize().background(Tokens.canvas)) {
        Column(Modifier.fillMaxSize()) {
            // баннер скорого окончания подписки: «Продлить» открывает страницу
            // оплаты, «×» скрывает баннер для текущего bannerKey.
            if (expiryDaysLeft != null && dismissedBannerKey != bannerKey) {
                // Only exactly 1L uses the wording without a number. Any other count is
                // interpolated, e.g. 3 gives "Подписка закончится через 3 дн.".
                val msg = if (expiryDaysLeft == 1L)
                    "Подписка скоро закончится"
                else
                    "Подписка закончится через $expiryDaysLeft дн."
                // When the banner is shown it takes the status-bar inset itself, so its text is
                // not drawn under the status bar.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .background(Tokens.surface)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // weight(1f) gives the message all remaining width, which pushes both actions
                    // to the end of the row.
                    Text(msg, Modifier.weight(1f), color = Tokens.textPrimary, style = OrthType.caption)
                    // Setting paymentUrl makes the PaymentScreen block at the bottom of this
                    // function appear. Its title is then chosen from the URL that paymentPageUrl()
                    // returned.
                    Text(
                        "Продлить",
                        Modifier
                            .clickable { paymentUrl = subscriptionVM.paymentPageUrl() }
                            // минимальная зона касания 48dp.
                            .heightIn(min = 48.dp)
                            .padding(vertical = 14.dp),
                        color = Tokens.accentText,
                        style = OrthType.caption,
                    )
                    // The dismissal is stored with rememberSaveable, so it survives Activity
                    // recreation until bannerKey changes.
                    Text(
                        "×",
                        Modifier
                            .clickable { dismissedBannerKey = bannerKey }
                            .heightIn(min = 48.dp)
                            .padding(horizontal = 12.dp, vertical = 12.dp),
                        color = Tokens.textDim,
                        style = OrthType.body,
                    )
                }
                // Drawn only together with the banner, separating it from the tab content.
                Hairline()
            }
            // weight(1f) gives the tabs all height between the banner and BottomNav, keeping the
            // bar pinned at the bottom. The new tab fades and slides in over 340 ms from 1/22 of
            // its width (20 px for 440 px), while the old one fades out in 180 ms.
            Box(Modifier.weight(1f)) {
                // смена вкладок с затуханием и сдвигом; контент строится
                // по целевой вкладке анимации.
                AnimatedContent(
                    targetState = tab,
                    transitionSpec = {
                        (fadeIn(tween(340)) + slideInHorizontally(tween(340)) { it / 22 }) togetherWith
                            fadeOut(tween(180))
                    },
                    label = "tab-swipe",
                ) { target ->
                    OrthNavContent(
                        this, target, vpnVM, onConnectRequest, subscriptionVM, paymentUrlState,
                        showServersState, subUiState, showAppsState, supportTicketUrlState,
                    )
                }
            }
            // The callback only writes tab; AnimatedContent reacts to the new target state.
            BottomNav(tab) { tab = it }
        }

        // экран серверов — полноэкранный оверлей поверх вкладок с fade+slide.
        AnimatedVisibility(
            visible = showServers,
            enter = fadeIn(tween(340)) + slideInVertically(tween(340)) { it / 12 },
            exit = fadeOut(tween(300)) + slideOutVertically(tween(300)) { it / 12 },
        ) {
            // The opaque canvas background keeps the tabs beneath from showing through.
            // AuroraBackground is drawn first, at low intensity, under the list.
            Box(Modifier.fillMaxSize().background(Tokens.canvas)) {
                AuroraBackground(intensity = 0.22f)
                Column(Modifier.fillMaxSize()) {
                    // Enter and exit slide by 1/12 of the height, so on a 1200 px screen the
                    // overlay starts or ends 100 px lower. Here refresh is called without an
                    // argument, unlike the refresh(true) calls elsewhere.
                    ServersScreen(
                        vpnVM,
                        { subscriptionVM.refresh() },
                        { showServers = false },
                        subUi.isLoading,
                        // приоритет у текста обновления, иначе — ошибка загрузки.
                        subUi.refreshMessage ?: subUi.error,
                    )
                }
                // «‹ Назад» закреплён вверху оверлея под статус-баром,
                // поверх списка серверов.
                Text(
                    "‹ Назад",
                    Modifier
                        .statusBarsPadding()
                        .padding(start = Tokens.screenPadding, top = 12.dp)
                        .clickable { showServers = false }
                        .heightIn(min = 48.dp)
                        .padding(vertical = 12.dp),
                    style = OrthType.caption.copy(color = Tokens.textPrimary),
                )
            }
        }

        // экран «Приложения» — full-screen overlay с fade+slide (как серверы).
        AnimatedVisibility(
            visible = showApps,
            enter = fadeIn(tween(340)) + slideInVertically(tween(340)) { it / 12 },
            exit = fadeOut(tween(300)) + slideOutVertically(tween(300)) { it / 12 },
        ) {
            // Built the same way as the server overlay, but with no inputs. It closes only through
            // its Back text or the system back gesture.
            Box(Modifier.fillMaxSize().background(Tokens.canvas)) {
                AuroraBackground(intensity = 0.22f)
                Column(Modifier.fillMaxSize()) {
                    // AppsScreen receives no parameters from this host.
                    AppsScreen()
                }
                // кнопка «‹ Назад» закреплена вверху оверлея под статус-баром.
                Text(
                    "‹ Назад",
                    Modifier
                        .statusBarsPadding()
                        .padding(start = Tokens.screenPadding, top = 12.dp)
                        .clickable { showApps = false }
                        // минимальная зона касания 48dp.
                        .heightIn(min = 48.dp)
                        .padding(vertical = 12.dp),
                    style = OrthType.caption.copy(color = Tokens.textPrimary),
                )
            }
        }

        // полноэкранная страница оплаты/поддержки поверх всего UI;
        // заголовок выбирается по виду URL.
        val pu = paymentUrl
        // pu is a local val, so the smart cast holds. onClose also checks pu after setting
        // paymentUrl to null, and pu still holds the URL of the page being closed.
        if (pu != null) {
            // Read on each recomposition while the page is open, so it always reflects the view
            // model's current value.
            val sessionToken = subscriptionVM.checkoutSessionToken
            // The first match wins: ".../ticket/42" gives "Обращение", and a URL containing both
            // "/support?" and "/ticket/" gets "Поддержка".
            val title = when {
                "/support?" in pu    -> "Поддержка"
                "/ticket/" in pu     -> "Обращение"
                else                 -> "Оплата подписки"
            }
            // onTicketUrlCaptured updates both the shared in-memory state and SecureStore, so the
            // initial read at the top returns this URL on the next start.
            PaymentScreen(
                url = pu,
                sessionToken = sessionToken,
                title = title,
                onTicketUrlCaptured = { newTicketUrl ->
                    supportTicketUrl = newTicketUrl
                    SecureStore(ctx).lastSupportTicketUrl = newTicketUrl
                },
                onClose = {
                    paymentUrl = null
                    // после страницы покупки/продления (/buy?, /renew/) —
                    // refreshAfterPayment, иначе обычное обновление статуса.
                    if ("/buy?" in pu || "/renew/" in pu) {
                        // For example, ".../renew/abc" lands here, while ".../support?x" falls
                        // through to refresh(true).
                        subscriptionVM.refreshAfterPayment()
                    } else {
                        subscriptionVM.refresh(true)
                    }
                },
            )
        }
    }
}

/**
 * Draws a hairline and then one equal-width selectable column per Tab entry, in Tab.entries order.
 * Only the tab equal to tab is marked as selected.
 */
@Composable
private fun BottomNav(tab: Tab, onSelect: (Tab) -> Unit) {
    // при fontScale > 1 высота панели растёт: 72dp + 56dp на каждую
    // единицу масштаба сверх 1.0; при 1.0 — ровно 72dp.
    val scale = LocalDensity.current.fontScale
    // At fontScale 1.5 this is 72 + 28 = 100dp. At 0.85 the extra part is clamped to 0, giving
    // 72dp.
    val navHeight = 72.dp + 56.dp * (scale - 1f).coerceAtLeast(0f)
    Column {
        Hairline()
        // The background comes before windowInsetsPadding and height comes after it, so the row's
        // total height is navHeight plus the navigation-bar inset.
        Row(
            Modifier.fillMaxWidth().background(Tokens.canvas)    // фон до краёв
                .windowInsetsPadding(WindowInsets.navigationBars) // но не под nav-bar
                .height(navHeight),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            for (t in Tab.entries) {
                val selected = t == tab
                // remember inside the loop is positional. Because Tab.entries has a fixed order,
                // each tab keeps the same source across recompositions.
                val interaction = remember { MutableInteractionSource() }
                Column(
                    Modifier
                        .weight(1f).fillMaxHeight()
                        // вся колонка — зона нажатия с ролью Tab.
                        .selectable(
                            selected = selected,
                            interactionSource = interaction,
                            indication = null, // активная вкладка видна по цвету
                            role = Role.Tab,
                            onClick = { onSelect(t) },
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // активная вкладка — тонкая золотая линия сверху (без фона)
                    Box(
                        Modifier.fillMaxWidth().height(2.dp)
                            .background(if (selected) Tokens.gold else Color.Transparent),
                    )
                    // This spacer and the one at the end split the leftover height equally,
                    // centering the icon and label below the 2dp line.
                    Spacer(Modifier.weight(1f))
                    val tint = if (selected) Tokens.textPrimary else Tokens.textDim
                    // contentDescription is null; the Text label below names the tab.
                    Icon(t.icon, null, tint = tint, modifier = Modifier.size(22.dp))
                    Spacer(Modifier.height(5.dp))
                    // Uses the same selected and unselected colors as tint, so the icon and label
                    // always match.
                    Text(t.label, color = if (selected) Tokens.textPrimary else Tokens.textDim,
                        style = OrthType.caption.copy(fontSize = 10.sp))
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
