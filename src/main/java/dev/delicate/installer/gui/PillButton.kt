/*
 * Paints a capsule-shaped JButton itself rather than through the look-and-feel. Rollover changes
 * set a target on a Fade, and paintComponent reads its value to blend the hover colours. An
 * optional glyph lambda is painted beside the text. Sizing and painting share glyphSpace, so a
 * glyph change alters both width and layout. paintLabel is protected so subclasses can reuse the
 * centred glyph-plus-label layout with another label.
 */
package dev.delicate.installer.gui

import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D

import javax.swing.JButton

/**
 * A capsule button with a fading hover highlight.
 *
 * Two treatments: PRIMARY (filled accent pill) and GHOST (transparent with a hairline outline). An optional
 * glyph paints a vector icon at the left of the label.
 */
open class PillButton(
    text: String,
    private val kind: Kind,
    private val large: Boolean = false
) : JButton(text) {

    enum class Kind { PRIMARY, GHOST }

    /** Draw a glyph at the left of the label: (g, cx, cy, colour). */
    var glyph: ((Graphics2D, Double, Double, Color) -> Unit)? = null
        set(value) {
            // A new glyph changes glyphSpace, which feeds getPreferredSize, so revalidate lets the
            // layout pick up the new width.
            field = value
            revalidate()
            repaint()
        }

    protected val hover = Fade(this)

    /**
     * Padding applies to each side: a large button with 100 px text and a glyph asks for 100 + 48
     * + 26 = 174 by 48.
     */
    private val padX get() = if (large) 24 else 16
    private val glyphSpace get() = if (glyph != null) 26 else 0

    init {
        isContentAreaFilled = false
        isBorderPainted = false
        isFocusPainted = false
        isOpaque = false
        isRolloverEnabled = true
        font = if (large) Theme.semibold(15.5f) else Theme.medium(13f)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        // The highlight targets on only while rolled over and enabled; armed or pressed changes
        // also fire here but yield the same target.
        model.addChangeListener { hover.to(model.isRollover && isEnabled) }
    }

    override fun getPreferredSize(): Dimension {
        val fm = getFontMetrics(font)
        return Dimension(fm.stringWidth(text) + padX * 2 + glyphSpace, if (large) 48 else 34)
    }

    /**
     * Minimum equals preferred, so layouts cannot shrink the capsule and clip the label.
     */
    override fun getMinimumSize(): Dimension = preferredSize

    override fun setEnabled(b: Boolean) {
        super.setEnabled(b)
        // A null cursor makes the button show its parent's cursor.
        cursor = if (b) Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) else null
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)

            val w = width.toDouble()
            val h = height.toDouble()
            // Arc width and height both equal h, so the ends are full semicircles.
            val pill = RoundRectangle2D.Double(0.0, 0.0, w, h, h, h)
            // Requiring armed drops the pressed shade when the pointer is dragged off while held.
            val pressed = model.isArmed && model.isPressed
            val t = hover.value

            val fg: Color
            if (!isEnabled) {
                g2.color = if (kind == Kind.PRIMARY) Theme.surface2 else alpha(Theme.bg, 0f)
                g2.fill(pill)
                g2.color = Theme.lineSoft
                // The half-pixel inset puts the one-pixel outline on pixel centres inside the
                // bounds.
                g2.draw(RoundRectangle2D.Double(.5, .5, w - 1, h - 1, h - 1, h - 1))
                fg = Theme.dim
            } else if (kind == Kind.PRIMARY) {
                val base = mix(Theme.accent, Theme.accentHi, t)
                g2.color = if (pressed) mix(base, Color.BLACK, 0.12f) else base
                g2.fill(pill)
                fg = Theme.text
            } else {
                g2.color = alpha(Theme.hover, t)
                g2.fill(pill)
                g2.color = mix(Theme.line, Theme.hover, t)
                g2.draw(RoundRectangle2D.Double(.5, .5, w - 1, h - 1, h - 1, h - 1))
                // The pressed overlay sits on top of the hover fill and outline.
                if (pressed) {
                    g2.color = alpha(Theme.pressed, 0.6f)
                    g2.fill(pill)
                }
                fg = Theme.text
            }

            paintLabel(g2, w, h, fg)
            // The focus ring is drawn last so fill and label cannot cover it.
            focusRing(g2, this, 0.0, 0.0, w, h, h)
        } finally {
            g2.dispose()
        }
    }

    /** Lay out and paint glyph + label as one visually centred unit. */
    protected fun paintLabel(g2: Graphics2D, w: Double, h: Double, fg: Color, label: String = text) {
        g2.font = font
        val textW = g2.fontMetrics.stringWidth(label)
        val total = textW + glyphSpace
        // x is the left edge of glyph plus text; with w 174, textW 100 and glyphSpace 26, x is 24,
        // the glyph centre is 32 and the text centre 100.
        val x = (w - total) / 2
        glyph?.invoke(g2, x + 8, h / 2, fg)
        g2.color = fg
        drawCentered(g2, label, x + glyphSpace + textW / 2.0, h / 2)
    }
}
