/*
 * Draws a lamp hanging on chains onto a Canvas, with brightness set by a three-valued state, plus
 * flicker, breathing glow and rising sparks. The composable eases one light level toward the
 * state's target and runs four endless oscillators. It then derives a unit u from the canvas width
 * and calls private DrawScope helpers back to front: glow, chains and ring, bowl, flame, sparks.
 * Every helper places shapes in multiples of u, so the drawing scales with diameter. The light
 * level decides which layers are drawn and fades their colours, and lerpColor blends from a dim
 * tone to gold.
 */
package site.fendetro.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import site.fendetro.ui.theme.Tokens
import kotlin.math.PI
import kotlin.math.sin

/**
 * Oil lamp hanging on chains, with an animated flame, glow and rising embers.
 * Drawn procedurally so it respects the colour tokens.
 */
@Composable
fun Lampada(
    state: LampadaState,
    modifier: Modifier = Modifier,
    diameter: Dp = 192.dp
) {
    // Dark's 0.06 is below every gate used later (0.1, 0.12, 0.15, 0.55), so only the chains, ring
    // and bowl show; Kindling's 0.6 clears all of them, embers included.
    val target = when (state) {
        LampadaState.Dark -> 0.06f
        LampadaState.Kindling -> 0.6f
        LampadaState.Lit -> 1f
    }
    // The duration comes from the new state, so dimming takes 900 ms and brightening 2200 ms, each
    // starting from whatever value is current.
    val light by animateFloatAsState(
        targetValue = target,
        animationSpec = tween(if (state == LampadaState.Dark) 900 else 2200),
        label = "lampada-light"
    )

    val transition = rememberInfiniteTransition(label = "lampada")
    // flick and flick2 each sweep one full sine period, with different lengths (1500 and 900 ms),
    // so their sum in drawFlame varies irregularly; the Restart jump from 2π to 0 is seamless
    // under sin.
    val flick by transition.animateFloat(
        initialValue = 0f,
        targetValue = (2f * PI).toFloat(),
        animationSpec = infiniteRepeatable(tween(1500), RepeatMode.Restart),
        label = "flick"
    )
    val flick2 by transition.animateFloat(
        initialValue = 0f,
        targetValue = (2f * PI).toFloat(),
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Restart),
        label = "flick2"
    )
    // Reverse makes this swing back and forth between 0.88 and 1.14, 3 s each way; it only scales
    // the ambient glow radius.
    val breathe by transition.animateFloat(
        initialValue = 0.88f,
        targetValue = 1.14f,
        animationSpec = infiniteRepeatable(tween(3000), RepeatMode.Reverse),
        label = "breathe"
    )
    // Shared 0..1 phase; drawEmbers offsets it per spark.
    val ember by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2600), RepeatMode.Restart),
        label = "ember"
    )

    // Scale runs from 0.94 when dark to 1.0 when lit (about 0.944 at Dark's 0.06), and
    // graphicsLayer applies it about the centre without re-layout.
    val s = 0.94f + 0.06f * light
    Box(modifier.size(diameter), contentAlignment = Alignment.Center) {
        Canvas(
            modifier = Modifier
                .size(diameter)
                .graphicsLayer {
                    scaleX = s; scaleY = s
                }
        ) {
            // Sizes use u from the width while positions use cy from the height, so the layout
            // assumes a square canvas; at the default 192 dp, u is 16 dp.
            val u = size.width / 12f
            val cx = size.width / 2f
            val cy = size.height / 2f

            // vessel geometry
            val rimY = cy + 0.4f * u
            // The bowl is 4.6u wide, its rim 0.4u below centre and its bottom 2.7u below.
            val rimHalf = 2.3f * u
            val bottomY = cy + 2.7f * u
            val flameBaseY = rimY - 0.1f * u

            // rimY - 0.1u - 1.1u puts the glow centre at cy - 0.8u, just above the rim.
            val lampCenter = Offset(cx, flameBaseY - 1.1f * u)

            // --- ambient glow behind the lamp ---
            if (light > 0.1f) {
                // At full light with breathe 1 the radius is 5.6u × 1.1 = 6.16u, about the
                // half-width; at light 0.2 with breathe 0.88 it is 5.456u × 0.62 ≈ 3.38u.
                val r = (4.4f + breathe * 1.2f) * u * (0.5f + 0.6f * light)
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(
                            Tokens.gold.copy(alpha = 0.28f * light),
                            Tokens.goldAmber1.copy(alpha = 0.08f * light),
                            Color.Transparent
                        ),
                        center = lampCenter, radius = r
                    ),
                    radius = r, center = lampCenter
                )
            }

            // --- chain loops + suspension ring ---
            drawChainsAndRing(cx, cy, u, rimY, rimHalf, light)

            // --- vessel body ---------------------------------------------
            drawBowl(cx, rimY, rimHalf, bottomY, u, light)

            // --- flame ---------------------------------------------------
            if (light > 0.12f) {
                drawFlame(cx, flameBaseY, u, light, flick, flick2)
            }

            // --- embers ---------------------------------------------------
            if (light > 0.55f) {
                // Sparks start 1.8u above the flame base, roughly mid-flame.
                drawEmbers(cx, flameBaseY - 1.8f * u, u, ember, light, flick)
            }
        }
    }
}

