package dev.delicate.installer

import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.readBytes
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class ReleaseClientTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `fetchLatest fails on an error status and on a release listing no builds`() {
        TestServer(mapOf("/latest.json" to (503 to "busy".toByteArray()))).use { server ->
            assertContains(assertFailsWith<IOException> { ReleaseClient(server.base).fetchLatest() }.message!!, "503")
        }
        TestServer(mapOf("/latest.json" to (200 to """{"version":"1.0.0","builds":[]}""".toByteArray()))).use { server ->
            assertContains(assertFailsWith<IOException> { ReleaseClient(server.base + "/").fetchLatest() }.message!!, "no builds")
        }
    }

    @Test
    fun `download reports progress and returns the SHA-256 of what it wrote`() {
        val bytes = ByteArray(200_000) { it.toByte() }
        TestServer(mapOf("/delicate.jar" to (200 to bytes))).use { server ->
            val target = dir.resolve("delicate.jar")
            val seen = mutableListOf<Pair<Long, Long>>()

            val sha = ReleaseClient(server.base).download(ReleaseBuild(null, "delicate.jar", ""), target) { done, total -> seen += done to total }

            assertEquals(sha256(bytes), sha)
            assertEquals(bytes.toList(), target.readBytes().toList())
            assertEquals(200_000L to 200_000L, seen.last())
        }
    }
}
