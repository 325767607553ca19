package dev.delicate.installer.gui

import java.awt.AlphaComposite
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagLayout
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.RoundRectangle2D

import javax.swing.AbstractAction
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.border.EmptyBorder

import kotlin.math.max
import kotlin.math.min

/**
 * A modal card raised over the installer window's content: a scrim fades in
 * and the card slides up with it on the same curve. `Esc` or a button closes
 * it; mouse events on the dimmed area are swallowed.
 */
internal class Sheet : JPanel(GridBagLayout()) {

    /** Presentation kind; sets the color of the eyebrow caption and glyph. */
    enum class Tone(val color: Color) {
        INFO(Theme.accentInk),
        WARN(Theme.warn),
        ERROR(Theme.danger),
    }

    /**
     * One button. `closes` false leaves the sheet up so a follow-up can reuse it,
     * and [run] presents that follow-up.
     */
    class Action(val label: String, val primary: Boolean, val closes: Boolean = true, val run: () -> Unit)

    private val card = Card()
    private var fade = 0f
    private var target = 0f
    private var last = 0L

    /**
     * Linear ~160ms fade: the scrim and card appear as one continuous motion
     * rather than popping or running on separate curves.
     */
    private val timer = Timer(15) {
        val now = System.nanoTime()
        // Step is elapsed time over 160 ms, so the fade lasts about 160 ms however late the ticks
        // fire. A 15 ms tick advances about 0.094, so it takes about 11 ticks.
        val step = ((now - last) / 1_000_000.0 / 160).toFloat()
        last = now
        // Clamping to target means fade lands exactly on it and never overshoots. That exactness
        // is what the equality checks below depend on.
        fade = if (fade < target) min(target, fade + step) else max(target, fade - step)
        // Once fully faded out, hiding the panel stops it painting and stops it swallowing mouse
        // events for the content beneath.
        if (fade == 0f) isVisible = false
        repaint()
        if (fade == target) (it.source as Timer).stop()
    }

