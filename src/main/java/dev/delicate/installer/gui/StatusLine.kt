/*
 * Draws one status line: a message in sans, then optionally a path in mono 6px after it, coloured
 * by tone. set() replaces all three values at once and repaints. paintComponent measures the
 * message and gives the path only the width left after it.
 */
package dev.delicate.installer.gui

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.nio.file.Path
import javax.swing.JComponent

/**
 * The line under the Install button: a message, then the folder it is about,
 * middle-elided into the width left over, coloured by tone.
 */
class StatusLine : JComponent() {

    /**
     * The tone selects the message and path colours in paintComponent.
     */
    enum class Tone { INFO, OK, ERROR }

    private var message = ""
    private var tone = Tone.INFO
    private var detail: Path? = null

    init {
        isOpaque = false
        // It has no preferred width of its own, so the layout decides the width, and the minimum
        // matches to keep the 18px height.
        preferredSize = Dimension(0, 18)
        minimumSize = preferredSize
    }

    /**
     * Every call replaces all three values, so leaving out detail clears a previously shown path.
     */
    fun set(text: String, tone: Tone = Tone.INFO, detail: Path? = null) {
        message = text
        this.tone = tone
        this.detail = detail
        repaint()
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            // INFO pairs a muted message with a dimmer path, while OK and ERROR use one colour for
            // both.
            val (fg, pathColor) = when (tone) {
                Tone.INFO -> Theme.muted to Theme.dim
                Tone.OK -> Theme.accentInk to Theme.accentInk
                Tone.ERROR -> Theme.danger to Theme.danger
            }
            g2.font = Theme.sans(12.5f)
            val fm = g2.fontMetrics
            // Centres the text vertically: height 18, ascent 12, descent 3 gives a baseline at (18
            // + 12 − 3) / 2 = 13.5.
            val base = (height + fm.ascent - fm.descent) / 2f
            g2.color = fg
            g2.drawString(message, 0f, base)

            // The folder follows the message, elided in its middle so both ends stay readable.
            val path = detail ?: return
            // Measured with the sans font still set, so x is where the message really ends; the
            // path then gets width − x.
            val x = fm.stringWidth(message) + 6
            g2.font = Theme.mono(12f)
            g2.color = pathColor
            g2.drawString(elideMiddle(path.toString(), g2.fontMetrics, width - x), x.toFloat(), base)
        } finally {
            g2.dispose()
        }
    }
}
