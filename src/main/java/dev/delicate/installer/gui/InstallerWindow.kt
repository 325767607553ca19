package dev.delicate.installer.gui

import com.formdev.flatlaf.ui.FlatNativeWindowsLibrary
import com.formdev.flatlaf.util.SystemInfo
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities

// Undecorated window whose root paints the background and outline.
// Corner strategy, best available first: NATIVE on Windows 11 when
// FlatLaf's native library is loaded - DWM rounds the corners and draws
// the border. PAINTED where per-pixel translucency is available (not on
// Linux): the window is transparent and the root paints the rounded
// outline. SHAPED where only per-pixel transparency is available: the
// window shape is set to the rounded outline. SQUARE otherwise.
class InstallerWindow(title: String) : JFrame(title) {
    val root = Root()
    internal val sheet = Sheet()
    val corners: Corners

    enum class Corners { NATIVE, PAINTED, SHAPED, SQUARE }

    init {
        isUndecorated = true
        defaultCloseOperation = EXIT_ON_CLOSE
        iconImages = Mark.icons()
        val gc = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
        val hasLib = SystemInfo.isWindows_11_orLater &&
                runCatching { FlatNativeWindowsLibrary.isLoaded() }.getOrDefault(false)
        corners = when {
            hasLib -> Corners.NATIVE
            !SystemInfo.isLinux &&
                gc.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT) ->
                Corners.PAINTED
            gc.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT) ->
                Corners.SHAPED
            else -> Corners.SQUARE
        }
        // A fully transparent frame background lets the corners outside the painted outline show
        // through.
        if (corners == Corners.PAINTED) background = Color(0, 0, 0, 0)
        // Keep the rounded window shape in sync with the size.
        if (corners == Corners.SHAPED) addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                // The window shape does not follow the size by itself, so it is rebuilt on every
                // resize.
                shape = RoundRectangle2D.Double(0.0, 0.0, width.toDouble(), height.toDouble(), WINDOW_ARC, WINDOW_ARC)
            }
        })
        // Both panes must be non-opaque or they would paint over the transparent corners.
        rootPane.isOpaque = false
        layeredPane.isOpaque = false
        contentPane = root
        glassPane = sheet
        dragBy(root)
    }

    // Whether the painted outline is rounded; NATIVE corners are rounded by DWM instead.
    val roundsCorners: Boolean get() = corners == Corners.PAINTED || corners == Corners.SHAPED

    override fun addNotify() {
        // The native window handle exists only once the peer is created, so this runs after
        // super.addNotify().
        super.addNotify()
        // If any native call fails, the window keeps the system's default corners and border.
        if (corners == Corners.NATIVE) runCatching {
            val hwnd = FlatNativeWindowsLibrary.getHWND(this)
            // DWMWCP_ROUND: request rounded corners from DWM.
            FlatNativeWindowsLibrary.setWindowCornerPreference(hwnd, 2)
            // DWMWA_BORDER_COLOR (34): border in the theme's line colour.
            FlatNativeWindowsLibrary.dwmSetWindowAttributeCOLORREF(hwnd, 34, Theme.line)
        }
    }

    // Outline of the window, inset by the given amount on every side.
    fun outline(inset: Double = 0.0): Shape {
        val w = width - inset * 2
        val h = height - inset * 2
        // The arc shrinks by twice the inset so the inner outline stays concentric. Example: inset
        // 0.5 gives an arc of WINDOW_ARC - 1.
        return if (roundsCorners) RoundRectangle2D.Double(inset, inset, w, h, WINDOW_ARC - inset * 2, WINDOW_ARC - inset * 2)
        else Rectangle2D.Double(inset, inset, w, h)
    }

    // Undecorated windows have no OS chrome to move them, so dragging
    // the given component with the left button moves the window.
    fun dragBy(c: JComponent) {
        val l = object : MouseAdapter() {
            private var grab: Point? = null
            override fun mousePressed(e: MouseEvent) {
                if (!SwingUtilities.isLeftMouseButton(e)) return
                // Cursor offset from the window origin in screen coordinates, which stay valid
                // while the window moves. Only a left press sets it, so other buttons never drag.
                grab = Point(e.xOnScreen - x, e.yOnScreen - y)
            }
            override fun mouseDragged(e: MouseEvent) =
                grab?.let { setLocation(e.xOnScreen - it.x, e.yOnScreen - it.y) } ?: Unit
            override fun mouseReleased(e: MouseEvent) { grab = null }
        }
        c.addMouseListener(l); c.addMouseMotionListener(l)
    }

    inner class Root : JPanel(BorderLayout()) {
        init { isOpaque = false }
        override fun paintComponent(g: Graphics) {
            val g2 = g.create() as Graphics2D
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                // The west component's area is left unpainted; only the
                // region to its right gets the background.
                val leftW = (layout as BorderLayout).getLayoutComponent(BorderLayout.WEST)?.width ?: 0
                // Clip away the west column so the background starts at its right edge.
                g2.clipRect(leftW, 0, width - leftW, height)
                g2.color = Theme.bg
                g2.fill(outline())
            } finally { g2.dispose() }
        }

        // Hairline border drawn over the children for every strategy
        // except NATIVE, where DWM draws the border.
        override fun paint(g: Graphics) {
            // Drawing after super.paint puts the border above the children.
            super.paint(g)
            if (corners == Corners.NATIVE) return
            val g2 = g.create() as Graphics2D
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                g2.color = Theme.line
                // A 0.5 inset centres the 1px stroke on the outermost pixel row.
                g2.draw(outline(0.5))
            } finally { g2.dispose() }
        }
    }
}
