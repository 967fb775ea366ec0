/*
 * Renders a scrollable statistics screen from two view models. It collects each model's ui state
 * with lifecycle awareness, then shows session traffic and upload/download figures from the VPN
 * state. Below that it shows remaining subscription traffic from the subscription state. Upload
 * and download go in a row or a column depending on font scale. The subscription block picks one
 * of three outputs: a failure message, an unlimited-traffic notice, or the remaining bytes with a
 * usage bar and caption.
 */
package site.fendetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import site.fendetro.data.model.formatGb
import site.fendetro.ui.components.AuroraBackground
import site.fendetro.ui.components.Hairline
import site.fendetro.ui.components.StatPill
import site.fendetro.ui.components.UsageBar
import site.fendetro.ui.theme.OrthType
import site.fendetro.ui.theme.Tokens
import site.fendetro.ui.vm.SubscriptionViewModel
import site.fendetro.ui.vm.VpnViewModel
import kotlin.ranges.coerceAtLeast

@Composable
fun StatsScreen(vpnVM: VpnViewModel, subscriptionVM: SubscriptionViewModel) {
    // Each state recomposes the screen on new emissions, and collection pauses while the lifecycle
    // is below the started state.
    val vpnState by vpnVM.ui.collectAsStateWithLifecycle()
    val subState by subscriptionVM.ui.collectAsStateWithLifecycle()
    val s = vpnState.stats

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AuroraBackground(intensity = 0.15f)

        Column(
            Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
                .padding(horizontal = Tokens.screenPadding),
        ) {
            Spacer(Modifier.height(Tokens.space40))
            Text("Статистика", style = OrthType.screenTitle)

            Spacer(Modifier.height(Tokens.space56))
            StatPill("За сессию", s.sessionTrafficGb, "ГБ")

            Spacer(Modifier.height(Tokens.space40))
            Hairline()

            Spacer(Modifier.height(Tokens.space40))
            // A font scale above 1.3, such as 1.5, stacks upload and download in a column spaced
            // 24dp apart. At 1.3 or below they share one row.
            val isFontLarge = LocalDensity.current.fontScale > 1.3f
            if (isFontLarge) {
                Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
                    StatPill("↑ Отдача", s.upFormatted)
                    StatPill("↓ Загрузка", s.downFormatted)
                }
            } else {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Equal weights split the row width into halves, and the second pill is
                    // right-aligned so the pair sits against both edges.
                    StatPill("↑ Отдача", s.upFormatted, modifier = Modifier.weight(1f))
                    StatPill("↓ Загрузка", s.downFormatted, modifier = Modifier.weight(1f), rightAlign = true)
                }
            }

            Spacer(Modifier.height(Tokens.space40))
            Hairline()

            Spacer(Modifier.height(Tokens.space40))
            val status = subState.status
            // The failure text shows when status is null, or when totalBytes is null and
            // statusFailed is set. A null totalBytes without a failure is read as unlimited
            // traffic.
            if (status == null || status.totalBytes == null) {
                Text(
                    if (status == null || subState.statusFailed)
                        "Не удалось проверить остаток трафика. Обновите подписку."
                    else
                        "Трафик без ограничения",
                    style = OrthType.body,
                    color = Tokens.textDim,
                )
            } else {
                // The else branch only runs with a non-null totalBytes. Remaining bytes are
                // clamped at zero, so a 10 GB total with 12 GB used shows 0 rather than -2.
                val left = (status.totalBytes!! - status.usedBytes).coerceAtLeast(0L)
                StatPill("Осталось", formatGb(left), "ГБ")
                Spacer(Modifier.height(Tokens.space20))
                UsageBar(frac = status.usageFraction)
                Spacer(Modifier.height(Tokens.space16))
                Text(
                    "использовано ${formatGb(status.usedBytes)} / ${formatGb(status.totalBytes!!)} ГБ",
                    style = OrthType.caption, color = Tokens.textDim,
                )
            }
            // Trailing space lets the last caption scroll clear of the bottom edge.
            Spacer(Modifier.height(Tokens.space56))
        }
    }
}
