package dev.delicate.installer.gui

import java.awt.Color
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.LinearGradientPaint
import java.awt.RenderingHints
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import javax.swing.Timer

// The primary action button. Doubles as the install progress readout
// and a busy state: idle paints the normal button; loading greys the
// face and shows a spinning glyph next to the label; progress switches
// to a bar whose width follows the fraction, or a band sweeping back
// and forth when the progress is negative (indeterminate).
class InstallButton : PillButton("Install", PillButton.Kind.PRIMARY, true) {
    var progress: Double? = null
        set(value) {
            // Reset the eased value only on the switch from no progress to some progress, so each
            // new run's bar grows from empty instead of from where the last run ended.
            if (field == null && value != null) shown = 0.0
            field = value
            animate()
        }
    // Busy without progress: a spinner and the muted label over surface2.
    var loading = false
        set(value) { field = value; animate() }
    var progressText: String = ""
        set(value) { field = value; repaint() }

    private var shown = 0.0
    private var phase = 0.0
    private val ticker: Timer = Timer(15) { e ->
        progress?.takeIf { it >= 0.0 }?.let { shown += (it - shown) * 0.2 }
        // phase wraps within [0, 1); at 0.012 per 15 ms tick one cycle takes about 84 ticks,
        // roughly 1.25 s.
        phase = (phase + 0.012) % 1.0
        repaint()
        // The timer stops itself once there is nothing to animate; animate() restarts it.
        if (progress == null && !loading) (e.source as Timer).stop()
    }

    private fun animate() {
        // Start only if not already running, so repeated setter calls share one timer.
        if ((progress != null || loading) && !ticker.isRunning) ticker.start()
        repaint()
    }

    override fun paintComponent(g: Graphics) {
        val t = progress
        if (t == null) {
            // No progress: plain button normally, the greyed spinner face
            // while busy.
            if (!loading) { super.paintComponent(g); return }
            val g2 = g.create() as Graphics2D
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                val w = width.toDouble(); val h = height.toDouble()
                g2.color = Theme.surface2
                g2.fill(RoundRectangle2D.Double(0.0, 0.0, w, h, h, h))
                g2.color = Theme.lineSoft
                g2.draw(RoundRectangle2D.Double(0.5, 0.5, w - 1, h - 1, h - 1, h - 1))
                // Spinner and label are centred together as one block: the
                // label is measured and the spinner sits 26px before it.
                g2.font = font
                val sw = g2.fontMetrics.stringWidth(text)
                // Example: w = 200 and a 60px label give blockX = 57, the spinner centre at 65,
                // and the label spanning 83..143.
                val blockX = (w - sw - 26) / 2  // left edge of the centred spinner + label block
                Glyphs.spinner(g2, blockX + 8, h / 2, Theme.accentInk, phase * 2)
                g2.color = Theme.muted
                drawCentered(g2, text, blockX + 26 + sw / 2.0, h / 2)
            } finally { g2.dispose() }
            return
        }
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            val w = width.toDouble(); val h = height.toDouble()
            val track = RoundRectangle2D.Double(0.0, 0.0, w, h, h, h)
            g2.color = Theme.surface2
            g2.fill(track)
            val clip = g2.clip
            g2.clip(track)
            if (t >= 0.0) {
                // Never narrower than h, so the filled part stays a full pill even at 0. Example:
                // w = 300, h = 40, shown = 0.05 gives 15, raised to 40.
                val fw = maxOf(h, w * shown.coerceIn(0.0, 1.0))
                g2.paint = GradientPaint(0f, 0f, Theme.accent, fw.toFloat(), 0f, Theme.accentHi)
                g2.fill(RoundRectangle2D.Double(0.0, 0.0, fw, h, h, h))
                val sw = w * 0.3
                // The shine starts fully left of the fill at phase 0 and ends just past its right
                // end at phase 1.
                val sx = -sw + phase * (fw + sw)
                // Narrowing the clip to the filled part keeps the shine off the empty track.
                g2.clip(RoundRectangle2D.Double(0.0, 0.0, fw, h, h, h))
                g2.paint = LinearGradientPaint(
                    sx.toFloat(), 0f, (sx + sw).toFloat(), 0f,
                    floatArrayOf(0f, 0.5f, 1f),
                    arrayOf(Color(255, 255, 255, 0), Color(255, 255, 255, 46), Color(255, 255, 255, 0)))
                g2.fill(Rectangle2D.Double(sx, 0.0, sw, h))
            } else {
                val band = w * 0.35
                // Triangle wave: phase 0, 0.5 and 1 map to 0, 1 and 0, so the band sweeps right
                // then back. Example: w = 200, band = 70, phase = 0.25 gives x = 65.
                val x = phase.let { 1 - kotlin.math.abs(1 - 2 * it) } * (w - band)
                g2.paint = GradientPaint(x.toFloat(), 0f, Theme.accent, (x + band).toFloat(), 0f, Theme.accentHi)
                g2.fill(RoundRectangle2D.Double(x, 0.0, band, h, h, h))
            }
            // Restore the clip, otherwise the border and text would be cut to the fill.
            g2.clip = clip
            g2.color = Theme.line
            g2.draw(RoundRectangle2D.Double(0.5, 0.5, w - 1, h - 1, h - 1, h - 1))
            g2.font = font
            g2.color = Theme.text
            // In progress mode the label is progressText, not the button's text.
            drawCentered(g2, progressText, w / 2, h / 2)
        } finally { g2.dispose() }
    }
}
