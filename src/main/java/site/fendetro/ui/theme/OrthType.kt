/*
 * Builds the app's three font families from single variable font files and defines named text
 * styles on top of them. Each style names a family and a weight, and Compose resolves that weight
 * against the instances registered in the family.
 */
package site.fendetro.ui.theme

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import site.fendetro.R

/**
 * Typography. Body is Manrope, headings Playfair Display, data/numbers
 * JetBrains Mono. These are **variable** fonts (single file, weight axis);
 * the weight axis is set per instance so Medium/Bold are real instances.
 */
object OrthType {
    /**
     * The FontWeight lets Compose select this entry when a style asks for that weight, while the
     * variation setting makes the drawn glyphs use the same weight; for example, 600 for SemiBold.
     */
    @OptIn(ExperimentalTextApi::class)
    private fun variable(resId: Int, weight: Int): Font = Font(
        resId,
        weight = FontWeight(weight),
        variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
    )

    val Manrope = FontFamily(
        variable(R.font.manrope_variable, 400),
        variable(R.font.manrope_variable, 500),
        variable(R.font.manrope_variable, 600),
        variable(R.font.manrope_variable, 700),
    )
    /**
     * Playfair registers no 400 instance, and the styles below only request 600 or 700 from it.
     */
    val Playfair = FontFamily(
        variable(R.font.playfair_display_variable, 500),
        variable(R.font.playfair_display_variable, 600),
        variable(R.font.playfair_display_variable, 700),
    )
    /**
     * Mono covers the 400 used by DisplayXL and caption and the 500 used by statNumber.
     */
    val Mono = FontFamily(
        variable(R.font.jetbrains_mono_variable, 400),
        variable(R.font.jetbrains_mono_variable, 500),
    )

    /**
     * Em spacing scales with size, so -0.02em at 52sp tightens each gap by about 1.04sp.
     */
    val DisplayXL = TextStyle(fontSize = 52.sp, fontWeight = FontWeight.Normal, fontFamily = Mono, letterSpacing = (-0.02).em)
    val display = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.SemiBold, fontFamily = Playfair, letterSpacing = 0.04.em)
    val screenTitle = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.SemiBold, fontFamily = Playfair, letterSpacing = 0.01.em)
    val subhead = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = Playfair)
    val body = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Normal, fontFamily = Manrope, lineHeight = 26.sp)
    val caption = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = Mono)
    /**
     * At 13sp, 0.22em adds about 2.86sp between letters.
     */
    val buttonLabel = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = Playfair, letterSpacing = 0.22.em)
    val statNumber = TextStyle(fontSize = 56.sp, fontWeight = FontWeight.Medium, fontFamily = Mono)
}
