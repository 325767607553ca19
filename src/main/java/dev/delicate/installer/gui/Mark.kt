package dev.delicate.installer.gui

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Graphics2D
import java.awt.Image
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.geom.Path2D
import java.awt.image.BufferedImage
import kotlin.math.PI

/** The crystal brand mark, drawn on a 64-unit grid. */
object Mark {

    /**
     * xy holds x,y pairs: the first pair starts the outline and each later pair adds an edge. An
     * odd count, or fewer than two values, throws an index error.
     */
    private class Facet(val color: Color, vararg xy: Double) {
        val shape = Path2D.Double().apply {
            moveTo(xy[0], xy[1])
            var i = 2
            while (i < xy.size) { lineTo(xy[i], xy[i + 1]); i += 2 }
            closePath()
        }
    }

    /**
     * The state of the sparkle at one moment — [at] returns how the sparkle looks right then. It is pure and
     * clock-free; the caller supplies the elapsed time.
     */
    data class Spark(val scale: Double, val turn: Double, val alpha: Float) {
        companion object {
            val REST = Spark(scale = 1.0, turn = 0.0, alpha = 1f)

            // One 5.2-second loop: at rest for most of it, then the sparkle shrinks, swells while it spins, and
            // settles back. The breakpoints below are portions of the cycle, not seconds.
            private const val PERIOD = 5.2
            /**
             * These are the standard CSS ease-in-out control points.
             */
            private val ease = cubicBezier(0.42, 0.0, 0.58, 1.0)

            /**
             * The result depends only on the elapsed seconds modulo PERIOD. Negative input gives a
             * negative p, which falls in the rest branch. At 4.16 s, p = 0.8, which lies in the
             * small-to-big segment with raw progress 0.2.
             */
            fun at(seconds: Double): Spark {
                val p = (seconds % PERIOD) / PERIOD
                val small = Spark(scale = 0.35, turn = PI / 4, alpha = 0.5f)
                val big = Spark(scale = 1.18, turn = PI / 2, alpha = 1f)
                // Each segment starts where the previous one ends, so scale, turn and alpha never
                // jump at a breakpoint.
                return when {
                    p < 0.70 -> REST
                    p < 0.78 -> seg(p, REST, small, 0.70, 0.78)
                    p < 0.88 -> seg(p, small, big, 0.78, 0.88)
                    else -> seg(p, big, REST, 0.88, 1.00)
                }
            }

            /**
             * a and b are cycle portions with a < b. t runs over 0..1 across the segment, so the
             * segment returns from at p = a and to at p = b.
             */
            private fun seg(p: Double, from: Spark, to: Spark, a: Double, b: Double): Spark {
                val t = ease((p - a) / (b - a))
                return Spark(
                    from.scale + (to.scale - from.scale) * t,
                    from.turn + (to.turn - from.turn) * t,
                    (from.alpha + (to.alpha - from.alpha) * t).toFloat()
                )
            }
        }
    }

    private val sparkColor = Color(0xE6, 0xDD, 0xFF)

    // Four-pointed sparkle about (55.5, 8) in 64-unit space. Each arm is a quadratic pinched to the centre, so
    // the arms read as narrow points rather than a cross.
    private val spark = Path2D.Double().apply {
        moveTo(55.5, 3.0)
        quadTo(56.4, 7.1, 60.5, 8.0); quadTo(56.4, 8.9, 55.5, 13.0)
        quadTo(54.6, 8.9, 50.5, 8.0); quadTo(54.6, 7.1, 55.5, 3.0)
        closePath()
    }

