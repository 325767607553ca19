/*
 * Adapts a Glyphs instance into a Function4 value, so its refresh drawing can be passed where a
 * function is expected.
 */
package dev.delicate.installer

import dev.delicate.installer.gui.Glyphs

import java.awt.Color
import java.awt.Graphics2D

/** Bound reference to [Glyphs.refresh]. */
internal class RefreshGlyph(private val receiver: Glyphs) :
    Function4<Graphics2D, Double, Double, Color, Unit> {
    override fun invoke(g: Graphics2D, cx: Double, cy: Double, color: Color) =
        receiver.refresh(g, cx, cy, color)
}
