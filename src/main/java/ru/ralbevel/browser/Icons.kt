/*
 * Defines the app's icons as ImageVectors drawn from SVG path strings. Every entry except mark
 * goes through icon with an id, one or more path strings and an optional filled or strokeWidth.
 * mark is built directly with its own fills. All path coordinates stay within 0 to 24, matching
 * mark's 24 by 24 viewport.
 */
package ru.ralbevel.browser

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

object Icons {
    val menu = icon("menu", arrayOf("M4 7h16M4 12h16M4 17h16"))
    /**
     * Each string draws a circle of radius 1.6 from two arcs; the centres sit at x 5.5, 12 and
     * 18.5 on row 12 (3.9 + 1.6 = 5.5).
     */
    val dots = icon("dots", arrayOf(
        "M3.9,12a1.6,1.6 0 1,0 3.2,0a1.6,1.6 0 1,0 -3.2,0z",
        "M10.4,12a1.6,1.6 0 1,0 3.2,0a1.6,1.6 0 1,0 -3.2,0z",
        "M16.9,12a1.6,1.6 0 1,0 3.2,0a1.6,1.6 0 1,0 -3.2,0z",
    ), filled = true)
    val lock = icon("lock", arrayOf("M7,11h10a2,2 0 0,1 2,2v6a2,2 0 0,1 -2,2h-10a2,2 0 0,1 -2,-2v-6a2,2 0 0,1 2,-2z", "M8 11V8a4 4 0 0 1 8 0v3"))
    val back = icon("back", arrayOf("M15 6l-6 6 6 6"))
    val forward = icon("forward", arrayOf("M9 6l6 6-6 6"))
    val reload = icon("reload", arrayOf("M20 12a8 8 0 1 1-2.34-5.66M20 4v4h-4"))
    val share = icon("share", arrayOf("M12 15V4M8 8l4-4 4 4M5 13v5a2 2 0 0 0 2 2h10a2 2 0 0 0 2-2v-5"))
    val note = icon("note", arrayOf("M5 5h14v10H10l-4 4v-4H5z", "M9 10h6"))
    val search = icon("search", arrayOf("M4.5,11a6.5,6.5 0 1,0 13,0a6.5,6.5 0 1,0 -13,0", "M16 16l4 4"))
    /**
     * The first path draws two lines with gaps at x 14 to 18 and x 8 to 12; the radius-2 circles
     * centred at (16, 7) and (10, 17) fill those gaps as knobs.
     */
    val sliders = icon("sliders", arrayOf(
        "M4 7h10M18 7h2M4 17h4M12 17h8",
        "M14,7a2,2 0 1,0 4,0a2,2 0 1,0 -4,0",
        "M8,17a2,2 0 1,0 4,0a2,2 0 1,0 -4,0",
    ), strokeWidth = 1.6f)
    val close = icon("close", arrayOf("M6 6l12 12M18 6L6 18"))
    val plus = icon("plus", arrayOf("M12 5v14M5 12h14"), strokeWidth = 2f)
    val up = icon("up", arrayOf("M18 15l-6-6-6 6"))
    val down = icon("down", arrayOf("M6 9l6 6 6-6"))
    val star = icon("star", arrayOf("M12 4.5l2.3 4.7 5.2.8-3.8 3.6.9 5.2L12 16.4l-4.6 2.4.9-5.2-3.8-3.6 5.2-.8z"))
    /**
     * Uses the same path as star and differs only by filled = true, so both strings must be edited
     * together to keep the shapes aligned.
     */
    val starOn = icon("star-on", arrayOf("M12 4.5l2.3 4.7 5.2.8-3.8 3.6.9 5.2L12 16.4l-4.6 2.4.9-5.2-3.8-3.6 5.2-.8z"), filled = true)
    val clock = icon("clock", arrayOf("M3.5,12a8.5,8.5 0 1,0 17,0a8.5,8.5 0 1,0 -17,0", "M12 7.5V12l3 2"))
    val key = icon("key", arrayOf("M5,12a3.5,3.5 0 1,0 7,0a3.5,3.5 0 1,0 -7,0", "M12 12h8.5M17 12v3M20 12v2"))
    val devices = icon("devices", arrayOf("M4 5h10a1.5 1.5 0 0 1 1.5 1.5v6.5a1.5 1.5 0 0 1-1.5 1.5H4a1.5 1.5 0 0 1-1.5-1.5V6.5A1.5 1.5 0 0 1 4 5z", "M6 18h6M9 14.5V18", "M18 8h2.5a1 1 0 0 1 1 1v8a1 1 0 0 1-1 1H18a1 1 0 0 1-1-1V9a1 1 0 0 1 1-1z"))
    val download = icon("download", arrayOf("M12 4v11M7 10l5 5 5-5M5 20h14"))
    val translate = icon("translate", arrayOf(
        "M4 5h8M8 3v2M10 5c-.5 3.5-2.8 6.3-6 8M6 8.5c1 2 2.6 3.6 4.5 4.5",
        "M12.5 20l3.75-9 3.75 9M14 16.5h4.5",
    ))
    val apps = icon("apps", arrayOf(
        "M5 4h4a1 1 0 0 1 1 1v4a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V5a1 1 0 0 1 1-1z",
        "M15 4h4a1 1 0 0 1 1 1v4a1 1 0 0 1-1 1h-4a1 1 0 0 1-1-1V5a1 1 0 0 1 1-1z",
        "M5 14h4a1 1 0 0 1 1 1v4a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1v-4a1 1 0 0 1 1-1z",
        "M15 14h4a1 1 0 0 1 1 1v4a1 1 0 0 1-1 1h-4a1 1 0 0 1-1-1v-4a1 1 0 0 1 1-1z",
    ))
    val tab = icon("tab", arrayOf(
        "M4 6.5A1.5 1.5 0 0 1 5.5 5h13A1.5 1.5 0 0 1 20 6.5v11a1.5 1.5 0 0 1-1.5 1.5h-13A1.5 1.5 0 0 1 4 17.5z",
        "M4 9h16",
    ))
    /**
     * The size is 24 dp with a 24 by 24 viewport, so one path unit equals one dp. Four diamonds
     * meet at the centre (12, 12). The upward one is opaque black, and the right, down and left
     * ones share one path at 0.4 alpha.
     */
    val mark: ImageVector = ImageVector.Builder("mark", 24.dp, 24.dp, 24f, 24f).apply {
        addPath(addPathNodes("M12,2 L14,10 L12,12 L10,10 Z"), fill = SolidColor(Color.Black), fillAlpha = 1f)
        addPath(addPathNodes("M22,12 L14,14 L12,12 L14,10 Z M12,22 L10,14 L12,12 L14,14 Z M2,12 L10,10 L12,12 L10,14 Z"),
            fill = SolidColor(Color.Black), fillAlpha = .4f)
    }.build()
}
