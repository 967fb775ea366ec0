/*
 * Keeps a back label as a RowScope composable lambda, drawn in caption style and the primary text
 * color, for reuse as row content.
 */
package site.fendetro.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import site.fendetro.ui.theme.OrthType
import site.fendetro.ui.theme.Tokens

object PaymentScreenLabels {
    internal val back: @Composable RowScope.() -> Unit = {
        Text("‹ Назад", color = Tokens.textPrimary, style = OrthType.caption)
    }
}
