/*
 * Holds one theme's named colors, and LightColors and DarkColors are its two instances.
 */
package ru.ralbevel.browser

import androidx.compose.ui.graphics.Color

/**
 * Being a data class, it compares by value and offers copy for deriving a palette with a few
 * fields changed.
 */
data class VectorColors(
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val line: Color,
    val line2: Color,
    val text: Color,
    val text2: Color,
    val icon: Color,
    val toolbar: Color,
    val omnibox: Color,
    val accent: Color,
    val onAccent: Color,
    val accentSoft: Color,
    val accentText: Color,
    val thumb: Color,
    val bar: Color,
    val scrim: Color,
    // пары цветов плиток
    val tiles: List<Pair<Color, Color>>,
)
