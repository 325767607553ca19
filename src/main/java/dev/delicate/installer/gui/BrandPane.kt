package dev.delicate.installer.gui

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Frame
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RadialGradientPaint
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Area
import java.awt.geom.Line2D
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlin.collections.ArrayDeque
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * The installer's brand panel: the mark, name, lede and footer over a dark gradient, with
 * a few particles drifting across it and bouncing off its edges. A particle heading into
 * the cursor circles it one and a half turns before moving on.
 *
 * The static art is painted into cached layers ([layer]), so each timer tick only draws
 * two images, the particles and the mark's spark.
 */
class BrandPane(
    private val installerVersion: String,
    private val onSiteClick: (() -> Unit)?,
) : JComponent() {
    companion object {
        const val WIDTH = 296

        private const val PAD = 32
        private const val MARK = 84.0
        private const val MARK_X = PAD.toDouble()
        private const val NAME_LINE = 38
        private const val LEDE_LINE = 19
        private const val SITE_LABEL = "brandsite.example"

        private const val LEDE =
            "A utility client for Minecraft, built for PvP, movement, building and exploration."

        /** Dark-gradient stops, independent of the theme. */
        private val GRADIENT_TOP = Color(0x150F33)
        private val GRADIENT_BOTTOM = Color(0x0B0A1C)

        /** Particle animation constants. */
        private const val PARTICLES = 7
        private const val SPEED = 130.0
        private const val TRAIL_POINTS = 16
        private const val TRAIL_STEP = 10.0
        private const val ORBIT_REACH = 80.0
        private const val ORBIT_RADIUS = 32.0
        private const val ORBIT_SPEED = 260.0
        private const val ORBIT_TURNS = 1.5
        private const val ORBIT_EASE = 0.3
    }

    /** A particle drifting around the panel, trailing a short fading tail. */
    private class Particle(
        var x: Double,
        var y: Double,
        var vx: Double,
        var vy: Double,
    ) {
        val trail = ArrayDeque<Point2D.Double>()

        private var orbiting = false
        /**
         * True when a new orbit may start; see orbit().
         */
        private var armed = true
        private var dir = 1
        private var angle = 0.0
        /** The radius at which the current orbit began; it eases out of this. */
        private var entry = 0.0
        private var travelled = 0.0
        /** The orbit's centre: the cursor, or where it was last seen once it leaves the pane. */
        private var cx = 0.0
        private var cy = 0.0

        /** Advances one frame: records the trail, then orbits or drifts and bounces off the edges. */
        fun step(dt: Double, w: Double, h: Double, pointer: Point2D.Double?) {
            // Lay a trail point every TRAIL_STEP px of movement.
            val last = trail.firstOrNull()
            // The newest point is at the front of the trail.
            if (last == null || hypot(x - last.x, y - last.y) >= TRAIL_STEP) {
                trail.addFirst(Point2D.Double(x, y))
                // The trail is capped at TRAIL_POINTS; the oldest point drops off the back.
                if (trail.size > TRAIL_POINTS) trail.removeLast()
            }

            // While orbiting, the orbit sets the position directly, and drift and bouncing are
            // skipped.
            if (orbit(dt, pointer)) return

            x += vx * dt
            y += vy * dt
            // Reflects the overshoot back inside. The velocity sign is set explicitly, not
            // negated, so a particle that is still out of bounds never flips back and forth.
            if (x < 0) { x = -x; vx = abs(vx) } else if (x > w) { x = 2 * w - x; vx = -abs(vx) }
            if (y < 0) { y = -y; vy = abs(vy) } else if (y > h) { y = 2 * h - y; vy = -abs(vy) }
        }

        /** Circles the cursor once the particle heads into its reach; returns true while orbiting. */
        private fun orbit(dt: Double, pointer: Point2D.Double?): Boolean {
            if (!orbiting) {
                if (pointer == null) return false
                val dx = x - pointer.x
                val dy = y - pointer.y
                val d = hypot(dx, dy)
                if (d > ORBIT_REACH) {
                    armed = true
                    return false
                }
                // Orbits start only when armed and when the velocity points toward the cursor
                // (negative dot product with the offset). A particle leaving an orbit is still
                // inside the reach, so it is re-armed only after it drifts beyond ORBIT_REACH;
                // otherwise it would be captured again at once.
                if (!armed || vx * dx + vy * dy >= 0) return false
                // The sign of the cross product picks the direction that keeps the particle
                // turning the way it was already heading.
                dir = if (dx * vy - dy * vx >= 0) 1 else -1
                angle = atan2(dy, dx)
                entry = d
                travelled = 0.0
                orbiting = true
                armed = false
            }

            // With no pointer, the centre stays where the cursor was last seen, so the orbit
            // finishes in place.
            if (pointer != null) { cx = pointer.x; cy = pointer.y }

            // The radius eases to ORBIT_RADIUS over the first ORBIT_EASE of the trip; the speed
            // rises toward ORBIT_SPEED away from both ends.
            val total = 2 * PI * ORBIT_TURNS
            // Clamped so that progress never passes 1, even on the final step.
            val progress = (travelled / total).coerceAtMost(1.0)
            val settle = (progress / ORBIT_EASE).coerceAtMost(1.0)
            val depart = 1 - settle
            // Quadratic ease-out from the entry radius, floored at 8 px. For example, entry 80 at
            // progress 0.15 gives settle 0.5 and r = 80 + (32 - 80) * 0.75 = 44; from progress 0.3
            // on, r stays 32.
            val r = maxOf(8.0, entry + (ORBIT_RADIUS - entry) * (1 - depart * depart))
            val eased = minOf(
                smoothstep((progress / ORBIT_EASE).coerceAtMost(1.0)),
                smoothstep(((1 - progress) / ORBIT_EASE).coerceAtMost(1.0)),
            )
            // Speed runs from 130 at both ends up to 260 mid-trip. 0.5 * ORBIT_SPEED equals SPEED,
            // so the particle neither jumps nor stalls on entering or leaving.
            val speed = ORBIT_SPEED * (0.5 + 0.5 * eased)
            // Arc length over radius gives radians. At speed 130, r 32 and dt 0.033, that is about
            // 0.134 rad. The clamp makes travelled land exactly on total, so the exit angle is
            // exact.
            val step = minOf(speed / r * dt, total - travelled)
            angle += dir * step
            travelled += step

            x = cx + cos(angle) * r
            y = cy + sin(angle) * r

            if (travelled >= total) {
                // Exit velocity is the orbit's tangent at SPEED: the derivative of (cos, sin) is
                // (-sin, cos), and dir sets the way round.
                vx = -sin(angle) * dir * SPEED
                vy = cos(angle) * dir * SPEED
                orbiting = false
            }
            return true
        }

        private fun smoothstep(t: Double): Double {
            val c = t.coerceIn(0.0, 1.0)
            return c * c * (3 - 2 * c)
        }
    }

    private val particles = mutableListOf<Particle>()
    /** The cursor position over the pane, or null when it is outside. */
    private var pointer: Point2D.Double? = null
    private var lastNanos = 0L
    private val started = System.nanoTime()

    /**
     * Roughly 30 frames a second. A Swing Timer fires on the event thread, so ticks never race
     * painting.
     */
    private val timer = Timer(33) { tick() }

    private var linkBounds = Rectangle()
    private var shape: Area = Area()
    private var backdrop: BufferedImage? = null
    private var foreground: BufferedImage? = null
    private var cacheKey: List<Any?> = emptyList()

    private val eyebrowFont = Theme.mono(10.5f, 0.14f)
    private val nameFont = Theme.display(40f)
    private val ledeFont = Theme.sans(13f)
    private val footerFont = Theme.mono(10.5f, 0.08f)

    /** Vertical positions of the mark and the text lines. */
    private class Layout(
        val markY: Double = 0.0,
        val eyebrow: Int = 0,
        val name: Int = 0,
        val lede: Int = 0,
        val ledeLines: List<String> = emptyList(),
        val divider: Int = 0,
        val footer: Int = 0,
    )

    private var layout = Layout()

    /** True while the cursor is over the site link; turns it into a button. */
    private var linkHover = false

    /** The Minecraft version range shown in the eyebrow, or null to leave it out. */
    var minecraftRange: String? = null
        set(value) { field = value; repaint() }

    private fun setLinkHover(hover: Boolean) {
        if (hover == linkHover) return
        linkHover = hover
        cursor = if (hover) Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) else null
        // A hover change alters the cache key, so this repaint also rebuilds the layers.
        repaint(linkBounds.x - 2, linkBounds.y - 2, linkBounds.width + 4, linkBounds.height + 4)
    }

    init {
        isOpaque = false
        preferredSize = Dimension(WIDTH, 0)
        val mouse = object : MouseAdapter() {
            override fun mouseMoved(e: MouseEvent) = track(e)
            override fun mouseDragged(e: MouseEvent) = track(e)
            // Dropping the pointer stops new orbits; one in progress finishes around the last
            // position.
            override fun mouseExited(e: MouseEvent) { this@BrandPane.pointer = null; setLinkHover(false) }
            override fun mouseClicked(e: MouseEvent) {
                if (onSiteClick != null && SwingUtilities.isLeftMouseButton(e) &&
                    linkBounds.contains(e.point)
                ) onSiteClick.invoke()
            }

            /** Records the cursor position and updates the link hover. */
            private fun track(e: MouseEvent) {
                pointer = Point2D.Double(e.x.toDouble(), e.y.toDouble())
                setLinkHover(onSiteClick != null && linkBounds.contains(e.point))
            }
        }
        addMouseListener(mouse)
        addMouseMotionListener(mouse)
    }

    override fun addNotify() {
        super.addNotify()
        // The timer runs only while the pane is in a displayable hierarchy.
        timer.start()
    }

    override fun removeNotify() {
        timer.stop()
        super.removeNotify()
    }

    private fun tick() {
        // Animate only while the frame is shown, active and not iconified. Clearing lastNanos
        // on pause restarts the clock on resume, so a hidden gap is never integrated into one
        // giant step.
        val window = SwingUtilities.getWindowAncestor(this) as? Frame
        if (!isShowing || window == null || !window.isActive || window.extendedState and Frame.ICONIFIED != 0) {
            lastNanos = 0L
            return
        }
        val now = System.nanoTime()
        // The first tick after a pause has dt 0. A late tick is capped at 0.05 s, which is at most
        // 6.5 px of drift at SPEED.
        val dt = if (lastNanos == 0L) 0.0 else ((now - lastNanos) / 1_000_000_000.0).coerceAtMost(0.05)
        lastNanos = now
        // Seeding waits for a real width, because positions are drawn from the current size.
        if (particles.isEmpty() && width > 0) seed()
        particles.forEach { it.step(dt, width.toDouble(), height.toDouble(), pointer) }
        repaint()
    }

    private fun seed() {
        repeat(PARTICLES) { i ->
            val heading = i % 4 * PI / 2 + 0.35 + Random.nextDouble() * 0.85
            particles += Particle(
                x = Random.nextDouble() * width,
                y = Random.nextDouble() * height,
                vx = cos(heading) * SPEED,
                vy = sin(heading) * SPEED,
            )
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

            // The device scale; the cached layers are rendered at it and drawn back at
            // logical size.
            val sx = g2.transform.scaleX
            val sy = g2.transform.scaleY

            // Match the window silhouette: when the frame doesn't round its corners, the
            // panel stays square too.
            val rounded = (SwingUtilities.getWindowAncestor(this) as? InstallerWindow)?.roundsCorners ?: true
            // Everything baked into the cached layers must be in the key. Hover and the eyebrow
            // text live in the foreground, so changing either rebuilds both layers.
            val key = listOf(width, height, sx, sy, rounded, linkHover, minecraftRange)
            if (key != cacheKey) {
                // Only the left corners are rounded: the rounded rectangle runs past the right
                // edge and is cut back to the bounds.
                val bounds = Rectangle2D.Double(0.0, 0.0, width.toDouble(), height.toDouble())
                shape = if (rounded) {
                    Area(RoundRectangle2D.Double(0.0, 0.0, width + WINDOW_ARC, height.toDouble(), WINDOW_ARC, WINDOW_ARC))
                        .apply { intersect(Area(bounds)) }
                } else Area(bounds)
                layout = computeLayout()
                backdrop = layer(sx, sy) { paintBackdrop(it) }
                foreground = layer(sx, sy) { paintForeground(it) }
                cacheKey = key
            }

            // The layers are device-sized; drawing them at width × height maps them back to
            // logical pixels.
            g2.drawImage(backdrop, 0, 0, width, height, null)
            val clip = g2.clip
            // Particles are clipped to the silhouette so they stay out of the cut corners. The
            // clip is restored before the foreground, which draws over them.
            g2.clip(shape)
            paintParticles(g2)
            g2.clip = clip
            g2.drawImage(foreground, 0, 0, width, height, null)
            Mark.paintSpark(g2, MARK_X, layout.markY, MARK, Mark.Spark.at((System.nanoTime() - started) / 1_000_000_000.0))
        } finally {
            g2.dispose()
        }
    }

    /** Pre-renders [paint] into an image at the display scale. */
    private fun layer(sx: Double, sy: Double, paint: (Graphics2D) -> Unit): BufferedImage {
        // BufferedImage rejects zero dimensions, so an unsized pane still gets a 1×1 layer.
        val image = BufferedImage((width * sx).roundToInt().coerceAtLeast(1), (height * sy).roundToInt().coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB_PRE)
        val g = image.createGraphics()
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g2.scale(sx, sy)
            paint(g2)
        } finally {
            g2.dispose()
        }
        g.dispose()
        return image
    }

    /** The panel's face: gradient, the glow behind the mark, and the edge separator. */
    internal fun paintBackdrop(g: Graphics2D) {
        val w = width.toDouble()
        val h = height.toDouble()
        g.paint = GradientPaint(0f, 0f, GRADIENT_TOP, (w * 0.36).toFloat(), h.toFloat(), GRADIENT_BOTTOM)
        g.fill(shape)

        // A glow centred on the mark.
        val cx = (MARK_X + MARK * 0.5).toFloat()
        val cy = (layout.markY + MARK * 0.5).toFloat()
        val fractions = floatArrayOf(0f, 0.55f, 1f)
        val colors = arrayOf(alpha(Theme.accent, 0.34f), alpha(Theme.accent, 0.10f), alpha(Theme.accent, 0f))
        g.paint = RadialGradientPaint(cx, cy, 190f, fractions, colors)
        g.fill(shape)

        g.color = Theme.lineSoft
        g.fill(Rectangle2D.Double(w - 1, 0.0, 1.0, h))
    }

    /** The static layer above the particles: the mark and every line of text. */
    internal fun paintForeground(g: Graphics2D) {
        Mark.paint(g, MARK_X, layout.markY, MARK, null)
        paintText(g)
    }

    private fun paintParticles(g: Graphics2D) {
        g.stroke = BasicStroke(1.5f)
        val line = Line2D.Double()
        for (p in particles) {
            // Each trail segment draws fainter than the one before it.
            var ax = p.x
            var ay = p.y
            var prevFade = 1.0
            for ((i, pt) in p.trail.withIndex()) {
                // k runs from 15/16 down and reaches 0 at the sixteenth point, so at most 15
                // segments are drawn. Each segment's alpha averages the fades at its two ends: the
                // first is 0.6 × (1 + 0.879) / 2 ≈ 0.56.
                val k = 1 - (i + 1).toDouble() / TRAIL_POINTS
                if (k <= 0.0) break
                val fade = k * k
                val alpha = 0.60 * (prevFade + fade) / 2 * veil(pt.y)
                g.color = alpha(Theme.accent, alpha.toFloat())
                line.setLine(ax, ay, pt.x, pt.y)
                g.draw(line)
                ax = pt.x
                ay = pt.y
                prevFade = fade
            }
            g.color = alpha(Theme.accent, veil(p.y).toFloat())
            g.fillRect((p.x - 2).roundToInt(), (p.y - 2).roundToInt(), 4, 4)
        }
    }

    /** Dims the particle art toward the text, from 80 px above the eyebrow down to it. */
    private fun veil(y: Double): Double {
        // Full strength above eyebrow − 80; 0.3 from the eyebrow down.
        val top = layout.eyebrow - 80.0
        val t = ((y - top) / 80.0).coerceIn(0.0, 1.0)
        val smooth = t * t * (3 - 2 * t)
        return 1 - 0.7 * smooth
    }

    /** The content column's vertical geometry, rebuilt together with the cached layers. */
    private fun computeLayout(): Layout {
        // A throwaway image supplies a Graphics2D with the same hints as the layers, so the
        // metrics match what gets painted.
        val probe = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
        val g = probe.createGraphics()
        val result: Layout
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)

            val eyebrowFm = g2.getFontMetrics(eyebrowFont)
            val nameFm = g2.getFontMetrics(nameFont)
            val ledeFm = g2.getFontMetrics(ledeFont)
            val footer = height - 30
            // The divider sits 16 px above the top of the footer text, whose baseline is 30 px
            // above the bottom.
            val divider = footer - g2.getFontMetrics(footerFont).ascent - 16
            val lines = wrap(LEDE, ledeFm, width - 2 * PAD)

            // Positions are relative to the mark's top; the whole block is then shifted down
            // to sit roughly centred above the divider, but no higher than 28 px.
            val eyebrow = 112 + eyebrowFm.ascent
            val name = eyebrow + 12 + nameFm.ascent
            val lede = name + NAME_LINE + 16 + ledeFm.ascent
            val ledeBottom = lede + (lines.size - 1) * LEDE_LINE + ledeFm.descent
            val block = (divider - ledeBottom) / 2
            val shift = max(28, block - 8)
            result = Layout(
                markY = shift.toDouble(),
                eyebrow = shift + eyebrow,
                name = shift + name,
                lede = shift + lede,
                ledeLines = lines,
                divider = divider,
                footer = footer,
            )
        } finally {
            g2.dispose()
        }
        g.dispose()
        return result
    }

    private fun paintText(g: Graphics2D) {
        val l = layout
        val left = PAD
        val right = width - PAD

        g.font = eyebrowFont
        g.color = Theme.accentInk
        g.drawString(
            listOfNotNull("FABRIC MOD", minecraftRange?.let { "MC $it" }).joinToString("  ·  "),
            left, l.eyebrow,
        )

        g.font = nameFont
        g.color = Theme.text
        g.drawString("Delicate", left, l.name)
        g.drawString("Client", left, l.name + NAME_LINE)

        g.font = ledeFont
        g.color = Theme.muted
        l.ledeLines.forEachIndexed { i, s -> g.drawString(s, left, l.lede + i * LEDE_LINE) }

        g.color = Theme.lineSoft
        g.fillRect(left, l.divider, right - left, 1)

        g.font = footerFont
        val fm = g.fontMetrics
        g.color = Theme.dim
        g.drawString("v$installerVersion", left, l.footer)

        if (onSiteClick != null) {
            val textW = fm.stringWidth(SITE_LABEL)
            // The 11 px leave room for the arrow glyph drawn between right − 7 and right − 1.
            val labelX = right - textW - 11
            g.color = if (linkHover) Theme.text else Theme.accentInk
            g.drawString(SITE_LABEL, labelX, l.footer)
            val gx = (right - 7).toDouble()
            val gy = l.footer - 7.0
            g.stroke = BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.draw(Line2D.Double(gx, gy + 6, gx + 6, gy))
            g.draw(Line2D.Double(gx + 1.5, gy, gx + 6, gy))
            g.draw(Line2D.Double(gx + 6, gy, gx + 6, gy + 4.5))
            // The hit area is set only while the foreground layer is rendered. It is padded 4 px
            // around the label and the arrow, and mouse tracking uses whatever was last painted.
            linkBounds = Rectangle(labelX - 4, l.footer - fm.ascent - 4, right - labelX + 8, fm.ascent + fm.descent + 8)
        }
    }
}
