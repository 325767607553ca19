package dev.delicate.installer

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class MainTest {
    @TempDir
    lateinit var dir: Path

    /** Runs [main] and returns what it printed. */
    private fun run(vararg args: String): String {
        val out = ByteArrayOutputStream()
        val saved = System.out
        System.setOut(PrintStream(out, true))
        try {
            main(arrayOf(*args))
        } finally {
            System.setOut(saved)
        }
        return out.toString()
    }

    private fun names(mods: Path) = mods.listDirectoryEntries().map { it.name }.sorted()

    @Test
    fun `installs the build for the folder's Minecraft and removes the older jar`() {
        TestServer.release(dir.resolve("server"), "1.0.0", "1.21.4", "1.21.1").use { server ->
            val game = gameFolder(dir.resolve("game"), "1.21.1")
            modJar(game.resolve("mods"), "delicate-0.9.0.jar", "delicate", "0.9.0", mapOf("minecraft" to "~1.21.1"))

            val out = run("--url", server.base, game.toString())

            assertEquals(listOf("delicate-1.0.0+1.21.1.jar"), names(game.resolve("mods")))
            assertContains(out, "SHA-256 verified.")
            assertContains(out, "Note: Fabric API was not found")
        }
    }

    @Test
    fun `check leaves the folder as it was and says what an install would do`() {
        TestServer.release(dir.resolve("server"), "1.0.0", "1.21.4").use { server ->
            val game = gameFolder(dir.resolve("game"), "1.21.4")
            modJar(game.resolve("mods"), "delicate-0.9.0.jar", "delicate", "0.9.0")

            val out = run("--check", "--url", server.base, game.toString())

            assertEquals(listOf("delicate-0.9.0.jar"), names(game.resolve("mods")))
            assertContains(out, "An install would put delicate-1.0.0+1.21.4.jar into ${game.resolve("mods")}.")
        }
    }
}
