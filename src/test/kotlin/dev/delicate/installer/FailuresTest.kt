package dev.delicate.installer

import java.io.IOException
import java.net.ConnectException
import java.net.http.HttpTimeoutException
import java.nio.file.AccessDeniedException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class FailuresTest {
    @Test
    fun `fetch words the cause found in the chain`() {
        assertEquals("Couldn’t connect to example.test", Failures.fetch(IOException(ConnectException("refused")), "example.test"))
        assertEquals("example.test took too long to answer", Failures.fetch(HttpTimeoutException("slow"), "example.test"))
        assertEquals("HTTP 503", Failures.fetch(IOException("HTTP 503"), "example.test"))
    }

    @Test
    fun `install words a checksum failure and a refused write`() {
        assertTrue(Failures.install(IOException("SHA-256 mismatch for a.jar")).startsWith("The download didn’t match"))
        assertTrue(Failures.install(AccessDeniedException("mods")).startsWith("The installer isn’t allowed"))
    }
}