    init {
        isOpaque = false
        isVisible = false
        add(card)
        // An empty listener still makes Swing deliver mouse events to this panel, so clicks on the
        // scrim never reach the components under it.
        val block = object : MouseAdapter() {}
        addMouseListener(block)
        addMouseMotionListener(block)
        // A focused-window binding fires wherever focus sits in the window, not only when the card
        // holds it.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "close")
        actionMap.put("close", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) = close()
        })
    }

    fun open(tone: Tone, eyebrow: String, title: String, message: String, detail: String? = null, actions: List<Action>) {
        card.fill(tone, eyebrow, title, message, detail, actions)
        isVisible = true
        animateTo(1f)
        revalidate()
        // Move focus into the sheet only after it is shown and laid out.
        SwingUtilities.invokeLater { card.focusFirst() }
    }

    fun close() {
        // When target is already 0, the sheet is closed or closing, so a repeated Esc or button
        // press does nothing.
        if (target != 0f) animateTo(0f)
    }

    private fun animateTo(t: Float) {
        target = t
        if (!timer.isRunning) {
            // Reset the clock before starting, so the first step does not count the idle time
            // since the last animation.
            last = System.nanoTime()
            timer.start()
        }
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            // At full fade the scrim alpha is 150 of 255; halfway through it is 75.
            g2.color = Color(4, 4, 10, (150 * fade).toInt())
            // Shade the shell exactly: past the rounded outline the sheet has
            // no scrim (the desktop must show through the transparent corners).
            val shell: Shape =
                (SwingUtilities.getWindowAncestor(this) as? InstallerWindow)?.outline() ?: Rectangle(0, 0, width, height)
            g2.fill(shell)
        } finally {
            g2.dispose()
        }
    }

    override fun paintChildren(g: Graphics) {
        val g2 = g.create() as Graphics2D
        try {
            // The card fades and slides up on the same curve as the scrim.
            g2.composite = AlphaComposite.SrcOver.derive(fade)
            // At fade 0 the card sits 10 px low and rises to its place as fade reaches 1.
            g2.translate(0.0, (1 - fade) * 10.0)
            super.paintChildren(g2)
        } finally {
            g2.dispose()
        }
    }

    private inner class Card : JPanel() {
        private var tone = Tone.INFO
        private val eyebrow = Caption("").apply { border = EmptyBorder(0, 26, 0, 0) }
        private val title = JLabel().apply {
            font = Theme.semibold(19f)
            foreground = Theme.text
        }
        private val message = wrappingText(Theme.sans(13.5f), Theme.muted)
        private val detail = wrappingText(Theme.mono(11.5f), Theme.muted)
        private val detailBox = object : JPanel(BorderLayout()) {
            init {
                isOpaque = false
                border = EmptyBorder(9, 12, 9, 12)
                add(detail)
                alignmentX = LEFT_ALIGNMENT
            }

            override fun paintComponent(g: Graphics) {
                val g2 = g.create() as Graphics2D
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
                    g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                    // Same half-pixel inset, so the outline is not clipped at the panel bounds.
                    val box = RoundRectangle2D.Double(0.5, 0.5, width - 1.0, height - 1.0, 12.0, 12.0)
                    g2.color = Theme.surface2
                    g2.fill(box)
                    g2.color = Theme.lineSoft
                    g2.draw(box)
                } finally {
                    g2.dispose()
                }
            }
        }
        private val actions = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
            isOpaque = false
            alignmentX = LEFT_ALIGNMENT
        }

        // Lifts the card off the scrim so it reads as a raised sheet, not a
        // panel pasted onto it.
        private val shadow = 22

        init {
            isOpaque = false
            // Tab and Shift-Tab cycle among the card's own controls and never leave for the
            // content behind the scrim.
            isFocusCycleRoot = true
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            // Each inset includes the shadow margin, so the content sits inside the painted card
            // rectangle and not over the shadow rings.
            border = EmptyBorder(shadow + 18, shadow + 20, shadow + 20, shadow + 20)
            listOf(title, message).forEach { it.alignmentX = LEFT_ALIGNMENT }

            // Header: the eyebrow caption and a close button that closes the sheet.
            val head = JPanel(BorderLayout()).apply {
                isOpaque = false
                alignmentX = LEFT_ALIGNMENT
                add(eyebrow, BorderLayout.CENTER)
                add(WindowButton(true) { close() }, BorderLayout.EAST)
                // BoxLayout stretches along Y up to maximumSize; cap the
                // header so it doesn't take the slack from the body.
                maximumSize = Dimension(Int.MAX_VALUE, 30)
            }
            add(head)
            add(Box.createVerticalStrut(10))
            add(title)
            add(Box.createVerticalStrut(8))
            add(message)
            add(Box.createVerticalStrut(14))
            add(detailBox)
            add(Box.createVerticalStrut(20))
            add(actions)
        }

        fun fill(tone: Tone, eyebrowText: String, titleText: String, messageText: String, detailText: String?, buttons: List<Action>) {
            this.tone = tone
            eyebrow.text = eyebrowText
            eyebrow.color = tone.color
            title.text = titleText
            message.text = messageText
            detail.text = detailText.orEmpty()
            // Only null hides the box; an empty string still shows an empty detail panel.
            detailBox.isVisible = detailText != null
            // Buttons from the previous fill are dropped; otherwise they would pile up on reuse.
            actions.removeAll()
            // Sorting on a Boolean puts false first and keeps the given order otherwise. Primary
            // buttons therefore end up right-most under the right-aligned flow.
            for (a in buttons.sortedBy { it.primary }) {
                val b = PillButton(a.label, if (a.primary) PillButton.Kind.PRIMARY else PillButton.Kind.GHOST)
                b.putClientProperty("primary", a.primary)
                b.addActionListener {
                    // Start closing before running the action, so an action
                    // that opens the sheet again retargets the fade.
                    if (a.closes) close()
                    a.run()
                }
                actions.add(b)
            }
            revalidate()
        }

        // Primary buttons sort last, so the last button is the default one.
        fun focusFirst() {
            // With no buttons this does nothing.
            actions.components.lastOrNull()?.requestFocusInWindow()
        }

        override fun getPreferredSize(): Dimension {
            // Width is fixed at [CARD_WIDTH] plus the shadow margins.
            val width = CARD_WIDTH + shadow * 2

            // Wrapped height needs a real width to fold against; without
            // setSize a freshly-built area reports a single line. The width is
            // the card minus its side padding, and minus the detail box insets.
            listOf(message, detail).forEach {
                // Side padding is 20 + 20, so message folds at 364 px. The detail box adds 12 + 12
                // insets, so detail folds at 340 px. The height is just a large ceiling.
                it.setSize(CARD_WIDTH - 40 - (if (it === detail) 24 else 0), Short.MAX_VALUE.toInt())
            }
            return Dimension(width, super.getPreferredSize().height)
        }

        // Pinning the ceiling to the preferred size stops the centering
        // wrapper from stretching the card to fill the window.
        override fun getMaximumSize(): Dimension = preferredSize

        override fun paintComponent(g: Graphics) {
            val g2 = g.create() as Graphics2D
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                // Soft shadow: the same rect drawn outward in stacked,
                // downward-shifted translucent rings.
                val x = shadow.toDouble()
                val y = shadow.toDouble()
                val w = width - shadow * 2.0
                val h = height - shadow * 2.0
                var i = shadow
                while (i >= 1) {
                    // Rings run i = 22, 20, …, 2. Alpha is 64 × (1 − i/22) × 0.35, so the
                    // outermost ring is 0 and the innermost is about 20. The stacked fills darken
                    // toward the card.
                    val falloff = i.toFloat() / shadow
                    g2.color = Color(0, 0, 0, (64 * (1 - falloff) * 0.35f).toInt())
                    g2.fill(RoundRectangle2D.Double(x - i * 0.5, y - i * 0.2 + 10, w + i, h + i * 0.8, 28 + i.toDouble(), 28 + i.toDouble()))
                    i -= 2
                }

                val box = RoundRectangle2D.Double(x, y, w, h, 28.0, 28.0)
                g2.color = Theme.surface
                g2.fill(box)
                g2.color = Theme.line
                // Inset by half a pixel so the 1 px stroke falls inside the filled shape rather
                // than straddling its edge.
                g2.draw(RoundRectangle2D.Double(x + 0.5, y + 0.5, w - 1, h - 1, 27.0, 27.0))

                // Tone glyph beside the eyebrow: an "i" for info, a "!" otherwise.
                val cx = x + 20 + 8
                val cy = y + 18 + 15.0
                g2.color = alpha(tone.color, 0.16f)
                g2.fill(Ellipse2D.Double(cx - 9, cy - 9, 18.0, 18.0))
                g2.color = tone.color
                g2.stroke = Glyphs.stroke(1.7f)
                if (tone == Tone.INFO) {
                    g2.draw(Line2D.Double(cx, cy - 1, cx, cy + 4))
                    g2.fill(Ellipse2D.Double(cx - 1.1, cy - 5.2, 2.2, 2.2))
                } else {
                    g2.draw(Line2D.Double(cx, cy - 4.5, cx, cy + 1))
                    g2.fill(Ellipse2D.Double(cx - 1.1, cy + 3, 2.2, 2.2))
                }
            } finally {
                g2.dispose()
            }
        }
    }

    companion object {
        private const val CARD_WIDTH = 404
    }

    private fun wrappingText(font: Font, color: Color) = JTextArea().apply {
        this.font = font
        foreground = color
        isOpaque = false
        isEditable = false
        // Text areas skip focus, so traversal lands only on buttons.
        isFocusable = false
        lineWrap = true
        wrapStyleWord = true
        border = EmptyBorder(0, 0, 0, 0)
        alignmentX = LEFT_ALIGNMENT
    }
}
