/*
 * Draws the VPN connect screen as one composable that redraws from the view model's UI state,
 * collected with lifecycle awareness. Status drives the headline, helper text, button label, lamp
 * look and background intensity, and a one-second ticker keeps the session time moving while
 * connected. Connecting, server choice, subscription refresh and renewal are handed to the
 * caller's callbacks; only disconnecting and marking the renewal page as opened go straight to the
 * view model. Screen height and font scale switch between a compact and a regular layout.
 */
package site.fendetro.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import site.fendetro.ui.components.AuroraBackground
import site.fendetro.ui.components.GhostButton
import site.fendetro.ui.components.Lampada
import site.fendetro.ui.components.LampadaState
import site.fendetro.ui.theme.OrthType
import site.fendetro.ui.theme.Tokens
import site.fendetro.ui.vm.VpnViewModel
import site.fendetro.vpn.VpnStatus

@Composable
fun ConnectScreen(
    vpnVM: VpnViewModel,
    onConnectRequest: () -> Unit,
    onServerClick: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onSecondary: () -> Unit = {},
    refreshingSubscription: Boolean = false,
    footnote: String? = null,
) {
    val state by vpnVM.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Screens shorter than 740dp get a 64dp lamp and an 8dp top gap instead of 128dp and 24dp.
    val compactHeight = LocalConfiguration.current.screenHeightDp < 740
    // Above 1.3× font scale the two subscription buttons stack vertically instead of sharing one
    // row.
    val extraLargeFont = LocalDensity.current.fontScale > 1.3f
    // Only bumped so that reading it forces a recomposition each second; its value is never shown.
    var sessionTicker by remember { mutableStateOf(0L) }
    // Keyed on status, so the loop is cancelled and restarted on every status change; it runs only
    // while connected and exits once the delegated state read sees another status.
    LaunchedEffect(state.status) {
        while (state.status == VpnStatus.CONNECTED) {
            delay(1_000)
            sessionTicker++
        }
    }
    val connected = state.status == VpnStatus.CONNECTED
    // ERROR gets its own headline, but any status not listed here falls into the disconnected
    // text.
    val shortLabel = when (state.status) {
        VpnStatus.CONNECTED -> "Подключено"
        VpnStatus.CONNECTING -> "Подключаемся…"
        VpnStatus.DISCONNECTING -> "Отключаемся…"
        VpnStatus.ERROR -> "Не удалось подключиться"
        else -> "VPN отключён"
    }
    // ERROR has no case here, so after a failure the button reads as a fresh connect.
    val buttonLabel = when (state.status) {
        VpnStatus.CONNECTED -> "Отключить"
        VpnStatus.CONNECTING -> "Отменить подключение"
        VpnStatus.DISCONNECTING -> "Отключаемся…"
        else -> "Подключить"
    }
    // Only CONNECTED and CONNECTING light the lamp; DISCONNECTING and ERROR both show it dark.
    val lampadaState = when (state.status) {
        VpnStatus.CONNECTED -> LampadaState.Lit
        VpnStatus.CONNECTING -> LampadaState.Kindling
        else -> LampadaState.Dark
    }
    // Auto mode hides the chosen server behind a fixed label; otherwise the selected name is
    // shown, or a prompt when none is selected.
    val currentServerName = if (state.isAutoMode) "Автовыбор"
        else (state.selectedServer?.name ?: "Выберите сервер")

    Box(Modifier.fillMaxSize()) {
        // The background glows at 0.5 when connected and 0.15 in every other state.
        AuroraBackground(intensity = if (connected) 0.5f else 0.15f)
        // Vertical scrolling keeps the lower buttons reachable when a short screen or large font
        // overflows the height.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Tokens.screenPadding, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Orthodox VPN",
                style = OrthType.subhead,
                color = Tokens.textPrimary,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(if (compactHeight) 8.dp else 24.dp))
            Lampada(state = lampadaState, diameter = if (compactHeight) 64.dp else 128.dp)
            Spacer(Modifier.height(16.dp))
            Text(
                text = shortLabel,
                style = OrthType.screenTitle,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            // Order matters: the degraded check must come before the plain connected case or its
            // message would never appear, and ERROR prefers the view model's own error text over
            // the generic retry hint.
            val helper = when {
                state.status == VpnStatus.ERROR ->
                    state.error ?: "Попробуйте ещё раз или выберите другой сервер."
                connected && state.stats.isDegraded -> "Связь нестабильна. Проверяем соединение."
                connected -> "Соединение защищено"
                state.status == VpnStatus.CONNECTING -> "Проверяем сервер и устанавливаем соединение"
                else -> "Нажмите «Подключить» — остальное сделает автовыбор."
            }
            Text(
                text = helper,
                style = OrthType.body,
                color = Tokens.textDim,
                textAlign = TextAlign.Center,
            )
            if (connected) {
                Spacer(Modifier.height(8.dp))
                // Reading the tick makes the session time below refresh every second.
                @Suppress("UNUSED_EXPRESSION") sessionTicker
                Text(
                    text = state.stats.formatSession(),
                    style = OrthType.caption,
                    color = Tokens.textDim,
                )
            }

            Spacer(Modifier.height(24.dp))
            // The server card is disabled while the status is transitioning, so the server cannot
            // be changed mid-connect or mid-disconnect.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Tokens.surface, RoundedCornerShape(15.dp))
                    .clickable(
                        role = Role.Button,
                        enabled = !state.status.isTransitioning,
                        onClick = onServerClick,
                    )
                    .heightIn(min = 88.dp)
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(text = "Сервер подключения", style = OrthType.caption, color = Tokens.textDim)
                    Spacer(Modifier.height(4.dp))
                    Text(text = currentServerName, style = OrthType.subhead, color = Tokens.textPrimary)
                    // In auto mode while connected, the server that was actually picked appears
                    // under the auto label; the null check in the same condition guards the `!!`
                    // below.
                    if (state.isAutoMode && connected && state.selectedServer != null) {
                        Text(
                            text = state.selectedServer!!.name,
                            style = OrthType.caption,
                            color = Tokens.textDim,
                        )
                    }
                }
                Icon(Icons.Outlined.ExpandMore, contentDescription = null, tint = Tokens.textDim)
            }

            Spacer(Modifier.height(16.dp))
            // Pressing while active or CONNECTING calls disconnect directly, so the same button
            // cancels a pending connect; any other status asks the caller to start connecting,
            // which may first need permission or a server. The button is disabled only while
            // DISCONNECTING.
            GhostButton(
                label = buttonLabel,
                onClick = {
                    if (state.status.isActive || state.status == VpnStatus.CONNECTING) {
                        vpnVM.disconnect()
                    } else {
                        onConnectRequest()
                    }
                },
                accent = connected,
                enabled = state.status != VpnStatus.DISCONNECTING,
            )

            // Both branches render the same two buttons; only the arrangement differs, so changes
            // to labels or callbacks must be made in both.
            if (extraLargeFont) {
                // Refresh is disabled while a subscription refresh is running, which prevents
                // overlapping requests from repeated taps.
                TextButton(
                    onClick = onRefresh,
                    enabled = !refreshingSubscription,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                ) {
                    Text(
                        text = if (refreshingSubscription) "Обновляем…" else "Обновить подписку",
                        textAlign = TextAlign.Center,
                        color = Tokens.textPrimary,
                    )
                }
                TextButton(
                    onClick = onSecondary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                ) {
                    Text(
                        text = "Продлить подписку",
                        textAlign = TextAlign.Center,
                        color = Tokens.textPrimary,
                    )
                }
            } else {
                // In the row layout each button takes equal width via weight(1f), with an 8dp gap
                // and top alignment so wrapped labels line up.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    TextButton(
                        onClick = onRefresh,
                        enabled = !refreshingSubscription,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                    ) {
                        Text(
                            text = if (refreshingSubscription) "Обновляем…" else "Обновить подписку",
                            textAlign = TextAlign.Center,
                            color = Tokens.textPrimary,
                        )
                    }
                    TextButton(
                        onClick = onSecondary,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                    ) {
                        Text(
                            text = "Продлить подписку",
                            textAlign = TextAlign.Center,
                            color = Tokens.textPrimary,
                        )
                    }
                }
            }
            // The footnote is optional and takes no space when null.
            if (footnote != null) {
                Text(
                    text = footnote,
                    style = OrthType.caption,
                    color = Tokens.textDim,
                    textAlign = TextAlign.Center,
                )
            }
            // When the state carries a renewal URL, a notice and a browser button are added
            // beneath everything else.
            state.открытьВБраузере?.let { browserUrl ->
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "Подписка закончилась. Доступно продление.",
                    style = OrthType.body,
                    color = Tokens.textPrimary,
                )
                TextButton(
                    onClick = {
                        runCatching {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl)),
                            )
                        }.onSuccess { vpnVM.страницаОткрыта() }
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Text(
                        text = "Продлить в браузере",
                        textAlign = TextAlign.Center,
                        color = Tokens.textPrimary,
                    )
                }
            }

            // Bottom padding so the last element does not sit flush against the end of the scroll
            // area.
            Spacer(Modifier.height(24.dp))
        }
    }
}
