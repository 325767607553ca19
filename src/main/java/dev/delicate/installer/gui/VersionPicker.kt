/*
 * Shows a row of pill-shaped toggle chips, one per label, held in one ButtonGroup so at most one
 * is selected at a time. setOptions rebuilds the row and wires each chip's click to onSelect with
 * that chip's index. selectedIndex reads or changes the selection without going through onSelect.
 * A chip is enabled only when the panel is enabled and the options are not locked. Each chip
 * paints itself, blending its colours by a hover fade driven from its button model's rollover
 * state.
 */
package dev.delicate.installer.gui

import java.awt.BasicStroke
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.RoundRectangle2D
import javax.swing.Box
import javax.swing.ButtonGroup
import javax.swing.JPanel
import javax.swing.JToggleButton

/**
 * Segmented control of pill-shaped chips: a filled accent radio on the
 * selected chip, a hover wash that blends the border toward the line colour,
 * a pointing-hand cursor and the accent keyboard focus ring.
 */
class VersionPicker : JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)) {
    /**
     * Rebuilt on every setOptions call; a chip's position here is the index passed to onSelect and
     * used by selectedIndex.
     */
    private var chips: List<Chip> = emptyList()
    /**
     * Replaced together with the chips, so chips from an earlier call never stay in the new
     * exclusive group.
     */
    private var group = ButtonGroup()
    /**
     * When true, chips stay disabled whatever the panel's own enabled state.
     */
    private var locked = false

    /** Invoked with the chip index when a chip is clicked. */
    var onSelect: ((Int) -> Unit)? = null

    init {
        // Left non-opaque so the parent's background shows around the rounded chips.
        isOpaque = false
    }

    /**
     * New chips start unselected, so selectedIndex returns -1 until it is set again after this
     * call.
     */
    fun setOptions(labels: List<String>, locked: Boolean) {
        removeAll()
        group = ButtonGroup()
        this.locked = locked
        chips =
            labels.mapIndexed { i, label ->
                val chip = Chip(label)
                group.add(chip)
                // Built with the same rule setEnabled applies later, so a disabled or locked panel
                // gets disabled chips straight away.
                chip.isEnabled = isEnabled && !locked
                // onSelect is read at click time, so it may be assigned after setOptions; each
                // listener captures its own i.
                chip.addActionListener { onSelect?.invoke(i) }
                // The 8-pixel strut goes only between chips, so three labels give two gaps.
                if (i > 0) add(Box.createHorizontalStrut(8))
                add(chip)
                chip
            }
        // Needed because the children changed after the panel may already have been laid out.
        revalidate()
        repaint()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Locked wins: setEnabled(true) still leaves the chips disabled while locked.
        chips.forEach { it.isEnabled = enabled && !locked }
    }

    /**
     * The getter gives -1 when no chip is selected. The setter selects through the group, which
     * deselects the others, and any out-of-range value such as -1 clears the selection. Setting
     * selection in code fires no action event, so onSelect is not called.
     */
    var selectedIndex: Int
        get() = chips.indexOfFirst { it.isSelected }
        set(value) {
            val chip = chips.getOrNull(value)
            if (chip != null) chip.isSelected = true else group.clearSelection()
        }

    /**
     * FlowLayout supplies the width as the sum of chips and struts; the height is pinned to 34 to
     * match each chip.
     */
    override fun getPreferredSize(): Dimension = super.getPreferredSize().let { Dimension(it.width, 34) }
    override fun getMinimumSize(): Dimension = Dimension(0, 34)

    private class Chip(label: String) : JToggleButton(label) {
        private val hover = Fade(this)

        init {
            isContentAreaFilled = false
            isBorderPainted = false
            isFocusPainted = false
            isOpaque = false
            isRolloverEnabled = true
            font = Theme.mono(12.5f)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            // The fade rises only while the pointer is over an enabled chip, so disabled chips
            // always paint unhovered.
            model.addChangeListener {
                hover.to(model.isRollover && isEnabled)
            }
        }

        override fun setEnabled(b: Boolean) {
            super.setEnabled(b)
            // Disabled chips fall back to the parent's cursor instead of
            // keeping a stale pointing hand.
            cursor = if (b) Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) else null
        }

        override fun getPreferredSize(): Dimension {
            // The extra 50 covers the 31-pixel text offset plus 19 on the right; a 60-pixel label
            // gives a 110-pixel chip.
            val w = getFontMetrics(font).stringWidth(text) + 50
            return Dimension(w, 34)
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
                // The half-pixel inset keeps the 1-pixel outline inside the bounds; an arc of h -
                // 1 gives fully round ends, 33 at the 34-pixel height.
                val pill = RoundRectangle2D.Double(0.5, 0.5, w - 1, h - 1, h - 1, h - 1)
                // t moves each unselected colour from its resting value to its hovered value; the
                // selected colours ignore it.
                val t = hover.value
                val on = isSelected
                g2.color = if (on) alpha(Theme.accent, if (isEnabled) 0.20f else 0.12f) else mix(Theme.surface, Theme.surface2, t)
                g2.fill(pill)
                g2.color = if (on && isEnabled) Theme.accent else if (on) Theme.line else mix(Theme.lineSoft, Theme.line, t)
                g2.draw(pill)
                // The radio mark is centred 19 pixels from the left edge: a filled 8-pixel dot
                // when selected, otherwise a 7-pixel ring.
                val cx = 19.0
                val cy = h / 2
                if (on) {
                    g2.color = if (isEnabled) Theme.accentInk else Theme.muted
                    g2.fill(Ellipse2D.Double(cx - 4, cy - 4, 8.0, 8.0))
                } else {
                    g2.color = mix(Theme.dim, Theme.muted, t)
                    g2.stroke = BasicStroke(1.3f)
                    g2.draw(Ellipse2D.Double(cx - 3.5, cy - 3.5, 7.0, 7.0))
                }
                g2.font = font
                g2.color = when {
                    on && isEnabled -> Theme.text
                    on -> Theme.muted
                    else -> mix(Theme.muted, Theme.text, t)
                }
                val fm = g2.fontMetrics
                // Placing the baseline at cy plus half of ascent minus descent centres the glyphs
                // vertically, the same rule drawCentered uses.
                g2.drawString(text, 31f, (cy + (fm.ascent - fm.descent) / 2.0).toFloat())
                // Drawn last so the ring sits over the fill and the border.
                focusRing(g2, this, 0.0, 0.0, w, h, h)
            } finally {
                // Disposing the copy keeps the hints and stroke set here out of the caller's
                // Graphics.
                g2.dispose()
            }
        }
    }
}
