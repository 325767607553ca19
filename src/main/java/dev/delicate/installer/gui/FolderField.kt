/*
 * A folder-path row: a transparent panel holding a text field that paints its own pill and a
 * Browse button on the right. The field draws its pill background and outline first, which turns
 * to the accent colour while it owns focus. It then lets the normal text painting run on top, and
 * only when empty adds a dim placeholder. field and browse are public so the owner can read the
 * path and attach the button's action. setEnabled keeps the panel and both children in step.
 */
package dev.delicate.installer.gui

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.border.EmptyBorder

/**
 * The folder path: a pill-shaped text field that shows a dim placeholder
 * while empty, with a Browse button beside it.
 */
class FolderField(private val placeholder: String) : JPanel(BorderLayout(8, 0)) {

    /**
     * An anonymous subclass, so the pill and placeholder painting can wrap the normal text
     * painting.
     */
    val field: JTextField = object : JTextField() {
        init {
            // Non-opaque, so the default background fill is skipped and the corners outside the
            // pill stay transparent.
            isOpaque = false
            // The 14px sides keep text clear of the rounded ends; the placeholder reuses these
            // insets.
            border = EmptyBorder(0, 14, 0, 14)
            font = Theme.mono(13f)
            foreground = Theme.text
            disabledTextColor = Theme.dim
            // A fixed height to match the button; no width of its own, so a
            // long path never widens the column.
            preferredSize = Dimension(0, 34)
        }

        override fun paintComponent(g: Graphics) {
            // Drawing on a copy keeps these hints and colours from leaking into
            // super.paintComponent.
            val g2 = g.create() as Graphics2D
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                val w = width.toDouble()
                val h = height.toDouble()
                // The shape is inset half a pixel so the 1px outline falls on pixel centres, and
                // arc equals height for fully round ends: at h = 34 the pill is 33 tall with 33
                // arcs.
                val pill = RoundRectangle2D.Double(0.5, 0.5, w - 1, h - 1, h - 1, h - 1)
                g2.color = Theme.surface
                g2.fill(pill)
                g2.color = if (isFocusOwner) Theme.accent else Theme.line
                g2.draw(pill)
            } finally {
                g2.dispose()
            }
            // Draws text and caret over the pill; being non-opaque, it does not clear it.
            super.paintComponent(g)
            // The placeholder shows whenever the text is empty, focused or not.
            if (text.isNotEmpty()) return
            val g2p = g.create() as Graphics2D
            try {
                g2p.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                g2p.font = font
                g2p.color = Theme.dim
                val fm = g2p.fontMetrics
                val x = insets.left
                // The placeholder gets the width between the insets (width − 28) and uses the
                // field's own baseline, so it sits where typed text would.
                g2p.drawString(elideEnd(placeholder, fm, width - x - insets.right), x, getBaseline(width, height))
            } finally {
                g2p.dispose()
            }
        }
    }

    val browse = PillButton("Browse", PillButton.Kind.GHOST)

    init {
        isOpaque = false
        add(field, BorderLayout.CENTER)
        add(browse, BorderLayout.EAST)
    }

    /**
     * Enabling or disabling the row reaches both children, so they always change state together.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        field.isEnabled = enabled
        browse.isEnabled = enabled
    }
}
