package site.fendetro.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import site.fendetro.ui.theme.Tokens

// Background glow: the deep backdrop with a warm aurora falling from the top edge. [intensity]
// (0..1) scales only the warm light, so 0 leaves the plain backdrop.
@Composable
fun AuroraBackground(intensity: Float, modifier: Modifier = Modifier) {
    val k = intensity.coerceIn(0f, 1f)
    Canvas(modifier.fillMaxSize()) {
        drawRect(Brush.verticalGradient(listOf(Tokens.auroraBase, Tokens.auroraDeep)))
        // Centred on the top edge, so only the lower half of the glow reaches the screen.
        drawRect(
            Brush.radialGradient(
                listOf(Tokens.auroraWarm.copy(alpha = 0.6f * k), Color.Transparent),
                center = Offset(size.width / 2f, 0f),
                radius = size.maxDimension * 0.7f,
            )
        )
    }
}