    // 6 crystal facets on a 64-unit grid.
    private val facets = listOf(
        Facet(Color(0xB3, 0x9A, 0xFF), 9.0, 6.0, 36.0, 6.0, 31.44, 17.0, 21.5, 17.0),
        Facet(Color(0x90, 0x68, 0xFF), 36.0, 6.0, 55.0, 25.0, 44.0, 29.56, 31.44, 17.0),
        Facet(Color(0x77, 0x44, 0xFF), 55.0, 25.0, 55.0, 39.0, 44.0, 34.44, 44.0, 29.56),
        Facet(Color(0x5E, 0x35, 0xD9), 55.0, 39.0, 36.0, 58.0, 31.44, 47.0, 44.0, 34.44),
        Facet(Color(0x48, 0x27, 0xA8), 36.0, 58.0, 9.0, 58.0, 21.5, 47.0, 31.44, 47.0),
        Facet(Color(0x9B, 0x78, 0xFF), 9.0, 58.0, 9.0, 6.0, 21.5, 17.0, 21.5, 47.0)
    )

    /**
     * Draw a crystal into a size x size cell whose top-left is (x, y).
     * Pass null for a mark without the sparkle.
     */
    fun paint(g: Graphics2D, x: Double, y: Double, size: Double, spark: Spark? = Spark.REST) {
        // This is a copy, so the translate and scale never leak into the caller's g. The sparkle
        // below is painted from the untouched g.
        val g2 = g.create() as Graphics2D
        try {
            g2.translate(x, y)
            g2.scale(size / 64.0, size / 64.0)
            for (f in facets) {
                g2.color = f.color
                g2.fill(f.shape)
            }
        } finally {
            g2.dispose()
        }
        // The sparkle is in 64-unit space too, so it is drawn with the same cell scaling.
        if (spark != null) paintSpark(g, x, y, size, spark)
    }

    fun paintSpark(g: Graphics2D, x: Double, y: Double, size: Double, spark: Spark) {
        // A fully transparent sparkle is skipped without allocating a graphics copy.
        if (spark.alpha <= 0f) return
        val g2 = g.create() as Graphics2D
        try {
            g2.translate(x, y)
            g2.scale(size / 64.0, size / 64.0)
            g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, spark.alpha)
            g2.color = sparkColor
            // Transform about the sparkle's centre (55.5, 8) so it swells and spins in place.
            val t = AffineTransform().apply {
                // Applied to points right to left: move the centre to the origin, scale, rotate,
                // then move back.
                translate(55.5, 8.0); rotate(spark.turn); scale(spark.scale, spark.scale); translate(-55.5, -8.0)
            }
            g2.fill(t.createTransformedShape(this.spark))
        } finally {
            g2.dispose()
        }
    }

    /** Pre-rendered icon images in several sizes. */
    fun icons(): List<Image> = listOf(16, 20, 24, 32, 40, 48, 64, 128, 256).map { px ->
        BufferedImage(px, px, BufferedImage.TYPE_INT_ARGB).also { img ->
            val g2 = img.graphics.create() as Graphics2D
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                // Scale the 64-unit mark about the icon centre so the crystal keeps a small margin to the edges.
                val inset = px / 54.0
                g2.translate(px / 2.0 - 32.0 * inset, px / 2.0 - 32.0 * inset)
                // Icons show the mark without the sparkle.
                paint(g2, 0.0, 0.0, 64.0 * inset, null)
            } finally {
                g2.dispose()
            }
        }
    }
}

/**
 * A CSS-style `cubic-bezier(x1,y1,x2,y2)` easing: the curve parameter for the given x is found by bisection,
 * then y is evaluated at that parameter.
 */
fun cubicBezier(x1: Double, y1: Double, x2: Double, y2: Double): (Double) -> Double {
    // Parametric bezier coordinate with endpoints 0 and 1: 3(1-t)^2 t a + 3 (1-t) t^2 b + t^3.
    fun bez(t: Double, a: Double, b: Double): Double =
        3 * (1 - t) * (1 - t) * t * a + 3 * (1 - t) * t * t * b + t * t * t

    return { given ->
        val target = given.coerceIn(0.0, 1.0)

        var lo = 0.0
        var hi = 1.0
        // 24 halvings narrow the parameter to within 2^-24. This relies on x rising monotonically,
        // which holds when x1 and x2 lie in 0..1.
        repeat(24) {
            val mid = (lo + hi) / 2
            if (bez(mid, x1, x2) < target) lo = mid else hi = mid
        }
        bez((lo + hi) / 2, y1, y2)
    }
}
