/*
 * Renders the subscription screen as a scrolling column driven by the SubscriptionViewModel's UI
 * state, and forces a refresh when the screen enters composition and again on each press of the
 * refresh button. The status area picks one of four branches by whether a status exists, whether
 * the last check failed, and whether the plan is active and within its traffic limit. Both the
 * active and the renewal branches end in RenewChoice, which hands in-app renewal to onOpenPayment
 * and Telegram renewal to an ACTION_VIEW intent. Switching or removing a subscription first asks
 * the optional VpnViewModel to disconnect. A bypass toggle appears only when that view model is
 * present and its server list yields a bypass node, and the toggle saves its value through
 * SettingsStore.
 */
package site.fendetro.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import site.fendetro.data.SettingsStore
import site.fendetro.data.model.SubRef
import site.fendetro.data.model.formatGb
import site.fendetro.ui.components.AuroraBackground
import site.fendetro.ui.components.GhostButton
import site.fendetro.ui.components.Hairline
import site.fendetro.ui.components.UsageBar
import site.fendetro.ui.theme.OrthType
import site.fendetro.ui.theme.Tokens
import site.fendetro.ui.vm.SubscriptionViewModel
import site.fendetro.ui.vm.VpnViewModel
import site.fendetro.vpn.БелыеСписки

/**
 * Экран подписки: статус, остаток трафика, выбор способа продления.
 *
 * Показывает:
 *  - статус активности, тариф, срок действия;
 *  - остаток трафика — крупным числом и полосой [UsageBar];
 *  - выбор продления: в приложении или в Telegram.
 */
