/*
 * Supplies theme values: colour getters that read through a replaceable palette, fixed accent
 * colours and dp geometry constants. The palette is held in Compose snapshot state, so assigning
 * colors makes composables that read any palette-derived getter recompose. accentText, pingFast
 * and pingMid pick their darker shade only when colors == lightColors, and any other palette gets
 * the bright shade.
 */
package site.fendetro.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Цвета зависят от активной палитры [colors]; геометрия — константы.
 */
object Tokens {

    /**
     * Starts on darkColors. Because it is backed by mutableStateOf, reading it during composition
     * subscribes the reader, so switching to lightColors redraws themed UI.
     */
    var colors: OrthColors by mutableStateOf(darkColors)

    /**
     * These use get() instead of a stored value, so each access reads the current palette. An
     * initialised val would keep the colour from whichever palette was active when Tokens was
     * first loaded.
     */
    val canvas get() = colors.canvas
    val recess get() = colors.recess
    val surface get() = colors.surface
    val textPrimary get() = colors.textPrimary

    /** Вторичный текст. */
    val textDim get() = colors.textDim

    /** Более тусклый вспомогательный текст. */
    val textFaint get() = colors.textFaint

    val hairline get() = colors.hairline
    val glass get() = colors.glass
    val glassStroke get() = colors.glassStroke
    val glassGlow get() = colors.glassGlow
    val auroraBase get() = colors.auroraBase
    val auroraWarm get() = colors.auroraWarm
    val auroraDeep get() = colors.auroraDeep

    // === Неизменные акценты ===
    val gold = Color(0xFFC8A84B)

    /** Акцентный текст. В светлой теме — более тёмное золото; в тёмной — [gold] как есть. */
    val accentText: Color get() = if (colors == lightColors) Color(0xFF806020) else gold

    /**
     * These accents are plain vals, so they stay identical under both palettes.
     */
    val goldLight = Color(0xFFE4C97A)
    val goldAmber1 = Color(0xFFE0B85A)
    val goldAmber2 = Color(0xFF9C7A2E)
    val boneWhite = Color(0xFFFFFDF9)
    val ember = Color(0xFFFFE6A8)
    val vesselDark = Color(0xFF15151A)
    val vesselWarm = Color(0xFF1A160F)

    // === Цвета индикаторов пинга ===
    val pingFast: Color
        get() = if (colors == lightColors) Color(0xFF216B45) else Color(0xFF79DCA9)
    /**
     * Uses the same switch as pingFast, so a palette that is not equal to lightColors gets the
     * bright shade.
     */
    val pingMid: Color
        get() = if (colors == lightColors) Color(0xFF806005) else Color(0xFFE3BF65)
    /**
     * Unlike the fast and mid shades, this colour ignores the palette.
     */
    val PingSlow = Color(0xFFE05252)

    // === Геометрия ===
    val RadiusBtn   = 0.dp
    val RadiusNav   = 5.dp
    val RadiusShape = 15.dp
    val Space4  = 4.dp
    val space16 = 16.dp
    val space20 = 20.dp
    val space40 = 40.dp
    val space56 = 56.dp
    val Space60 = 60.dp
    val Space64 = 64.dp
    val Space72 = 72.dp
    val Space108 = 108.dp

    val screenPadding = 32.dp
    val buttonHeight = 62.dp
    val NavBarHeight = 88.dp
}

/**
 * The arguments are positional, so their order alone decides which token each colour feeds.
 * Several reuse one base colour at different alphas, such as 0xFFFFFDF9 at 0.55f and at 0.28f.
 */
val darkColors = OrthColors(
    Color(0xFF07080F),
    Color(0xFF12141C),
    Color(0xFF12141C),
    Color(0xFFFFFDF9),
    Color(0xFFFFFDF9).copy(alpha = 0.55f),
    Color(0xFFFFFDF9).copy(alpha = 0.28f),
    Color(0xFFC8A84B).copy(alpha = 0.18f),
    Color(0xFF161A24).copy(alpha = 0.62f),
    Color(0xFFFFFDF9).copy(alpha = 0.10f),
    Color(0xFFC8A84B).copy(alpha = 0.12f),
    Color(0xFF07080F),
    Color(0xFFE8C877),
    Color(0xFF0A0C16),
)

/**
 * Same slot order as darkColors. Tokens compares against this instance to choose its light-only
 * accent and ping colours.
 */
val lightColors = OrthColors(
    Color(0xFFF4EFE4),
    Color(0xFFEAE3D3),
    Color(0xFFFBF8F1),
    Color(0xFF241F17),
    Color(0xFF6B6355),
    Color(0xFFA99F8C),
    Color(0xFF9C7A2E).copy(alpha = 0.24f),
    Color(0xFFFFFFFF).copy(alpha = 0.55f),
    Color(0xFF241F17).copy(alpha = 0.08f),
    Color(0xFFC8A84B).copy(alpha = 0.14f),
    Color(0xFFF4EFE4),
    Color(0xFFF0D08A),
    Color(0xFFE7DCC5),
)
