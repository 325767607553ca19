package dev.delicate.installer

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class MinecraftVersionTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `detectInstalled puts the Fabric profile the mods are for first`() {
        val game = gameFolder(gameFolder(dir, "1.21.4"), "1.21.1")
        val mods = listOf(InstalledMod("fabric-api", "0.110.0+1.21.1", game.resolve("mods/fabric-api.jar"), minecraft = "1.21.1"))

        val found = MinecraftVersion.detectInstalled(game.resolve("mods"), mods)

        assertEquals("1.21.1", found.first().version)
    }

    @Test
    fun `detectInstalled reads an instance's mmc-pack json`() {
        val game = dir.resolve("minecraft").createDirectories()
        dir.resolve("mmc-pack.json").writeText(
            """{"components":[{"uid":"net.minecraft","version":"1.21.4"},{"uid":"net.fabricmc.fabric-loader","version":"0.16.10"}]}""",
        )

        val found = MinecraftVersion.detectInstalled(game.resolve("mods")).first()

        assertEquals(FoundMinecraft("1.21.4", true, "0.16.10", FoundMinecraft.Source.INSTANCE), found)
    }

    @Test
    fun `buildFor falls back to the build for the release line`() {
        val line = ReleaseBuild("1.21", "delicate-1.21.jar", "00")
        val release = LatestRelease("1.0.0", builds = listOf(ReleaseBuild("1.20.1", "delicate-1.20.1.jar", "00"), line))

        assertEquals(line, release.buildFor("1.21.3"))
    }

    @Test
    fun `the comparator orders 1_21_10 after 1_21_9`() {
        assertEquals(listOf("1.21.9", "1.21.10"), listOf("1.21.10", "1.21.9").sortedWith(MinecraftVersion.comparator))
    }
}