private fun DrawScope.drawChainsAndRing(
    cx: Float, cy: Float, u: Float,
    rimY: Float, rimHalf: Float,
    light: Float
) {
    val chainColor = lerpColor(Tokens.textDim.copy(alpha = 0.5f), Tokens.gold, light)
    // Ring centre sits 3.9u above canvas centre; each chain ends 0.25u below it, inside the 0.3u
    // ring.
    val ringTop = cy - 3.9f * u
    // three chains running from the rim up to the ring
    listOf(-1f, 0f, 1f).forEach { dx ->
        val loop = Path().apply {
            moveTo(cx + dx * rimHalf * 0.85f, rimY - 0.1f * u)
            quadraticBezierTo(
                cx + dx * 0.6f * u, (ringTop + rimY) / 2f,
                cx, ringTop + 0.25f * u
            )
        }
        // copy replaces the lerped alpha with a fixed 0.55, so only the chain hue follows light,
        // while the ring keeps the lerped alpha.
        drawPath(loop, chainColor.copy(alpha = 0.55f), style = Stroke(width = 0.05f * u))
    }
    drawCircle(
        color = chainColor,
        radius = 0.3f * u,
        center = Offset(cx, ringTop),
        style = Stroke(width = 0.09f * u)
    )
}

private fun DrawScope.drawBowl(
    cx: Float, rimY: Float, rimHalf: Float, bottomY: Float, u: Float,
    light: Float
) {
    val rimColor = lerpColor(Tokens.textDim.copy(alpha = 0.6f), Tokens.gold.copy(alpha = 0.9f), light)
    val bowl = Path().apply {
        moveTo(cx - rimHalf, rimY)
        // Two mirrored cubics go from the left rim to the bottom centre and back up; controls at
        // 1.05 × rimHalf make the sides bulge just past the rim at 55% depth.
        cubicTo(
            cx - rimHalf * 1.05f, rimY + (bottomY - rimY) * 0.55f,
            cx - rimHalf * 0.55f, bottomY,
            cx, bottomY
        )
        cubicTo(
            cx + rimHalf * 0.55f, bottomY,
            cx + rimHalf * 1.05f, rimY + (bottomY - rimY) * 0.55f,
            cx + rimHalf, rimY
        )
        // Closing adds the straight rim edge, so the fill covers the top and the later stroke
        // outlines it.
        close()
    }

    // Only the top stop's alpha depends on light (0.3 dark to 0.65 lit); the lower stops stay
    // fixed.
    drawPath(
        bowl,
        Brush.verticalGradient(
            listOf(
                Tokens.goldAmber2.copy(alpha = 0.3f + 0.35f * light),
                Tokens.vesselWarm.copy(alpha = 0.85f),
                Tokens.vesselDark.copy(alpha = 0.92f)
            ),
            startY = rimY, endY = bottomY
        )
    )
    // inner glow spilling from the rim
    if (light > 0.15f) {
        // The glow is a plain circle of radius 2.76u, not clipped to the bowl; it is drawn before
        // the rim stroke, so the outline stays on top.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Tokens.goldAmber1.copy(alpha = 0.5f * light), Color.Transparent),
                center = Offset(cx, bottomY - 0.3f * u), radius = rimHalf * 1.2f
            ),
            radius = rimHalf * 1.2f,
            center = Offset(cx, bottomY - 0.3f * u)
        )
    }
    // rim
    drawPath(bowl, rimColor, style = Stroke(width = 0.1f * u))
    // rim lip ellipse
    drawOval(
        color = rimColor,
        topLeft = Offset(cx - rimHalf, rimY - 0.28f * u),
        size = androidx.compose.ui.geometry.Size(rimHalf * 2f, 0.56f * u),
        style = Stroke(width = 0.09f * u)
    )
    // subtle surface highlight
    val hi = Path().apply {
        // Single curved streak on the left side only.
        moveTo(cx - rimHalf * 0.72f, rimY + 0.3f * u)
        quadraticBezierTo(
            cx - rimHalf * 0.95f, (rimY + bottomY) / 2f,
            cx - rimHalf * 0.45f, bottomY - 0.4f * u
        )
    }
    drawPath(hi, Tokens.boneWhite.copy(alpha = 0.1f + 0.1f * light), style = Stroke(0.07f * u))
}

