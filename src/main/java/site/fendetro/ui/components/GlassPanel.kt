/*
 * Draws a rounded container that stacks a flat fill, a vertical glow and a gradient border, all
 * sharing one corner shape, behind caller-supplied content.
 */
package site.fendetro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import site.fendetro.ui.theme.Tokens

// Glass panel: translucent fill, fading top glow and a gradient rim.
@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    radius: Int = 18,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(radius.dp)
    val glow = Brush.verticalGradient(
        listOf(Tokens.glassGlow, Color.Transparent),
    )
    // Clip comes first so both backgrounds are cut to the rounded corners, the glow background
    // paints over the flat fill, and the 1.dp border is drawn on top of both.
    Box(
        modifier = modifier
            .clip(shape)
            .background(Tokens.glass)
            .background(glow)
            .border(
                BorderStroke(
                    1.dp,
                    Brush.verticalGradient(
                        listOf(Tokens.glassStroke, Tokens.hairline.copy(alpha = 0.04f)),
                    ),
                ),
                shape,
            )
    ) {
        // Content is drawn inside the clipped box, so anything reaching the corners is clipped to
        // the same shape.
        content()
    }
}
