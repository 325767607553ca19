package dev.delicate.installer.gui

import java.awt.Color
import kotlin.math.roundToInt

/** The colour with its alpha set to [a] (0..1). */
fun alpha(color: Color, a: Float): Color =
    Color(color.red, color.green, color.blue, (a.coerceIn(0f, 1f) * 255).roundToInt())

/** Blends RGBA linearly from [a] (t = 0) to [b] (t = 1). */
fun mix(a: Color, b: Color, t: Float): Color {
    val k = t.coerceIn(0f, 1f)
    fun ch(x: Int, y: Int) = (x + (y - x) * k).roundToInt()
    return Color(ch(a.red, b.red), ch(a.green, b.green), ch(a.blue, b.blue), ch(a.alpha, b.alpha))
}