@Composable
fun SubscriptionScreen(
    subscriptionVM: SubscriptionViewModel,
    vpnVM: VpnViewModel? = null,
    onOpenPayment: (inApp: Boolean) -> Unit,
) {
    // State is collected from subscriptionVM.ui only while the lifecycle is at least started, so
    // every read below uses the latest snapshot; status is nullable and decides which branch the
    // status block takes.
    val state by subscriptionVM.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val status = state.status

    // При открытии экрана сразу запрашиваем свежие данные.
    LaunchedEffect(Unit) { subscriptionVM.refresh(принудительно = true) }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AuroraBackground(intensity = 0.15f)
        // The column scrolls vertically and pads past the status bar, so the lower controls,
        // including the bypass toggle and the remove button, remain scrollable into view on short
        // displays.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Tokens.screenPadding),
        ) {
            Spacer(Modifier.height(Tokens.space40))
            Text("Подписка", style = OrthType.screenTitle)
            // The button is disabled while isLoading is true, so it cannot start another forced
            // refresh until the current one ends; its label switches to the in-progress text at
            // the same time.
            TextButton(
                onClick = { subscriptionVM.refresh(принудительно = true) },
                enabled = !state.isLoading,
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text(
                    text = if (state.isLoading) "Обновляем подписку…" else "Обновить подписку",
                    color = Tokens.textPrimary,
                )
            }
            (when {
                // Only one caption is shown, chosen by priority: loading beats refreshMessage,
                // which beats error, which beats statusFailed; a failed check that also set error
                // shows the error text, and with none of them set the let block is skipped and
                // nothing is drawn.
                state.isLoading -> "Проверяем срок, оплату и список серверов. Дождитесь результата."
                state.refreshMessage != null -> state.refreshMessage
                state.error != null -> state.error
                state.statusFailed -> "Нет свежих данных. Сохранённые настройки не изменены."
                else -> null
            })?.let { message ->
                Text(
                    text = message,
                    color = Tokens.textDim,
                    style = OrthType.caption,
                )
            }
            Spacer(Modifier.height(24.dp))

            // Несколько подписок — явное переключение между ними.
            if (state.subs.size > 1) {
                // The picker and its dividers appear only with two or more subscriptions; vpnVM
                // may be null, in which case a selection only calls switchTo.
                SubPicker(
                    subs = state.subs,
                    selectedId = state.subId,
                    onSelect = {
                        // Отключаем VPN до смены подписки.
                        vpnVM?.disconnect()
                        subscriptionVM.switchTo(it)
                    },
                )
                Spacer(Modifier.height(Tokens.space40))
                Hairline()
                Spacer(Modifier.height(Tokens.space40))
            }

            // Проверка не удалась, но есть сохранённый статус — показываем его с пометкой.
            if (state.statusFailed && status != null) {
                // This warning and the saved status can show together, because a non-null status
                // with statusFailed still falls into the active or the renewal branch below.
                Text(
                    "Не удалось проверить продление. Показаны сохранённые данные.",
                    color = Tokens.accentText,
                    style = OrthType.body,
                )
                Spacer(Modifier.height(Tokens.space20))
            }

            // Branch order matters: a null status is split into the failure and still-loading
            // cases first, so later branches read status without null checks; a status reaches the
            // detailed view only when it is active and not over limit, and every other status
            // lands in the renewal branch.
            if (status == null && state.statusFailed) {
                Text("Не удалось загрузить статус", color = Tokens.textDim, style = OrthType.body)
                Spacer(Modifier.height(Tokens.space20))
            } else if (status == null) {
                // Статуса ещё нет и ошибки не было — данные грузятся.
                Text("Статус загружается…", color = Tokens.textDim, style = OrthType.body)
            } else if (!status.overLimit && status.isActive) {
                Text(
                    text = "Активна",
                    style = OrthType.subhead,
                    color = Tokens.accentText,
                )
                status.planName?.let {
                    Spacer(Modifier.height(4.dp))
                    Text(it, style = OrthType.caption, color = Tokens.textDim)
                }
                Spacer(Modifier.height(Tokens.space40))
                Hairline()
                Spacer(Modifier.height(Tokens.space40))
                // When expiresAt is null the whole block is skipped, including the days-left
                // reminder, even if daysLeft is set; take(10) keeps at most the first ten
                // characters and shows shorter strings whole.
                status.expiresAt?.let { exp ->
                    Text("Доступ действует до", style = OrthType.caption, color = Tokens.textDim)
                    Spacer(Modifier.height(6.dp))
                    // Только дата, без времени.
                    Text(exp.take(10), style = OrthType.subhead)
                    // Осталось три дня или меньше — напоминание о продлении.
                    status.daysLeft?.let { d ->
                        if (d <= 3) {
                            // Reached only for daysLeft of three or less: zero or a negative value
                            // gives the expires-today text, d = 2 gives the two-days text, and d =
                            // 4 shows no reminder at all.
                            Spacer(Modifier.height(6.dp))
                            Text(
                                text = if (d <= 0) "Истекает сегодня — продлите, чтобы не потерять доступ"
                                       else "Осталось $d дн. — продлите заранее",
                                color = Tokens.accentText,
                                style = OrthType.caption,
                            )
                        }
                    }
                    Spacer(Modifier.height(Tokens.space40))
                }
                // Usage figures need a total; with a null totalBytes the numbers, the bar and the
                // remaining caption are all hidden and the screen goes straight to the renewal
                // buttons.
                val total = status.totalBytes
                if (total != null) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                        // Used and total are both byte counts formatted by formatGb; only the
                        // total carries the unit suffix, so the row reads as used over total.
                        Text(formatGb(status.usedBytes), style = OrthType.statNumber)
                        Text(
                            " / ${formatGb(total)} ГБ",
                            style = OrthType.body,
                            color = Tokens.textDim,
                            modifier = Modifier.padding(bottom = 10.dp),
                        )
                    }
                    Spacer(Modifier.height(Tokens.space20))
                    // The bar takes usageFraction from the status rather than a value computed
                    // from the numbers shown above it.
                    UsageBar(frac = status.usageFraction)
                    Spacer(Modifier.height(Tokens.space16))
                    // remainingGb is a byte count, total minus used, passed to formatGb like the
                    // other figures; coerceAtLeast keeps it from going negative, so a total of 10
                    // with 12 used gives 0.
                    val remainingGb = (total - status.usedBytes).coerceAtLeast(0L)
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "осталось ${formatGb(remainingGb)} ГБ",
                            style = OrthType.caption,
                            color = Tokens.textDim,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                Spacer(Modifier.height(Tokens.space56))
                // Active subscriptions get the same renewal choices as inactive ones, placed after
                // the usage details.
                RenewChoice(context, subscriptionVM, onOpenPayment)
            } else {
                // Лимит исчерпан ИЛИ подписка неактивна — показываем продление.
                val title = if (status.overLimit) "Лимит исчерпан" else "Подписка неактивна"
                // When a status is both over limit and inactive, the over-limit title and hint are
                // shown, because both choices test overLimit first.
                Text(
                    text = title,
                    style = OrthType.subhead,
                    color = Tokens.accentText,
                )
                Spacer(Modifier.height(Tokens.space20))
                val hint = if (status.overLimit)
                    "Трафик за период израсходован. Продлите подписку, чтобы продолжить."
                else
                    "Срок подписки закончился. После оплаты нажмите «Обновить подписку» — ссылка останется прежней."
                Text(hint, style = OrthType.body, color = Tokens.textDim)
                Spacer(Modifier.height(Tokens.space40))
                RenewChoice(context, subscriptionVM, onOpenPayment)
            }

            Spacer(Modifier.height(Tokens.space20))
            // This button passes inApp = false, unlike the in-app renewal button, and it is shown
            // under every status branch, including while loading.
            GhostButton(
                label = "Купить ещё подписку",
                onClick = { onOpenPayment(false) },
            )

            // Обход белых списков: показывается, только если есть узел обхода.
            ОбходБелыхСписков(vpnVM)

            Spacer(Modifier.height(Tokens.space40))
            Hairline()
            Spacer(Modifier.height(Tokens.space20))
            // The label depends on whether other subscriptions exist, but the action is the same
            // logout call either way, preceded by a VPN disconnect when vpnVM is present.
            val logoutText = if (state.subs.size > 1) "Убрать эту подписку" else "Удалить подписку"
            GhostButton(
                label = logoutText,
                onClick = {
                    // Отключаем VPN перед выходом.
                    vpnVM?.disconnect()
                    subscriptionVM.logout()
                },
            )
            Spacer(Modifier.height(Tokens.space56))
        }
    }
}

