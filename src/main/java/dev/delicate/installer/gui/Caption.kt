package dev.delicate.installer.gui

import java.awt.Color
import javax.swing.JLabel

/** The small tracked, upper-cased mono caption over a field. */
class Caption(text: String) : JLabel(text) {

    /** The caption's colour; muted unless a sheet tints it with its tone. */
    var color: Color
        get() = foreground
        set(value) { foreground = value }

    init {
        font = Theme.mono(10.5f, 0.08f)
        foreground = Theme.muted
    }

    override fun setText(text: String?) = super.setText(text?.uppercase())
}
