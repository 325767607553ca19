package dev.delicate.installer

import java.io.File
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class BootTest {
    @TempDir
    lateinit var dir: Path

    private fun home(name: String, version: String): File {
        val home = dir.resolve(name).toFile()
        File(home, "bin").mkdirs()
        File(home, "bin/java").writeText("")
        File(home, "release").writeText("JAVA_VERSION=\"$version\"\n")
        return home
    }

    @Test
    fun `findJava skips an older home and picks one of 21 or newer`() {
        val old = home("jdk-17", "17.0.12")
        val new = home("jdk-21", "21.0.4")

        assertEquals(File(new, "bin/java"), Boot.findJava(listOf(old, new), true))
    }

    @Test
    fun `feature reads the old and the new version formats`() {
        assertEquals(8, Boot.feature("1.8.0_142"))
        assertEquals(17, Boot.feature("17"))
        assertEquals(25, Boot.feature("25"))
    }
}
