/*
 * Reusable Compose building blocks for the server list and stats views: a thin divider, a
 * selectable server row with a latency readout, a proportional usage bar and a labeled stat value.
 * Colors and text styles come from Tokens and OrthType, so theme changes there restyle every
 * piece. ServerRow keeps no probe state of its own: the caller passes the ping state through three
 * parameters, and the row maps them onto a single readout.
 */
package site.fendetro.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import site.fendetro.data.model.Server
import site.fendetro.ui.theme.OrthType
import site.fendetro.ui.theme.Tokens
import site.fendetro.vpn.TcpLatencyQuality
import site.fendetro.vpn.tcpLatencyQuality

@Composable
fun Hairline(modifier: Modifier = Modifier) {
    // Fills the available width at 1dp height, so the caller's modifier controls only placement
    // and margins.
    Box(modifier.fillMaxWidth().height(1.dp).background(Tokens.hairline))
}

@Composable
fun ServerRow(
    server: Server,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    pingPending: Boolean = false,
    pingProbed: Boolean = false,
    pingMs: Int? = null,
) {
    // selectable comes before padding, so the padded area is also clickable. The whole row is one
    // click target and is announced as a radio option.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .padding(vertical = 22.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ServerGlyph(server.glyph, size = 22.dp, color = if (selected) Tokens.gold else Tokens.textDim)
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets the name column take the leftover width, which pushes the latency text
        // to the row's end.
        Column(Modifier.weight(1f).padding(end = 8.dp)) {
            Text(server.name, style = OrthType.subhead, color = Tokens.textPrimary)
            if (selected) Text("Выбран", style = OrthType.caption, color = Tokens.textDim)
        }
        // Latency readout: the live ms with a color hint once probed, otherwise a
        // pending tick while the TCP probe is in flight.
        when {
            // Branch order matters. A probed, positive value wins over the pending tick. A probed
            // result with a null or zero value that is not pending shows no response. For example,
            // pingProbed=true, pingMs=0 and pingPending=false reaches the "Нет ответа" branch.
            pingProbed && pingMs != null && pingMs > 0 -> {
                val color by animateColorAsState(
                    when (tcpLatencyQuality(pingProbed, pingMs)) {
                        TcpLatencyQuality.FAST -> Tokens.pingFast
                        TcpLatencyQuality.NORMAL -> Tokens.pingMid
                        else -> Tokens.textDim
                    },
                    animationSpec = tween(420), label = "ping-color",
                )
                val alpha by animateFloatAsState(1f, animationSpec = tween(420), label = "ping-alpha")
                // A value of 1600 renders as "1600 мс · медленно", while exactly 1500 gets no
                // suffix.
                val slowTag = if (pingMs > 1500) " · медленно" else ""
                Text(
                    "$pingMs мс$slowTag",
                    style = OrthType.caption,
                    color = color,
                    modifier = Modifier.alpha(alpha),
                )
            }
            pingPending -> Text("…", style = OrthType.caption, color = Tokens.textDim)
            pingProbed -> Text("Нет ответа", style = OrthType.caption, color = Tokens.textDim)
            else -> Text("—", style = OrthType.caption, color = Tokens.textDim)
        }
    }
}

@Composable
fun UsageBar(frac: Float, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(3.dp).background(Tokens.textPrimary.copy(alpha = 0.08f))) {
        // The fill width is the clamped fraction of the track, so a frac of 1.4 fills the bar and
        // -0.2 leaves it empty.
        Box(Modifier.fillMaxWidth(frac.coerceIn(0f, 1f)).height(3.dp).background(Tokens.gold))
    }
}

@Composable
fun StatPill(label: String, value: String, sub: String? = null, modifier: Modifier = Modifier, rightAlign: Boolean = false) {
    // rightAlign flips both the column alignment and the value's text alignment, keeping label and
    // number on the same edge.
    Column(modifier, horizontalAlignment = if (rightAlign) Alignment.End else Alignment.Start) {
        Text(label.uppercase(), style = OrthType.caption.copy(letterSpacing = 0.18.em), color = Tokens.textDim)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, style = OrthType.statNumber, textAlign = if (rightAlign) TextAlign.End else TextAlign.Start)
            if (sub != null) {
                Spacer(Modifier.width(8.dp))
                // With the row aligned to the bottom, this padding raises the caption above the
                // large number's bottom edge.
                Text(sub, style = OrthType.caption, color = Tokens.textDim, modifier = Modifier.padding(bottom = 10.dp))
            }
        }
    }
}
