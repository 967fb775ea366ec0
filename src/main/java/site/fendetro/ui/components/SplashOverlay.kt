/*
 * Plays a timed splash sequence over the screen: a blurred, oversized lamp sharpens into focus,
 * then the lamp kindles and lights while an aurora background fades in. A gold radial bloom swells
 * and fades, the wordmark and tagline slide up, and finally the whole overlay fades out and
 * onFinished is called. Five remembered flags drive four animateFloatAsState values, and one
 * LaunchedEffect flips those flags in a fixed order with delays.
 */
package site.fendetro.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import site.fendetro.ui.theme.Tokens
import kotlin.math.sin

@Composable
fun SplashOverlay(onFinished: () -> Unit) {
    var started by remember { mutableStateOf(false) }
    var lamp by remember { mutableStateOf(LampadaState.Dark) }
    var bloom by remember { mutableStateOf(false) }
    var showText by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }

    // Starts at once and runs 0 to 1 over 2300 ms; it drives the lamp's alpha, scale and blur
    // together.
    val logoProgress by animateFloatAsState(
        targetValue = if (started) 1f else 0f,
        animationSpec = tween(2300, easing = EaseOutCubic),
        label = "splash-focus",
    )
    // Kindling maps to half strength, so the aurora passes through 0.5 before Lit brings it to 1.
    // Each change eases over 1700 ms.
    val auroraOn by animateFloatAsState(
        targetValue = when (lamp) {
            LampadaState.Dark -> 0f
            LampadaState.Kindling -> 0.5f
            LampadaState.Lit -> 1f
        },
        animationSpec = tween(1700),
        label = "splash-glow",
    )
    // Drives both the size and the alpha of the bloom circle, so one value controls its whole
    // swell and fade.
    val burst by animateFloatAsState(
        targetValue = if (bloom) 1f else 0f,
        animationSpec = tween(1800, easing = EaseOutCubic),
        label = "splash-bloom",
    )
    val overlayAlpha by animateFloatAsState(
        targetValue = if (done) 0f else 1f,
        animationSpec = tween(850),
        label = "splash-fade",
    )

    // The Unit key makes this script run once while the overlay stays composed. Cumulative times:
    // Kindling at 1850 ms, Lit and bloom at 3100 ms, text at 3950 ms, fade-out at 5750 ms, and
    // onFinished at 6600 ms. The last 850 ms delay equals the fade tween, so the callback fires as
    // the overlay reaches zero alpha.
    LaunchedEffect(Unit) {
        started = true
        delay(1850)
        lamp = LampadaState.Kindling
        delay(1250)
        lamp = LampadaState.Lit
        bloom = true
        delay(850)
        showText = true
        delay(1800)
        done = true
        delay(850)
        onFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .alpha(overlayAlpha)
            .background(Tokens.canvas),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .alpha(auroraOn),
            contentAlignment = Alignment.TopStart,
        ) {
            // auroraOn is applied twice, as the layer alpha and as the intensity.
            AuroraBackground(intensity = auroraOn)
        }

        // The bloom rises and falls along a half sine wave as it expands
        val bloomAlpha = sin(burst.coerceIn(0f, 1f) * Math.PI.toFloat()) * 0.7f
        // sin is 0 at burst 0 and at burst 1, so the circle is left out of composition before and
        // after the bloom. It peaks at 0.7 alpha when burst is 0.5.
        if (bloomAlpha > 0.001f) {
            Box(
                modifier = Modifier
                    .size(340.dp)
                    .graphicsLayer {
                        // Scale grows from 0.3 to 2.4, so the 340 dp circle spans about 102 dp up
                        // to 816 dp.
                        val s = 0.3f + burst * 2.1f
                        scaleX = s
                        scaleY = s
                        alpha = bloomAlpha
                    }
                    .background(
                        Brush.radialGradient(listOf(Tokens.goldLight, Tokens.gold, Color.Transparent)),
                        shape = CircleShape,
                    ),
            )
        }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .graphicsLayer {
                        alpha = logoProgress
                        // At progress 0 the lamp is at 112% size, with zero alpha and a 22 dp
                        // blur. At progress 1 it settles to 100%, fully opaque and sharp.
                        val s = 1.12f - 0.12f * logoProgress
                        scaleX = s
                        scaleY = s
                    }
                    .blur(radius = ((1f - logoProgress) * 22f).dp),
            ) {
                Lampada(state = lamp, diameter = 150.dp)
            }
            Spacer(Modifier.height(Tokens.space40))
            // Fades in and rises from an offset of one sixth of its own height, both over 1100 ms.
            AnimatedVisibility(
                visible = showText,
                enter = fadeIn(tween(1100)) + slideInVertically(tween(1100)) { it / 6 },
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    OrthodoxWordmark(style = MaterialTheme.typography.headlineLarge)
                    Spacer(Modifier.height(Tokens.space16))
                    Text(
                        "Faith in code",
                        style = MaterialTheme.typography.titleMedium,
                        color = Tokens.gold,
                    )
                }
            }
        }
    }
}
