/*
 * Checkbox callback: each call launches a coroutine on the given scope that adds or removes this
 * app's package in the bypass set and stores the result.
 */
package site.fendetro.ui.screens

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import site.fendetro.data.SettingsStore

class BypassCheckedListener(
    private val scope: CoroutineScope,
    private val app: AppEntry,
    private val store: SettingsStore,
    private val bypass: State<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        scope.launch {
            // Copies the latest set. Adding a name already present, or removing one that is
            // absent, leaves it unchanged.
            val set = bypass.value.toMutableSet()
            if (checked) set.add(app.packageName) else set.remove(app.packageName)
            store.setBypassPackages(set)
        }
    }
}
