package site.fendetro.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The surface-only colour set for one theme. Gold is theme-invariant, so it
 * lives on [Tokens] rather than here.
 */
data class OrthColors(
    // Canvas & surfaces
    val canvas: Color, val recess: Color, val surface: Color,
    // Text
    val textPrimary: Color, val textDim: Color, val textFaint: Color,
    val hairline: Color,
    // Glass + aurora
    val glass: Color, val glassStroke: Color, val glassGlow: Color,
    val auroraBase: Color, val auroraWarm: Color, val auroraDeep: Color,
)
