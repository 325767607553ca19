package dev.delicate.installer.gui

import java.awt.Color
import java.awt.Dimension
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D

import javax.swing.JComponent

/**
 * The release card rendered as one custom-painted radius-16 card
 * with three regions: a 32px gradient title bar ("Release" + host),
 * a Latest-release row and an Installed row.
 * Single fill + single stroke, labels elided so they stay clear of the values.
 */
class ReleasePanel : JComponent() {

    // Title bar
    private val title = "Release"
    var host: String = ""

    /** One metadata row: a label/help pair at the left, a value (plus an optional
     * badge) at the right. `valueColor` sets the color the value is drawn in. */
    class Row(val label: String) {
        /**
         * Changing these fields does not repaint; call refresh() afterwards.
         */
        var value: String = ""
        var help: String = ""
        var valueColor: Color = Theme.accentInk
        var badge: Badge? = null
    }

    class Badge(val text: String, val fg: Color, val bg: Color)

    val latest = Row("Latest release")
    val installed = Row("Installed")

    /** Repaint after the latest/installed rows changed. */
    fun refresh() = repaint()

    init {
        /**
         * Pixels outside the rounded corners are never painted, so the parent has to show through
         * there.
         */
        isOpaque = false
        // Card is header(32) + 2 rows(50 each) = 132.
        preferredSize = Dimension(0, HEAD + 2 * ROW)
        minimumSize = preferredSize
    }

    override fun paintComponent(g: Graphics) {
        // Paint on a copy so the hints, clip, paint and font set below don't carry over to
        // whatever paints next; the copy is disposed in finally.
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)

            val cw = width.toDouble()
            val ch = height.toDouble()
            val rect = RoundRectangle2D.Double(0.0, 0.0, cw, ch, 16.0, 16.0)

            // One clipped card: fill everything inside the rounded rect.
            val oldClip = g2.clip
            g2.clip(rect)

            // Header band: 32px high, vertical gradient.
            g2.paint = GradientPaint(0f, 0f, Theme.header, 0f, HEAD.toFloat(), Theme.headerDeep)
            g2.fill(Rectangle2D.Double(0.0, 0.0, cw, HEAD.toDouble()))
            // Line along the header's lower edge.
            g2.color = Color(0x5933BF)
            g2.fill(Rectangle2D.Double(0.0, HEAD - 1.0, cw, 1.0))

            // Title text + host.
            g2.font = Theme.semibold(13f)
            g2.color = Theme.text
            val tfm = g2.fontMetrics
            // Centers the text box in the header: with ascent 13 and descent 3, (32 - 16) / 2 + 13
            // gives a baseline of 21.
            val headBase = (HEAD - (tfm.ascent + tfm.descent)) / 2.0f + tfm.ascent
            g2.drawString(title, 14f, headBase)
            g2.font = Theme.mono(11f)
            g2.color = Color(0xFF, 0xFF, 0xFF, 0xB2)
            // The host may take at most 60% of the width, e.g. 240px on a 400px card, leaving room
            // for the title.
            val hostMax = (cw * 0.6).toInt()
            val h = elideEnd(host, g2.fontMetrics, hostMax)
            val hx = cw - 14 - g2.fontMetrics.stringWidth(h)
            g2.drawString(h, hx.toFloat(), headBase)

            // Two rows, each 50px: Latest then Installed.
            val rows = listOf(latest, installed)
            rows.forEachIndexed { i, row ->
                val top = HEAD + i * ROW
                // Row background: two alternating dark tints.
                g2.color = if (i % 2 == 0) Color(0x090915) else Color(0x0C0C1B)
                g2.fill(Rectangle2D.Double(0.0, top.toDouble(), cw, ROW.toDouble()))
                paintRow(g2, row, top, cw)
            }

            // Restore clip, then stroke the whole card border.
            g2.clip = oldClip
            g2.color = Theme.line
            // Offset by half a pixel so the 1px stroke lands on whole pixels inside the bounds.
            g2.draw(RoundRectangle2D.Double(0.5, 0.5, cw - 1, ch - 1, 15.0, 15.0))
        } finally {
            g2.dispose()
        }
    }

    /** Paints one row: label (top) + help (bottom) left-aligned, value + optional
     * badge right-aligned; label and help are end-elided to stay clear of them. */
    private fun paintRow(g: Graphics2D, row: Row, top: Int, cw: Double) {
        val pad = 14
        val rightEdge = cw - pad

        // Value (right-aligned), in its own color.
        g.font = Theme.mono(13f)
        val valueW = g.fontMetrics.stringWidth(row.value)
        g.color = row.valueColor
        // Baseline that centers the glyphs on the row's midline, top + 25.
        g.drawString(row.value, (rightEdge - valueW).toFloat(), (top + ROW / 2.0 + (g.fontMetrics.ascent - g.fontMetrics.descent) / 2.0).toFloat())

        var textRight = rightEdge - valueW - 12

        // Optional badge (right-aligned, before the value).
        row.badge?.let { b ->
            g.font = Theme.mono(9.5f, 0.08f)
            val bw = g.fontMetrics.stringWidth(b.text) + 14
            val bx = textRight - bw
            // A 20px pill centered on the row midline; radius 10 makes the ends fully round.
            val r = RoundRectangle2D.Double(bx.toDouble(), (top + ROW / 2.0 - 10), bw.toDouble(), 20.0, 10.0, 10.0)
            g.color = b.bg
            g.fill(r)
            g.color = b.fg
            drawCentered(g, b.text, bx + bw / 2.0, top + ROW / 2.0)
            textRight = bx - 10
        }

        // Width left for label and help: on a 400px card with an 80px value and no badge, 294 - 14
        // = 280.
        val maxLeft = (textRight - pad).toInt()

        // Label (left, top line) — elide so the value/badge always fits clear of it.
        g.font = Theme.semibold(13.5f)
        g.color = Theme.text
        g.drawString(elideEnd(row.label, g.fontMetrics, maxLeft), pad.toFloat(), (top + 21).toFloat())
        // Help (left, bottom line).
        g.font = Theme.sans(12f)
        g.color = Theme.dim
        g.drawString(elideEnd(row.help, g.fontMetrics, maxLeft), pad.toFloat(), (top + 38).toFloat())
    }

    companion object {
        private const val HEAD = 32
        private const val ROW = 50
    }
}
