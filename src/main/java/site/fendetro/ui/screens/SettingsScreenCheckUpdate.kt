/*
 * Fetches the server version and hands it to ApkUpdater when its code exceeds the installed one;
 * otherwise it shows a toast saying the app is current.
 */
package site.fendetro.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import site.fendetro.data.ApiClient
import site.fendetro.data.ApkUpdater

// Check for APK updates and trigger update flow
internal suspend fun checkForUpdate(context: Context, checkingUpdate: MutableState<Boolean>) {
    try {
        val version = ApiClient.fetchVersion()
        // 29 is the installed version code
        if (version.versionCode > 29) ApkUpdater.update(context, version)
        else Toast.makeText(context, "Установлена актуальная версия", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        // Any exception from fetching or updating ends up in this one toast, and the finally block
        // then clears checkingUpdate on every path.
        Toast.makeText(context, "Нет связи с обновлениями. Можно написать в поддержку выше.", Toast.LENGTH_LONG).show()
    } finally { checkingUpdate.value = false }
}
