/*
 * Draws one of several outline icons chosen by a string key onto a Canvas. Each glyph routine
 * plots points on a 0..1 grid and multiplies them by s, the canvas's shorter side, so the icons
 * scale with the size parameter. When a modifier makes the canvas non-square, the icon stays in
 * the top-left s-by-s square. One Stroke is built per draw pass and shared by all the routines.
 */
package site.fendetro.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Minimal vector glyphs for each server icon key, drawn with rounded strokes
 * on a Canvas in the given colour. Unknown keys fall back to the star.
 */
@Composable
fun ServerGlyph(glyph: String, color: Color, modifier: Modifier = Modifier, size: Dp = 22.dp) {
    Canvas(modifier.size(size)) {
        // Pixels, not dp: 22.dp at density 2 gives s = 44, so every unit coordinate is multiplied
        // by 44.
        val s = this.size.minDimension
        // Width is 8.5% of s, about 3.74px when s = 44; the round join only affects path, circle
        // and oval draws, since drawLine takes no join.
        val st = Stroke(width = s * 0.085f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Keys must match exactly and are case-sensitive, so "Shield" or an empty string draws the
        // star.
        when (glyph) {
            "shield" -> shield(color, st, s)
            "castle" -> castle(color, st, s)
            "candle" -> candle(color, st, s)
            "cross" -> latinCross(color, st, s)
            "orthodox" -> orthodoxCross(color, st, s)
            "dove" -> dove(color, st, s)
            "bolt" -> bolt(color, st, s)
            "swords" -> swords(color, st, s)
            "scroll" -> scroll(color, st, s)
            "globe" -> globe(color, st, s)
            "boat" -> boat(color, st, s)
            "anchor" -> anchor(color, st, s)
            "bell" -> bell(color, st, s)
            else -> star(color, st, s) // star: default
        }
    }
}

/**
 * Unlike path, this helper takes unit-grid endpoints and scales them itself, for example 0.5
 * becomes 22px at s = 44; only the stroke's width and cap are passed on.
 */
private fun DrawScope.line(c: Color, st: Stroke, s: Float, x1: Float, y1: Float, x2: Float, y2: Float) =
    drawLine(c, Offset(x1 * s, y1 * s), Offset(x2 * s, y2 * s), st.width, st.cap)

/**
 * The build block must give coordinates already multiplied by s; a fresh Path is built on each
 * call.
 */
private fun DrawScope.path(c: Color, st: Stroke, build: Path.() -> Unit) =
    drawPath(Path().apply { build() }, c, style = st)

// ── Glyphs (designed on a 0..1 unit grid, scaled to the canvas) ──

private fun DrawScope.star(c: Color, st: Stroke, s: Float) {
    // Four strokes cross at the centre (0.5, 0.5); the diagonals run only 0.26..0.74, so they are
    // shorter than the upright and crossbar.
    line(c, st, s, 0.5f, 0.12f, 0.5f, 0.88f)
    line(c, st, s, 0.12f, 0.5f, 0.88f, 0.5f)
    line(c, st, s, 0.26f, 0.26f, 0.74f, 0.74f)
    line(c, st, s, 0.74f, 0.26f, 0.26f, 0.74f)
}

private fun DrawScope.shield(c: Color, st: Stroke, s: Float) = path(c, st) {
    moveTo(0.5f * s, 0.10f * s)
    lineTo(0.82f * s, 0.22f * s)
    lineTo(0.82f * s, 0.52f * s)
    // The two curves mirror each other about x = 0.5 and meet at the point (0.5, 0.92).
    cubicTo(0.82f * s, 0.74f * s, 0.66f * s, 0.86f * s, 0.5f * s, 0.92f * s)
    cubicTo(0.34f * s, 0.86f * s, 0.18f * s, 0.74f * s, 0.18f * s, 0.52f * s)
    lineTo(0.18f * s, 0.22f * s)
    close()
}

private fun DrawScope.castle(c: Color, st: Stroke, s: Float) = path(c, st) {
    // One closed outline: three merlons on top at y 0.26 with notches down to 0.34, then a
    // narrower body down to 0.86.
    moveTo(0.20f * s, 0.42f * s)
    lineTo(0.20f * s, 0.26f * s)
    lineTo(0.32f * s, 0.26f * s)
    lineTo(0.32f * s, 0.34f * s)
    lineTo(0.44f * s, 0.34f * s)
    lineTo(0.44f * s, 0.26f * s)
    lineTo(0.56f * s, 0.26f * s)
    lineTo(0.56f * s, 0.34f * s)
    lineTo(0.68f * s, 0.34f * s)
    lineTo(0.68f * s, 0.26f * s)
    lineTo(0.80f * s, 0.26f * s)
    lineTo(0.80f * s, 0.42f * s)
    // Stepping in from 0.80 to 0.72 (and from 0.28 back to 0.20 on the left via close) makes the
    // battlement overhang the body.
    lineTo(0.72f * s, 0.42f * s)
    lineTo(0.72f * s, 0.86f * s)
    lineTo(0.28f * s, 0.86f * s)
    lineTo(0.28f * s, 0.42f * s)
    close()
}

private fun DrawScope.candle(c: Color, st: Stroke, s: Float) {
    // Wick flame + candle body.
    path(c, st) {
        moveTo(0.5f * s, 0.08f * s)
        // Mirrored curves form a teardrop flame from its tip at 0.08 down to its base at 0.34.
        cubicTo(0.62f * s, 0.2f * s, 0.6f * s, 0.3f * s, 0.5f * s, 0.34f * s)
        cubicTo(0.4f * s, 0.3f * s, 0.38f * s, 0.2f * s, 0.5f * s, 0.08f * s)
        close()
    }
    // The body has no bottom edge; its sides stop at 0.86, and the wider base line at 0.90 leaves
    // a small gap under them.
    line(c, st, s, 0.38f, 0.44f, 0.62f, 0.44f)
    line(c, st, s, 0.38f, 0.44f, 0.38f, 0.86f)
    line(c, st, s, 0.62f, 0.44f, 0.62f, 0.86f)
    line(c, st, s, 0.30f, 0.90f, 0.70f, 0.90f)
}

private fun DrawScope.latinCross(c: Color, st: Stroke, s: Float) {
    line(c, st, s, 0.5f, 0.10f, 0.5f, 0.90f)
    // The crossbar sits at 0.34, above the middle, so the lower arm is the longest.
    line(c, st, s, 0.28f, 0.34f, 0.72f, 0.34f)
}

private fun DrawScope.orthodoxCross(c: Color, st: Stroke, s: Float) {
    // Upright with short top bar, main crossbar, slanted foot bar.
    line(c, st, s, 0.50f, 0.08f, 0.50f, 0.92f)
    line(c, st, s, 0.34f, 0.24f, 0.66f, 0.24f)
    line(c, st, s, 0.24f, 0.40f, 0.76f, 0.40f)
    // The foot bar slopes from the left end at 0.72 up to the right end at 0.60.
    line(c, st, s, 0.34f, 0.72f, 0.66f, 0.60f)
}

private fun DrawScope.dove(c: Color, st: Stroke, s: Float) {
    // Simple gliding bird: two swept wing arcs meeting at a body point.
    path(c, st) {
        // This path is not closed, so it is stroked as an open curve.
        moveTo(0.16f * s, 0.62f * s)
        cubicTo(0.34f * s, 0.72f * s, 0.54f * s, 0.70f * s, 0.70f * s, 0.50f * s)
        cubicTo(0.78f * s, 0.40f * s, 0.82f * s, 0.34f * s, 0.88f * s, 0.30f * s)
    }
    path(c, st) {
        moveTo(0.40f * s, 0.60f * s)
        cubicTo(0.44f * s, 0.42f * s, 0.54f * s, 0.34f * s, 0.66f * s, 0.34f * s)
        // The path ends at (0.44, 0.64), near its start, but stays open.
        cubicTo(0.58f * s, 0.46f * s, 0.52f * s, 0.56f * s, 0.44f * s, 0.64f * s)
    }
}

private fun DrawScope.bolt(c: Color, st: Stroke, s: Float) = path(c, st) {
    moveTo(0.60f * s, 0.06f * s)
    lineTo(0.30f * s, 0.55f * s)
    lineTo(0.49f * s, 0.55f * s)
    lineTo(0.40f * s, 0.94f * s)
    lineTo(0.72f * s, 0.42f * s)
    lineTo(0.52f * s, 0.42f * s)
    // Closing runs from (0.52, 0.42) back to the top point, completing the zigzag.
    close()
}

private fun DrawScope.swords(c: Color, st: Stroke, s: Float) {
    // Two crossed blades.
    line(c, st, s, 0.16f, 0.84f, 0.78f, 0.16f)
    line(c, st, s, 0.84f, 0.84f, 0.22f, 0.16f)
    // crossguards
    line(c, st, s, 0.66f, 0.14f, 0.86f, 0.28f)
    line(c, st, s, 0.34f, 0.14f, 0.14f, 0.28f)
}

private fun DrawScope.scroll(c: Color, st: Stroke, s: Float) {
    // Parchment rectangle with two rolled ends.
    path(c, st) {
        moveTo(0.30f * s, 0.24f * s)
        lineTo(0.74f * s, 0.24f * s)
        lineTo(0.74f * s, 0.76f * s)
        lineTo(0.30f * s, 0.76f * s)
        close()
    }
    // The rolled ends are only short diagonals off the two left corners.
    line(c, st, s, 0.30f, 0.24f, 0.22f, 0.30f)
    line(c, st, s, 0.30f, 0.76f, 0.22f, 0.70f)
    // text lines
    line(c, st, s, 0.40f, 0.40f, 0.64f, 0.40f)
    line(c, st, s, 0.40f, 0.52f, 0.64f, 0.52f)
    line(c, st, s, 0.40f, 0.64f, 0.56f, 0.64f)
}

private fun DrawScope.globe(c: Color, st: Stroke, s: Float) {
    drawCircle(c, radius = 0.34f * s, center = Offset(0.5f * s, 0.5f * s), style = st)
    // The circle spans 0.16..0.84, so this equator meets its edge; the oval below spans 0.36..0.64
    // across and the same 0.16..0.84 top to bottom.
    line(c, st, s, 0.16f, 0.50f, 0.84f, 0.50f)
    // meridian ellipse
    drawOval(
        color = c,
        topLeft = Offset(0.36f * s, 0.16f * s),
        size = androidx.compose.ui.geometry.Size(0.28f * s, 0.68f * s),
        style = st,
    )
}

private fun DrawScope.boat(c: Color, st: Stroke, s: Float) {
    // Mast + sail.
    line(c, st, s, 0.5f, 0.10f, 0.5f, 0.62f)
    // The sail starts at 0.14, just below the mast top at 0.10, and its upright edge lies on the
    // mast.
    path(c, st) {
        moveTo(0.50f * s, 0.14f * s)
        lineTo(0.78f * s, 0.58f * s)
        lineTo(0.50f * s, 0.58f * s)
        close()
    }
    // Hull.
    path(c, st) {
        // A trapezoid: the deck runs 0.18..0.82 at 0.68 and the keel 0.34..0.66 at 0.88.
        moveTo(0.18f * s, 0.68f * s)
        lineTo(0.82f * s, 0.68f * s)
        lineTo(0.66f * s, 0.88f * s)
        lineTo(0.34f * s, 0.88f * s)
        close()
    }
}

private fun DrawScope.anchor(c: Color, st: Stroke, s: Float) {
    // Ring, shank, stock and curved arms.
    drawCircle(c, radius = 0.09f * s, center = Offset(0.5f * s, 0.16f * s), style = st)
    // The ring's bottom is at 0.16 + 0.09 = 0.25, so the 0.01 gap to the shank is covered by the
    // stroke width.
    line(c, st, s, 0.50f, 0.26f, 0.50f, 0.88f)
    line(c, st, s, 0.30f, 0.40f, 0.70f, 0.40f)
    path(c, st) {
        moveTo(0.20f * s, 0.66f * s)
        cubicTo(0.24f * s, 0.88f * s, 0.76f * s, 0.88f * s, 0.80f * s, 0.66f * s)
    }
}

private fun DrawScope.bell(c: Color, st: Stroke, s: Float) {
    path(c, st) {
        moveTo(0.24f * s, 0.72f * s)
        // The curve peaks near y 0.435 (0.125·0.72·2 + 0.375·0.34·2); close adds the straight rim.
        cubicTo(0.24f * s, 0.34f * s, 0.76f * s, 0.34f * s, 0.76f * s, 0.72f * s)
        close()
    }
    line(c, st, s, 0.18f, 0.72f, 0.82f, 0.72f)
    // The hanger ends at 0.30, leaving a gap above the dome's top at about 0.435.
    line(c, st, s, 0.50f, 0.18f, 0.50f, 0.30f)
    drawCircle(c, radius = 0.05f * s, center = Offset(0.5f * s, 0.84f * s), style = st)
}
