/*
 * Shows the reserve group header and, only while its expanded flag is true, a caption under it
 * explaining when these servers are meant to be used.
 */
package site.fendetro.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import site.fendetro.data.model.Server
import site.fendetro.ui.theme.OrthType
import site.fendetro.ui.theme.Tokens

/** Whitelist (reserve) server group header plus its explainer, shown while expanded. */
@Composable
internal fun LazyItemScope.ReserveGroup(
    reserve: List<Server>,
    reserveExpanded: MutableState<Boolean>,
) {
    ServerGroupHeader(
        label = "Белые списки · резерв",
        count = reserve.size,
        expanded = reserveExpanded.value,
        onClick = { reserveExpanded.value = !reserveExpanded.value },
    )
    // The caption follows the same flag the header click toggles, so it appears and disappears
    // with each tap.
    if (reserveExpanded.value) {
        Text(
            "Для строгих ограничений сети. Некоторые выходы открывают только российские сервисы.",
            color = Tokens.textDim,
            style = OrthType.caption,
        )
    }
}
