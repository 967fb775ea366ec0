/*
 * Opens the support chat and shares the installed app's own APK through the system chooser.
 * shareOffline refuses other package names and split installs, then copies the base APK into a
 * cache subfolder off the main thread. It exposes that copy through a FileProvider URI and
 * launches a send chooser that grants read access. Failed requirements surface as exceptions
 * carrying Russian messages for the caller to show.
 */
package site.fendetro.data

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppSharing {
    /**
     * NEW_TASK is needed because the given context may not be an activity.
     */
    fun support(context: Context) {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_helpdesk")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    suspend fun shareOffline(context: Context) {
        require(context.packageName == "site.fendetro") {
            "Передавать можно только основное приложение, не тестовую сборку."
        }
        // A null split list counts as none; any split would leave the single base APK incomplete.
        val paths = context.applicationInfo.splitSourceDirs.orEmpty()
        require(paths.isEmpty()) { "Эту сборку нельзя передать одним APK. Обратитесь в поддержку." }
        val shared = withContext(Dispatchers.IO) {
            val directory = java.io.File(context.cacheDir, "shared-apk").apply {
                // mkdirs returns false when the folder already exists, so isDirectory keeps that
                // case from failing.
                check(mkdirs() || isDirectory)
            }
            val destination = java.io.File(directory, "FendeTro-1.2.17.apk")
            val source = java.io.File(context.applicationInfo.sourceDir)
            // An earlier copy is reused when its size matches; only length is compared, not
            // content.
            if (destination.isFile && destination.length() == source.length()) {
                destination
            } else {
                // Copy to a temporary file first, then rename it into place
                val part = java.io.File(directory, "${destination.name}.part")
                source.copyTo(part, overwrite = true)
                // The size check and the rename each throw IllegalStateException with a
                // user-facing message on failure.
                check(part.length() == source.length()) { "Не удалось подготовить файл приложения." }
                check(part.renameTo(destination)) { "Не удалось сохранить файл приложения." }
                destination
            }
        }
        val apk = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", shared)
        val send = Intent(Intent.ACTION_SEND).setType("application/vnd.android.package-archive")
            .putExtra(Intent.EXTRA_STREAM, apk)
        // Setting clipData lets the read-URI grant reach the receiving app through the chooser.
        send.clipData = ClipData.newUri(context.contentResolver, "Orthodox VPN APK", apk)
        context.startActivity(
            Intent.createChooser(
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                "Передать приложение — Quick Share или Bluetooth"
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
