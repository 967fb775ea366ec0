/*
 * Supplies a placeholder entry for a lazy list as a composable with a LazyItemScope receiver. It
 * puts 24 dp of space above dimmed body text, which says the list is not loaded yet and that saved
 * settings will stay.
 */
package site.fendetro.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import site.fendetro.ui.theme.OrthType
import site.fendetro.ui.theme.Tokens

object ServersScreenItems {
    internal val listNotLoaded: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
        Text(
            "Список пока не загружен. Обновите подписку; сохранённые настройки не удалятся.",
            color = Tokens.textDim,
            style = OrthType.body
        )
    }
}
