package dev.delicate.installer.gui

import com.formdev.flatlaf.FlatDarkLaf
import java.awt.AWTEvent
import java.awt.Color
import java.awt.Font
import java.awt.Toolkit
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.font.TextAttribute

/**
 * The installer's palette and type: a dark purple scheme built around the
 * mark's violets, and fonts from the logical families so nothing has to be
 * bundled.
 */
object Theme {

    // Surfaces, from the window background up to raised fills.
    val bg = Color(0x0E0D1D)
    val surface = Color(0x131228)
    val surface2 = Color(0x1B1937)

    // Text, from primary down to the faintest hint.
    val text = Color(0xF1EEFF)
    val muted = Color(0xA7A1C6)
    val dim = Color(0x6D6790)

    // The mark's violets; accentInk is the one readable as text on bg.
    val accent = Color(0x7744FF)
    val accentHi = Color(0x9068FF)
    val accentInk = Color(0xB39AFF)

    val danger = Color(0xFF5A6E)
    val warn = Color(0xF2B24C)

    // Hairlines.
    val line = Color(0x2D2952)
    val lineSoft = Color(0x1F1C3B)

    // The release card's title band, top to bottom.
    val header = Color(0x2C1C78)
    val headerDeep = Color(0x1C1350)

    // Ghost-button washes: the hover fill and the pressed overlay.
    val hover = Color(0x37316C)
    val pressed = Color(0x4A4290)

    /** True while focus was last moved from the keyboard; focus rings show only then. */
    var keyboardFocus = false
        private set

    fun sans(size: Float): Font = font(Font.SANS_SERIF, size)

    fun medium(size: Float): Font = font(Font.SANS_SERIF, size, TextAttribute.WEIGHT to TextAttribute.WEIGHT_MEDIUM)

    // Logical fonts only come plain or bold, so the heavier weights render bold.
    fun semibold(size: Float): Font = font(Font.SANS_SERIF, size, TextAttribute.WEIGHT to TextAttribute.WEIGHT_BOLD)

    fun display(size: Float): Font = font(Font.SANS_SERIF, size, TextAttribute.WEIGHT to TextAttribute.WEIGHT_EXTRABOLD)

    /** Monospaced, with optional letter-spacing ([TextAttribute.TRACKING], in ems). */
    fun mono(size: Float, tracking: Float = 0f): Font =
        font(Font.MONOSPACED, size, TextAttribute.TRACKING to tracking)

    private fun font(family: String, size: Float, vararg extra: Pair<TextAttribute, Any>): Font =
        Font(mapOf(TextAttribute.FAMILY to family, TextAttribute.SIZE to size, *extra))

    /**
     * Installs the FlatLaf dark look and starts tracking whether focus moves
     * by keyboard or by mouse. Call on the Swing thread before building any
     * component.
     */
    fun setup() {
        FlatDarkLaf.setup()
        Toolkit.getDefaultToolkit().addAWTEventListener({ e ->
            when (e.id) {
                KeyEvent.KEY_PRESSED -> keyboardFocus = true
                MouseEvent.MOUSE_PRESSED -> keyboardFocus = false
            }
        }, AWTEvent.KEY_EVENT_MASK or AWTEvent.MOUSE_EVENT_MASK)
    }
}
