package dev.delicate.installer

import dev.delicate.installer.gui.Glyphs

import java.awt.Color
import java.awt.Graphics2D

/** Bound reference to [Glyphs.download]. */
internal class GuiRenderClosure10(private val receiver: Any) :
    Function4<Graphics2D, Double, Double, Color, Unit> {
    override fun invoke(p1: Graphics2D, p2: Double, p3: Double, p4: Color) =
        (receiver as Glyphs).download(p1, p2, p3, p4)
}
