package dev.delicate.installer.gui

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.geom.Arc2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D

/** Small vector icons, about 14px, centred on (cx, cy). */
object Glyphs {

    /** A stroke with round caps and joins. */
    fun stroke(width: Float): BasicStroke = BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)

    /** A down arrow into a tray. */
    fun download(g: Graphics2D, cx: Double, cy: Double, color: Color) {
        draw(g, color) {
            it.draw(Line2D.Double(cx, cy - 7, cx, cy + 2))
            it.draw(path(cx - 4, cy - 2, cx, cy + 2, cx + 4, cy - 2))
            it.draw(path(cx - 7, cy + 3, cx - 7, cy + 7, cx + 7, cy + 7, cx + 7, cy + 3))
        }
    }

    /** A clockwise circular arrow whose head points up into the gap. */
    fun refresh(g: Graphics2D, cx: Double, cy: Double, color: Color) {
        draw(g, color) {
            val r = 5.5
            it.draw(Arc2D.Double(cx - r, cy - r, 2 * r, 2 * r, 120.0, -300.0, Arc2D.OPEN))
            it.draw(path(cx - r - 3, cy + 2.5, cx - r, cy - 0.5, cx - r + 3, cy + 2.5))
        }
    }

    /** A quarter arc on a faint ring, one full turn per unit of [phase]. */
    fun spinner(g: Graphics2D, cx: Double, cy: Double, color: Color, phase: Double) {
        draw(g, color) {
            val r = 6.0
            it.color = alpha(color, 0.25f)
            it.draw(Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r))
            it.color = color
            it.draw(Arc2D.Double(cx - r, cy - r, 2 * r, 2 * r, -phase * 360, 90.0, Arc2D.OPEN))
        }
    }

    /** Runs [block] on a copy of [g] set to [color] and the glyph stroke. */
    private inline fun draw(g: Graphics2D, color: Color, block: (Graphics2D) -> Unit) {
        val g2 = g.create() as Graphics2D
        try {
            g2.color = color
            g2.stroke = stroke(1.7f)
            block(g2)
        } finally {
            g2.dispose()
        }
    }

    /** An open polyline through the given x, y pairs. */
    private fun path(vararg xy: Double) = Path2D.Double().apply {
        moveTo(xy[0], xy[1])
        var i = 2
        while (i < xy.size) { lineTo(xy[i], xy[i + 1]); i += 2 }
    }
}
