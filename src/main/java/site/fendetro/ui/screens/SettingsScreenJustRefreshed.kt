/*
 * Resets justRefreshed, waits 600 ms, sets it true for 2.5 seconds, then clears it again.
 */
package site.fendetro.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

// Flash "just refreshed" state with auto-dismiss
internal suspend fun flashJustRefreshed(justRefreshed: MutableState<Boolean>) {
    justRefreshed.value = false
    delay(600L)
    justRefreshed.value = true
    delay(2500L)
    justRefreshed.value = false
}
