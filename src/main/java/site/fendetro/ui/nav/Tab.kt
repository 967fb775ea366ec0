/*
 * Lists the app's four navigation tabs, each pairing a display label with an outlined Material
 * icon. OrthNavContent has no else branch, so each new constant needs a matching screen branch
 * there.
 */
package site.fendetro.ui.nav

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val label: String, val icon: ImageVector) {
    Connect("Защита", Icons.Outlined.Shield),
    Stats("Статистика", Icons.Outlined.BarChart),
    Subscription("Подписка", Icons.Outlined.Info),
    Settings("Ещё", Icons.Outlined.Settings)
}
