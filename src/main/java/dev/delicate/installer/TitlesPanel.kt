package dev.delicate.installer

import java.awt.Dimension

import javax.swing.JPanel

// Panel that keeps its preferred height but asks for no width.
class TitlesPanel internal constructor() : JPanel() {
    override fun getPreferredSize(): Dimension =
        Dimension(0, super.getPreferredSize().height)
}
