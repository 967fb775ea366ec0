/*
 * Lists launcher activities from the package manager and turns each one into an AppEntry with
 * package, label and an 84×84 icon bitmap.
 */
package site.fendetro.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

// Launchable apps except this one, one entry per package, sorted by label.
internal suspend fun loadApps(context: Context): List<AppEntry> {
    val pm = context.packageManager
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // Flags of 0 apply no extra filtering. One package with several launcher activities appears
    // several times here; distinctBy keeps the first.
    val list = pm.queryIntentActivities(intent, 0)
    return list
        .mapNotNull { info ->
            val pkg = info.activityInfo?.packageName ?: return@mapNotNull null
            if (pkg == context.packageName) return@mapNotNull null
            val label = info.loadLabel(pm).toString()
            // If the icon fails to load, the app is kept with a null icon instead of being
            // skipped.
            val icon = runCatching {
                info.activityInfo.loadIcon(pm).toBitmap(84, 84).asImageBitmap()
            }.getOrNull()
            AppEntry(pkg, label, icon)
        }
        .distinctBy { it.packageName }
        .sortedBy { it.label.lowercase() }
}
