package dev.delicate.installer

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class InstallerTest {
    @TempDir
    lateinit var dir: Path

    private fun installFails(build: ReleaseBuild, server: TestServer): Pair<IOException, List<String>> {
        val mods = dir.resolve("game/mods")
        modJar(mods, "delicate-0.9.0.jar", "delicate", "0.9.0")
        val release = LatestRelease("1.0.0", builds = listOf(build))
        val error = assertFailsWith<IOException> {
            Installer(ReleaseClient(server.base), mods).install(release, build, force = false) { _, _ -> }
        }
        return error to mods.listDirectoryEntries().map { it.name }
    }

    @Test
    fun `a checksum mismatch throws and leaves the old jar with no temp file`() {
        TestServer(mapOf("/delicate-1.0.0.jar" to (200 to "not the published jar".toByteArray()))).use { server ->
            val (error, left) = installFails(ReleaseBuild("1.21.4", "delicate-1.0.0.jar", sha256(ByteArray(1))), server)

            assertContains(error.message!!, "SHA-256 mismatch")
            assertEquals(listOf("delicate-0.9.0.jar"), left)
        }
    }

    @Test
    fun `an unsafe file name from the server is refused`() {
        TestServer(mapOf("/../evil.jar" to (200 to ByteArray(1)))).use { server ->
            val (error, left) = installFails(ReleaseBuild("1.21.4", "../evil.jar", sha256(ByteArray(1))), server)

            assertContains(error.message!!, "unsafe file name")
            assertEquals(listOf("delicate-0.9.0.jar"), left)
            assertEquals(false, Files.exists(dir.resolve("game/evil.jar")))
        }
    }

    @Test
    fun `resolveModsDir finds the mods folder of a game, an instance and a mods folder`() {
        val game = dir.resolve("game").also { it.resolve("saves").createDirectories() }
        val instance = dir.resolve("instance").also {
            it.resolve("minecraft").createDirectories()
            it.resolve("instance.cfg").createFile()
        }
        val mods = dir.resolve("other/mods").createDirectories()

        assertEquals(game.resolve("mods"), Installer.resolveModsDir(game.toString()))
        assertEquals(instance.resolve("minecraft/mods"), Installer.resolveModsDir(instance.toString()))
        assertEquals(mods, Installer.resolveModsDir(mods.toString()))
    }

    @Test
    fun `unusable refuses a folder that is not a mods folder and one outside any game folder`() {
        val plain = Installer.resolveModsDir(dir.resolve("pictures").createDirectories().toString())

        assertEquals(Unusable.NOT_MINECRAFT, Installer.unusable(plain))
        assertEquals(Unusable.NO_GAME_FOLDER, Installer.unusable(dir.resolve("missing/mods")))
        assertNull(Installer.unusable(dir.resolve("game/mods").also { it.parent.createDirectories() }))
    }
}
