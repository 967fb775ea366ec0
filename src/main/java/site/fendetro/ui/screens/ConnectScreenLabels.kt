/*
 * Holds fixed Russian text labels as composable lambdas with a RowScope receiver, so they can only
 * be invoked inside row content.
 */
package site.fendetro.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import site.fendetro.ui.theme.Tokens

object ConnectScreenLabels {
    internal val support: @Composable RowScope.() -> Unit = {
        Text("Поддержка", color = Tokens.textPrimary)
    }

    internal val openRenewal: @Composable RowScope.() -> Unit = {
        Text("Открыть продление", color = Tokens.textPrimary)
    }
}
