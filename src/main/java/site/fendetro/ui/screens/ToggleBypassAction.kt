/*
 * Click callback that launches a coroutine on the given scope. It adds or removes one app's
 * package in the bypass set, then saves the set.
 */
package site.fendetro.ui.screens

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import site.fendetro.data.SettingsStore

class ToggleBypassAction(
    private val scope: CoroutineScope,
    private val isBypass: Boolean,
    private val app: AppEntry,
    private val store: SettingsStore,
    private val bypass: State<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val set = bypass.value.toMutableSet()
            // The isBypass value given at construction picks the action: true removes the package
            // and false adds it, whatever the set currently holds.
            if (isBypass) set.remove(app.packageName) else set.add(app.packageName)
            store.setBypassPackages(set)
        }
    }
}
