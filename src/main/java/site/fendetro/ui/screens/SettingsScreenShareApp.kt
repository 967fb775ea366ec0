/*
 * Runs offline APK sharing and shows a thrown exception's message, or a fallback text when it has
 * none, as a toast; the finally block clears preparingShare in every case.
 */
package site.fendetro.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import site.fendetro.data.AppSharing

// Prepare and share the app APK with error handling
internal suspend fun shareApp(context: Context, preparingShare: MutableState<Boolean>) {
    try {
        AppSharing.shareOffline(context)
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "Не удалось подготовить APK", Toast.LENGTH_LONG).show()
    } finally { preparingShare.value = false }
}