/**
 * Переключатель подписок; показывается при двух и более.
 * Выбранная подсвечена и не нажимается.
 */
@Composable
private fun SubPicker(
    subs: List<SubRef>,
    selectedId: String?,
    onSelect: (String) -> Unit,
) {
    // Each SubRef gets a plain Row inside the caller's scrolling column, drawn in list order.
    Text("Ваши подписки", style = OrthType.caption, color = Tokens.textDim)
    subs.forEach { sub ->
        val isSel = sub.id == selectedId
        // clickable is disabled on the selected row, so tapping the current subscription never
        // calls onSelect; with a null selectedId no row matches and every row is tappable.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !isSel) { onSelect(sub.id) }
                .padding(vertical = 18.dp),
        ) {
            Text(
                text = sub.title,
                style = OrthType.subhead,
                color = if (isSel) Tokens.gold else Tokens.textPrimary,
                modifier = Modifier.weight(1f),
            )
            // Оставшиеся дни или «истекла».
            val d = sub.daysLeft
            // A null daysLeft shows a dash, zero or below shows the expired label and positive
            // values show the count; the gold colour covers every value of three or less, so an
            // expired entry is highlighted just like one with 3 days.
            Text(
                text = when {
                    d == null -> "—"
                    d <= 0 -> "истекла"
                    else -> "$d дн."
                },
                style = OrthType.caption,
                color = if (d != null && d <= 3) Tokens.gold else Tokens.textDim,
            )
        }
    }
}

/**
 * The accented in-app button defers to the caller through onOpenPayment(true), while the Telegram
 * button opens telegramRenewUrl from the view model in another app.
 */
@Composable
private fun RenewChoice(
    context: Context,
    vm: SubscriptionViewModel,
    onOpenPayment: (inApp: Boolean) -> Unit,
) {
    // Продление внутри приложения.
    GhostButton(
        label = "Продлить в приложении",
        onClick = { onOpenPayment(true) },
        accent = true,
    )
    Spacer(Modifier.height(Tokens.space16))
    // Продление через Telegram — внешняя ссылка.
    GhostButton(
        label = "Продлить в Telegram",
        onClick = { openRenew(context, vm.telegramRenewUrl) },
    )
}

/** Открыть ссылку продления через Intent.ACTION_VIEW. */
private fun openRenew(context: Context, url: String) {
    // ACTION_VIEW hands the parsed link to whichever app the system resolves for it, started from
    // the context passed in.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    context.startActivity(intent)
}

/**
 * Переключатель «обход белых списков». Показывается, только если есть
 * [VpnViewModel] и в списке серверов найден узел обхода
 * ([БелыеСписки.узелОбхода]).
 */
@Composable
private fun ОбходБелыхСписков(vpnVM: VpnViewModel?) {
    // Both early returns come before any remember call, so with no view model or no bypass node
    // this function adds nothing to the layout, not even its divider.
    if (vpnVM == null) return
    val state by vpnVM.ui.collectAsStateWithLifecycle()
    // Узел обхода из списка серверов; без него переключатель не показываем.
    val bypass = БелыеСписки.узелОбхода(state.servers) ?: return
    val context = LocalContext.current
    // The SettingsStore is remembered only while this toggle stays in composition; if the bypass
    // node disappears and returns, a new store instance is created.
    val store = remember { SettingsStore(context) }
    // The scope runs the save coroutine; the initial = true passed to collectAsState makes the
    // switch show as on until the store's flow emits its first value.
    val scope = rememberCoroutineScope()
    // По умолчанию включено.
    val enabled by store.обходБелыхСписков.collectAsState(initial = true)

    Spacer(Modifier.height(Tokens.space40))
    Hairline()
    Spacer(Modifier.height(Tokens.space20))
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Обходить белые списки", style = OrthType.body)
            // state.белыеСписки switches both the caption text and its colour: when set, the
            // caption names bypass.name as the route in use, in gold; otherwise it describes
            // switching to that node on its own, in the dim colour.
            val status = if (state.белыеСписки) "сейчас работает: идём через «${bypass.name}»"
                else "если в регионе оставят только разрешённые сайты — сам уйду на «${bypass.name}» и вернусь, когда отпустит"
            Text(status, style = OrthType.caption, color = if (state.белыеСписки) Tokens.gold else Tokens.textDim)
        }
        // The switch keeps no local state: a toggle launches setОбходБелыхСписков in the
        // remembered scope, and the shown position changes only when the store's flow emits the
        // new value.
        Switch(
            checked = enabled,
            onCheckedChange = { v -> scope.launch { store.setОбходБелыхСписков(v) } },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Tokens.canvas,
                checkedTrackColor = Tokens.gold,
                uncheckedThumbColor = Tokens.textDim,
                uncheckedTrackColor = Tokens.canvas,
            ),
        )
    }
}
