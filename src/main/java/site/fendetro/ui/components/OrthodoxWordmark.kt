package site.fendetro.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import site.fendetro.ui.theme.OrthType
import site.fendetro.ui.theme.Tokens

// Splash word mark: the app name in the heading face (Playfair), at the size of the caller's style.
@Composable
fun OrthodoxWordmark(style: TextStyle, modifier: Modifier = Modifier) {
    Text(
        "Orthodox VPN",
        modifier,
        color = Tokens.textPrimary,
        style = style.copy(fontFamily = OrthType.Playfair, fontWeight = FontWeight.SemiBold, letterSpacing = 0.04.em),
    )
}
