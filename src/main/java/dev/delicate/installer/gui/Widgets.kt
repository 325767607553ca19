/*
 * Shared drawing and text-fitting helpers: a keyboard focus ring, centred text, and three ways to
 * fit a string into a pixel width as measured by the given FontMetrics.
 */
package dev.delicate.installer.gui

import java.awt.BasicStroke
import java.awt.FontMetrics
import java.awt.Graphics2D
import java.awt.geom.RoundRectangle2D
import javax.swing.JComponent

/**
 * Draws only when the component owns focus and Theme.keyboardFocus is set; the 1-pixel inset keeps
 * the 2-pixel stroke inside w by h.
 */
internal fun focusRing(g: Graphics2D, c: JComponent, x: Double, y: Double, w: Double, h: Double, arc: Double) {
    if (c.isFocusOwner && Theme.keyboardFocus) {
        g.color = Theme.accent
        g.stroke = BasicStroke(2f)
        g.draw(RoundRectangle2D.Double(x + 1, y + 1, w - 2, h - 2, arc, arc))
    }
}

/**
 * Centres the text horizontally on cx and its baseline vertically on cy, and returns the measured
 * width for the caller's layout.
 */
internal fun drawCentered(g: Graphics2D, text: String, cx: Double, cy: Double): Double {
    val fm = g.fontMetrics
    val w = fm.stringWidth(text).toDouble()
    g.drawString(text, (cx - w / 2).toFloat(), (cy + (fm.ascent - fm.descent) / 2.0).toFloat())
    return w
}

/** Middle-elides to fit. */
fun elideMiddle(text: String, fm: FontMetrics, width: Int): String {
    // Drops one character per pass and gives the head the extra one when the count is odd: keep 9
    // gives 5 characters before the ellipsis and 4 after.
    if (fm.stringWidth(text) <= width) return text
    var keep = text.length
    while (keep > 4) {
        keep--
        val head = text.take((keep + 1) / 2)
        val tail = text.takeLast(keep / 2)
        val candidate = "$head…$tail"
        if (fm.stringWidth(candidate) <= width) return candidate
    }
    // Reached when even two characters on each side are too wide; the lone ellipsis is returned
    // without being measured.
    return "…"
}

/** End-elides to fit. */
fun elideEnd(text: String, fm: FontMetrics, width: Int): String {
    if (fm.stringWidth(text) <= width) return text
    var end = text.length
    // Drops one character at a time until text plus ellipsis fits; end can reach 0, leaving only
    // the ellipsis, and trailing spaces are trimmed before it is added.
    while (end > 0 && fm.stringWidth(text.take(end) + "…") > width) end--
    return text.take(end).trimEnd() + "…"
}

/** Word-wraps to lines that fit. */
fun wrap(text: String, fm: FontMetrics, width: Int): List<String> {
    val lines = mutableListOf<String>()
    var line = ""
    // Splits on single spaces and drops empty pieces, so runs of spaces collapse. A word wider
    // than width still gets a line of its own, and empty text gives an empty list.
    for (word in text.split(' ').filter { it.isNotEmpty() }) {
        val next = if (line.isEmpty()) word else "$line $word"
        if (line.isNotEmpty() && fm.stringWidth(next) > width) {
            lines += line
            line = word
        } else {
            line = next
        }
    }
    if (line.isNotEmpty()) lines += line
    return lines
}
