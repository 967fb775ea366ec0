/*
 * Builds the ordinary-server group header from the list size and an expanded flag the caller
 * holds.
 */
package site.fendetro.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import site.fendetro.data.model.Server

/** Ordinary server group header. */
@Composable
internal fun LazyItemScope.OrdinaryGroup(
    ordinary: List<Server>,
    ordinaryExpanded: MutableState<Boolean>,
) {
    // The click inverts that flag, so taps alternate between expanded and collapsed.
    ServerGroupHeader(
        label = "Обычные серверы",
        count = ordinary.size,
        expanded = ordinaryExpanded.value,
        onClick = { ordinaryExpanded.value = !ordinaryExpanded.value },
    )
}
