/*
 * Draws a subscription refresh button after a fixed gap, disabled and relabelled while a refresh
 * runs, plus a dim caption when feedback text exists.
 */
package site.fendetro.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import site.fendetro.ui.theme.OrthType
import site.fendetro.ui.theme.Tokens

/**
 * Subscription-update button plus (optional) follow-up status message.
 */
@Composable
internal fun LazyItemScope.RefreshItem(
    refreshingSubscription: Boolean,
    onRefresh: () -> Unit,
    refreshFeedback: String?,
) {
    // A 16 dp gap separates the button from the item above it.
    Spacer(Modifier.height(16.dp))
    // Disabled while refreshing, so extra taps cannot trigger onRefresh again mid-refresh.
    TextButton(
        onClick = onRefresh,
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = !refreshingSubscription,
    ) {
        Text(
            if (refreshingSubscription) "Обновляем подписку…" else "Обновить подписку",
            color = Tokens.textPrimary,
        )
    }
    // With null feedback nothing is drawn below the button.
    if (refreshFeedback != null) {
        Text(
            text = refreshFeedback,
            color = Tokens.textDim,
            style = OrthType.caption,
        )
    }
}
