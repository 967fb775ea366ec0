/*
 * Adds one list row per app entry to a lazy list, reading the bypass package set and the
 * split-enabled flag from Compose State. The whole-row click and the switch each build a new set
 * by adding or removing the entry's package name and pass it to the settings store inside a
 * coroutine. The switch position comes from membership in the bypass state, not from local state.
 */
package site.fendetro.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import site.fendetro.data.SettingsStore
import site.fendetro.ui.components.Hairline
import site.fendetro.ui.theme.OrthType
import site.fendetro.ui.theme.Tokens

// One row per installed app: icon, label and a switch that adds or removes it from the bypass set.
internal fun LazyListScope.appRows(
    items: List<AppEntry>,
    coroutineScope: CoroutineScope,
    bypass: State<Set<String>>,
    store: SettingsStore,
    splitEnabled: State<Boolean>,
) {
    items(items) { entry ->
        val checked = entry.packageName in bypass.value
        val itemEnabled = splitEnabled.value
        // Keyed on checked so the lambda is rebuilt whenever membership changes; a captured
        // checked from an earlier composition would keep repeating the same add or remove.
        val onToggle = remember<() -> Unit>(coroutineScope, bypass, checked, entry, store) {
            { coroutineScope.launch {
                // The set is read when the coroutine runs, but the direction comes from checked at
                // composition: if the package is in the set, a click removes it.
                val next = if (checked) bypass.value - entry.packageName
                           else bypass.value + entry.packageName
                store.setBypassPackages(next)
            }}
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = itemEnabled, onClick = onToggle)
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The fixed 36dp box keeps labels aligned even when the entry has no icon and the box
            // stays empty.
            Box(
                modifier = Modifier
                    .size(36.dp),
                contentAlignment = Alignment.Center,
            ) {
                val icon = entry.icon
                if (icon != null) {
                    Image(
                        bitmap = icon,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                    )
                }
            }
            Spacer(Modifier.width(14.dp))
            // The label dims while splitting is off, matching the disabled row click and switch.
            Text(
                text = entry.label,
                style = OrthType.body,
                color = if (splitEnabled.value) Tokens.textPrimary else Tokens.textDim,
                modifier = Modifier.weight(1f),
            )
            // Not keyed on checked because the switch supplies the wanted state: on=true adds the
            // package, false removes it.
            val onCheckedChange = remember<(Boolean) -> Unit>(coroutineScope, bypass, entry, store) {
                { on -> coroutineScope.launch {
                    val next = if (on) bypass.value + entry.packageName
                               else bypass.value - entry.packageName
                    store.setBypassPackages(next)
                }}
            }
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                enabled = splitEnabled.value,
                colors = goldSwitch(),
            )
        }
        Hairline()
    }
}