private fun DrawScope.drawFlame(
    cx: Float, baseY: Float, u: Float,
    light: Float, flick: Float, flick2: Float
) {
    // The two sines are weighted 0.6 and 0.4, so sway stays within ±0.14u; it moves the tip and
    // upper controls while the base stays put.
    val sway = (sin(flick) * 0.6f + sin(flick2) * 0.4f) * u * 0.14f
    // The doubled flick2 phase makes height pulse between 0.82 and 1.18 twice per flick2 cycle.
    val rise = (sin(flick2 * 2f) * 0.18f + 1f)
    // At full light with rise 1 the flame is 2.7u tall; it shrinks linearly with light.
    val flameH = 2.7f * u * light.coerceIn(0f, 1f) * rise
    val flameW = 0.72f * u

    // Starts 0.15u below the base and returns there, with the widest bulge at 28% of the height
    // and the tip at h.
    fun teardrop(w: Float, h: Float): Path = Path().apply {
        moveTo(cx, baseY + 0.15f * u)
        cubicTo(cx - w, baseY - h * 0.28f, cx - w * 0.55f + sway, baseY - h * 0.72f, cx + sway, baseY - h)
        cubicTo(cx + w * 0.55f + sway, baseY - h * 0.72f, cx + w, baseY - h * 0.28f, cx, baseY + 0.15f * u)
    }

    // soft glow halo
    drawCircle(
        brush = Brush.radialGradient(
            listOf(Tokens.goldAmber1.copy(alpha = 0.35f * light), Color.Transparent),
            center = Offset(cx + sway * 0.5f, baseY - flameH * 0.45f),
            radius = 1.8f * u * light
        ),
        radius = 1.8f * u * light,
        center = Offset(cx + sway * 0.5f, baseY - flameH * 0.45f)
    )

    // outer flame
    drawPath(
        teardrop(flameW, flameH),
        Brush.verticalGradient(
            listOf(
                Tokens.goldAmber2.copy(alpha = 0.9f),
                Tokens.gold,
                Tokens.goldAmber1,
                Tokens.ember
            ),
            startY = baseY + 0.15f * u, endY = baseY - flameH
        )
    )
    // inner core
    drawPath(
        teardrop(flameW * 0.5f, flameH * 0.62f),
        Brush.radialGradient(
            listOf(
                Tokens.boneWhite.copy(alpha = 0.95f * light),
                Tokens.ember.copy(alpha = 0.7f * light),
                Color.Transparent
            ),
            center = Offset(cx + sway, baseY - flameH * 0.62f * 0.55f),
            radius = flameW * 0.9f
        )
    )
}

private fun DrawScope.drawEmbers(
    cx: Float, baseY: Float, u: Float,
    phase: Float, light: Float, flick: Float
) {
    val seeds = listOf(-0.5f, 0.25f, 0.6f, -0.2f, 0.4f)
    seeds.forEachIndexed { i, sx ->
        val t = (phase + i * 0.21f) % 1f
        // Wobble is ±0.22u with 1.5 sine periods over a spark's rise, shifted further by flick.
        val x = cx + sx * u + sin(t * 3f * PI.toFloat() + flick) * u * 0.22f
        val y = baseY - t * u * 3.4f
        // Each spark climbs 3.4u while fading linearly to zero and shrinking from 0.08u to 0.035u.
        val alpha = (1f - t) * 0.85f * light
        drawCircle(
            color = Tokens.ember.copy(alpha = alpha),
            radius = (0.08f - t * 0.045f) * u,
            center = Offset(x, y)
        )
    }
}

/**
 * Interpolates each channel linearly; t is not clamped, so 0 gives a and 1 gives b.
 */
private fun lerpColor(a: Color, b: Color, t: Float): Color {
    val f = t
    return Color(
        red = a.red + (b.red - a.red) * f,
        green = a.green + (b.green - a.green) * f,
        blue = a.blue + (b.blue - a.blue) * f,
        alpha = a.alpha + (b.alpha - a.alpha) * f
    )
}
