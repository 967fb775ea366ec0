@file:JvmName("TokensKt")

package site.fendetro.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Arguments are positional, so their order must match the OrthColors constructor parameters.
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
