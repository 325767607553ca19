/*
 * Draws a 30-pixel round title-bar button showing either a close cross or a minimize bar, and runs
 * the given action on click. A hover fade, driven by the button model's rollover state, brings in
 * the fill while the outline fades by the opposite amount. The standard button painting is
 * switched off in init, so paintComponent does all of the drawing.
 */
package dev.delicate.installer.gui

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import javax.swing.JButton

// ─── Title-bar buttons ──────────────────────────────────────────────────────

/**
 * Minimize / close buttons. Quiet until the pointer reaches them, then a
 * fill crossfades in; the close button uses the danger colour.
 */
class WindowButton(private val close: Boolean, action: () -> Unit) : JButton() {
    private val hover = Fade(this, 120)

    init {
        isContentAreaFilled = false
        isBorderPainted = false
        isFocusPainted = false
        isOpaque = false
        isRolloverEnabled = true
        // Not focusable, so clicking it leaves keyboard focus where it was and no focus ring is
        // needed.
        isFocusable = false
        preferredSize = Dimension(30, 30)
        toolTipText = if (close) "Close" else "Minimize"
        // Only rollover drives the fade; pressing adds no separate visual state.
        model.addChangeListener { hover.to(model.isRollover) }
        addActionListener { action() }
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)

            val t = hover.value
            val circle = Ellipse2D.Double(0.5, 0.5, width - 1.0, height - 1.0)
            // Fill opacity follows t, capped at 0.9 for close: at t 0.5 the danger fill is at 0.45
            // alpha.
            g2.color = alpha(if (close) Theme.danger else Theme.hover, t * if (close) 0.9f else 1f)
            g2.fill(circle)
            // The outline fades out as the fill fades in, so at full hover only the fill shows.
            g2.color = alpha(Theme.lineSoft, 1 - t)
            g2.draw(circle)

            g2.color = mix(Theme.muted, Theme.text, t)
            g2.stroke = Glyphs.stroke(1.5f)
            val cx = width / 2.0
            val cy = height / 2.0
            // The cross spans 8 pixels each way around the centre; the minimize bar is 9 pixels
            // wide.
            if (close) {
                g2.draw(Line2D.Double(cx - 4, cy - 4, cx + 4, cy + 4))
                g2.draw(Line2D.Double(cx + 4, cy - 4, cx - 4, cy + 4))
            } else {
                g2.draw(Line2D.Double(cx - 4.5, cy, cx + 4.5, cy))
            }
        } finally {
            g2.dispose()
        }
    }
}
