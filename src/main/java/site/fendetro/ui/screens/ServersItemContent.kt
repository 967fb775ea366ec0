/*
 * Renders the first item of the server list: the title, a hint, a warning that appears only while
 * the VPN status is active, an auto-selection row styled as a radio option, and a button that
 * starts a TCP latency check. Each read of the UI goes through the State delegate, so the block
 * recomposes on every VpnUiState change. Tapping the auto row calls selectAutoMode before
 * onSelected, so the view model already holds auto mode when the caller reacts. The ping button
 * only calls measureLatencies; its enabled flag and label follow isMeasuring from the state.
 */
package site.fendetro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import site.fendetro.ui.theme.OrthType
import site.fendetro.ui.theme.Tokens
import site.fendetro.ui.vm.VpnUiState
import site.fendetro.ui.vm.VpnViewModel

/**
 * Первый блок [ServersScreen]: заголовок экрана, автовыбор и кнопка проверки пинга.
 */
@Composable
internal fun LazyItemScope.ServersIntroItem(
    vpnVM: VpnViewModel,
    onSelected: () -> Unit,
    uiState: State<VpnUiState>,
) {
    // The delegate reads uiState.value each time ui is used, so this composable subscribes to the
    // state and redraws when isAutoMode, isMeasuring or status change.
    val ui by uiState
    Text(
        text = "Выбор сервера",
        style = OrthType.screenTitle,
    )
    Spacer(Modifier.height(8.dp))
    Text(
        text = "Оставьте автовыбор — приложение проверит соединение за вас.",
        color = Tokens.textDim,
        style = OrthType.body,
    )
    Spacer(Modifier.height(24.dp))
    // The warning and its 16 dp spacer appear together only while status.isActive is true;
    // otherwise the auto row follows the 24 dp gap directly.
    if (ui.status.isActive) {
        Text(
            text = "При смене сервера VPN отключится. Затем нажмите «Подключить» на главной.",
            color = Tokens.textPrimary,
            style = OrthType.caption,
        )
        Spacer(Modifier.height(16.dp))
    }
    // Строка автовыбора
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Tokens.surface, RoundedCornerShape(15.dp))
            .border(
                1.dp,
                if (ui.isAutoMode) Tokens.textPrimary else Tokens.hairline,
                RoundedCornerShape(15.dp),
            )
            .selectable(
                selected = ui.isAutoMode,
                onClick = {
                    vpnVM.selectAutoMode()
                    onSelected()
                },
                role = Role.RadioButton,
            )
            .heightIn(min = 88.dp)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width left after the radio button, keeping the
        // button pinned to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Автовыбор",
                style = OrthType.subhead,
                color = Tokens.textPrimary,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Сначала обычные серверы. Резерв — только если они не работают.",
                style = OrthType.caption,
                color = Tokens.textDim,
            )
        }
        // onClick is null because the enclosing Row's selectable modifier already handles taps
        // with Role.RadioButton; the button only mirrors isAutoMode.
        RadioButton(
            selected = ui.isAutoMode,
            onClick = null,
            colors = RadioButtonDefaults.colors(selectedColor = Tokens.textPrimary),
        )
    }
    Spacer(Modifier.height(16.dp))
    // Кнопка TCP-проверки
    Text(
        text = "TCP-пинг — время отклика сервера, не проверка доступа к сайтам.",
        color = Tokens.textDim,
        style = OrthType.caption,
    )
    // The button is disabled while a measurement runs or the status is transitioning, so a second
    // measureLatencies call cannot start from here during either.
    TextButton(
        onClick = { vpnVM.measureLatencies() },
        enabled = !ui.isMeasuring && !ui.status.isTransitioning,
        modifier = Modifier.heightIn(min = 48.dp),
    ) {
        Text(
            text = if (ui.isMeasuring) "Проверяем отклик…" else "Проверить TCP-пинг",
            color = Tokens.textPrimary,
        )
    }
}
