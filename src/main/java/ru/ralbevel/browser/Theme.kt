/*
 * Defines the light and dark VectorColors palettes and a private builder that turns SVG path data
 * into 24×24 ImageVector icons. The two palettes share the accent color and four of their five
 * tile pairs. They differ in the first tile and in surfaces, text, lines and scrim. The builder
 * parses each path string with addPathNodes and adds it either as a solid black fill or as a black
 * stroke with round caps and joins.
 */
package ru.ralbevel.browser

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

// Светлая палитра.
val LightColors = VectorColors(
    bg = Color(0xFFFBF8F2),
    surface = Color(0xFFFFFFFF),
    surface2 = Color(0xFFF3EDE3),
    line = Color(0xFFE8E0D3),
    line2 = Color(0xFFD6CCBC),
    text = Color(0xFF2B2420),
    text2 = Color(0xFF6E6259),
    icon = Color(0xFF4F4A45),
    toolbar = Color(0xFFF3EDE3),
    omnibox = Color(0xFFFFFFFF),
    accent = Color(0xFFA9C4B5),
    onAccent = Color(0xFF1E3329),
    accentSoft = Color(0xFFE2ECE6),
    accentText = Color(0xFF3F6353),
    thumb = Color(0xFFFFFFFF),
    bar = Color(0xFFE8E0D3),
    scrim = Color(0x472A1631),
    tiles = listOf(
        Color(0xFF2A1631) to Color.White,
        Color(0xFF3E6B55) to Color.White,
        Color(0xFF8A6424) to Color.White,
        Color(0xFF3B4A6B) to Color.White,
        Color(0xFF7A3B4F) to Color.White,
    ),
)

// Тёмная палитра.
val DarkColors = VectorColors(
    bg = Color(0xFF1B1C1A),
    surface = Color(0xFF242623),
    surface2 = Color(0xFF2D2F2B),
    line = Color(0xFF383B36),
    line2 = Color(0xFF4A4D47),
    text = Color(0xFFECE9E2),
    text2 = Color(0xFFA7A399),
    icon = Color(0xFFBEBAB0),
    toolbar = Color(0xFF222421),
    omnibox = Color(0xFF2C2E2A),
    accent = Color(0xFFA9C4B5),
    onAccent = Color(0xFF1A2A22),
    accentSoft = Color(0xFF2E3A33),
    accentText = Color(0xFFB7D2C3),
    thumb = Color(0xFF2D2F2B),
    bar = Color(0xFF3E413C),
    scrim = Color(0x80000000),
    tiles = listOf(
        Color(0xFF5E3A6B) to Color.White,
        Color(0xFF3E6B55) to Color.White,
        Color(0xFF8A6424) to Color.White,
        Color(0xFF3B4A6B) to Color.White,
        Color(0xFF7A3B4F) to Color.White,
    ),
)

// Строит иконку 24×24 из SVG-путей: заливкой или скруглённым контуром.
internal fun icon(name: String, paths: Array<String>, filled: Boolean = false, strokeWidth: Float = 1.8f): ImageVector {
    // The viewport equals the 24dp size, so one path unit maps to one dp.
    val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
    // Each string becomes its own path in array order, so later paths draw over earlier ones.
    paths.forEach { d ->
        if (filled) {
            // In fill mode the stroke width is ignored.
            b.addPath(addPathNodes(d), fill = SolidColor(Color.Black))
        } else {
            // Outline mode draws only the stroke, strokeWidth viewport units wide, 1.8 by default.
            b.addPath(
                addPathNodes(d),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = strokeWidth,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }
    return b.build()
}
