package dev.delicate.installer

import dev.delicate.installer.gui.InstallButton
import java.awt.Container
import java.awt.Frame
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class GuiTest {
    @TempDir
    lateinit var dir: Path

    private fun <T> onSwing(block: () -> T): T {
        var result: T? = null
        SwingUtilities.invokeAndWait { result = block() }
        return result!!
    }

    /** Waits up to 20 s for [condition], checked on the Swing thread. */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!onSwing(condition)) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(50)
        }
    }

    private fun Container.installButton(): InstallButton? =
        components.firstNotNullOfOrNull { it as? InstallButton ?: (it as? Container)?.installButton() }

    @Test
    fun `pressing install puts the jar into the mods folder`() {
        TestServer.release(dir.resolve("server"), "1.0.0", "1.21.4").use { server ->
            val game = gameFolder(dir.resolve("game"), "1.21.4")
            Gui.launch(server.base, game.toString())

            var button: InstallButton? = null
            await {
                button = Frame.getFrames().firstNotNullOfOrNull { it.installButton() }
                button?.let { it.isEnabled && it.text == "Install 1.0.0" } == true
            }
            onSwing { button!!.doClick() }
            await { Files.exists(game.resolve("mods/delicate-1.0.0+1.21.4.jar")) }

            onSwing { Frame.getFrames().forEach { it.dispose() } }
            assertTrue(Files.exists(game.resolve("mods/delicate-1.0.0+1.21.4.jar")))
        }
    }
}
