package dev.delicate.installer.gui

import javax.swing.JComponent
import javax.swing.Timer
import kotlin.math.max
import kotlin.math.min

/**
 * A 0..1 value that eases toward on or off over [millis], repainting
 * [component] on each step; the timer runs only while it is moving.
 */
class Fade(private val component: JComponent, private val millis: Int = 160) {
    private var linear = 0f
    private var target = 0f
    private var last = 0L

    /** The eased value: a smoothstep of the linear progress. */
    val value: Float get() = linear * linear * (3 - 2 * linear)

    private val timer = Timer(15) {
        val now = System.nanoTime()
        val step = ((now - last) / 1_000_000.0 / millis).toFloat()
        last = now
        linear = if (linear < target) min(target, linear + step) else max(target, linear - step)
        component.repaint()
        if (linear == target) (it.source as Timer).stop()
    }

    fun to(on: Boolean) {
        target = if (on) 1f else 0f
        if (linear != target && !timer.isRunning) {
            last = System.nanoTime()
            timer.start()
        }
    }
}
