/*
 * A full-width outlined button whose look is driven by the interaction source it shares with its
 * click handler. The pressed flag from that source drives a spring scale and a gold fill fade. The
 * enabled and accent flags pick the border and label colors, and each color animates when those
 * flags change. The label cross-fades whenever its text changes.
 */
package site.fendetro.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import site.fendetro.ui.theme.OrthType
import site.fendetro.ui.theme.Tokens

/**
 * <ol>
 *   <li>Uppercase label, cross-faded when it changes</li>
 *   <li>1 dp borders in [Tokens.textPrimary] @ 40% (or [Tokens.accentText] when [accent])</li>
 *   <li>Transparent fill + faint gold glow on press</li>
 * </ol>
 *
 * Disabled state collapses to [Tokens.textFaint] (border at 40%) and removes the press glow.
 */
@Composable
fun GhostButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    accent: Boolean = false,
    enabled: Boolean = true,
) {
    // The source is remembered so it survives recomposition; without that, a new source would lose
    // the pressed state in the middle of a gesture.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()

    // A press targets 0.96, so the button shrinks by 4%, and the spring brings it back to 1 on
    // release.
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) 0.96f else 1f,
        animationSpec = spring(dampingRatio = 0.75f, stiffness = 400f),
        label = "ghost-press",
    )
    // This animates a whole color, not just an alpha, and it is transparent unless the button is
    // both pressed and enabled. The tween length follows the current pressed state: the glow fades
    // in over 90 ms and fades out over 420 ms.
    val glowAlpha by animateColorAsState(
        targetValue = when {
            !pressed || !enabled -> Color.Transparent
            else -> Tokens.gold.copy(alpha = 0.12f)
        },
        animationSpec = tween(
            durationMillis = if (pressed) 90 else 420,
        ),
        label = "ghost-glow",
    )

    // The order of the cases matters: disabled wins over accent. The accent border keeps full
    // opacity, while the other two cases use 40%.
    val borderColor by animateColorAsState(
        targetValue = when {
            !enabled -> Tokens.textFaint.copy(alpha = 0.4f)
            accent -> Tokens.accentText
            else -> Tokens.textPrimary.copy(alpha = 0.4f)
        },
        animationSpec = tween(600),
        label = "ghost-border",
    )
    // This uses the same precedence as the border, but the label colors are at full opacity.
    val labelColor by animateColorAsState(
        targetValue = when {
            !enabled -> Tokens.textFaint
            accent -> Tokens.accentText
            else -> Tokens.textPrimary
        },
        animationSpec = tween(600),
        label = "ghost-text",
    )

    // The fill and the border share one shape so the glow never spills past the outline.
    val shape: Shape = RectangleShape

    // explicit modifier chain: size → scale → glow-fill → border → ripple/click.
    // The clickable's indication is a gold ripple.
    val resolvedModifier = modifier
        .fillMaxWidth()
        .heightIn(min = Tokens.buttonHeight)
        .graphicsLayer {
            // graphicsLayer scales only the drawing, so the layout size and the neighbouring items
            // stay put while the button shrinks.
            scaleX = pressScale
            scaleY = pressScale
        }
        .background(glowAlpha, shape = shape)
        .border(width = 1.dp, color = borderColor, shape = shape)
        .clickable(
            interactionSource = interactionSource,
            indication = ripple(color = Tokens.gold),
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
        )

    // The padding comes after clickable, so the padded area still receives taps.
    Box(
        modifier = resolvedModifier.padding(horizontal = 16.dp, vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The transition is keyed on the raw label and uppercased inside, so two labels that
        // differ only by case still cross-fade.
        AnimatedContent(
            targetState = label,
            transitionSpec = { fadeIn(tween(400)) togetherWith fadeOut(tween(250)) },
            label = "ghost-label",
        ) { l ->
            Text(
                text = l.uppercase(),
                color = labelColor,
                style = OrthType.buttonLabel,
                textAlign = TextAlign.Center,
            )
        }
    }
}
