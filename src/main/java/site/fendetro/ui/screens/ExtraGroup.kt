/*
 * Renders the header row for the extra server group, showing how many servers it holds and
 * flipping the caller-held expanded flag on each click.
 */
package site.fendetro.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import site.fendetro.data.model.Server

/** Additional server group header. */
@Composable
internal fun LazyItemScope.ExtraGroup(
    extras: List<Server>,
    extraExpanded: MutableState<Boolean>,
) {
    ServerGroupHeader(
        label = "Дополнительно",
        count = extras.size,
        expanded = extraExpanded.value,
        onClick = { extraExpanded.value = !extraExpanded.value },
    )
}
