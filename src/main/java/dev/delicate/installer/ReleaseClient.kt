/*
 * Fetches a release manifest over HTTP and streams a chosen build's jar to disk while hashing it.
 * A single HttpClient is built once and shared by every call. It has a 10-second connect timeout
 * and follows redirects, and it uses the SSL context from WindowsTrust when that is non-null.
 * Every request is built by request(), and every response passes through requireOk() before its
 * body is used.
 */
package dev.delicate.installer

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Duration
import java.util.HexFormat
import kotlinx.serialization.json.Json

/** The release server at [baseUrl]: its `latest.json` and the jars listed there. */
class ReleaseClient(baseUrl: String) {
    private val base = baseUrl.trimEnd('/')
    /**
     * Lets latest.json carry fields that LatestRelease does not declare without failing the
     * decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .apply { WindowsTrust.sslContext()?.let { sslContext(it) } }
        .build()

    /** The newest release; fails on an error status and on a release that lists no builds. */
    fun fetchLatest(): LatestRelease {
        val response = http.send(request("$base/latest.json"), HttpResponse.BodyHandlers.ofString())
        requireOk(response)
        // The value of availableBuilds is read and thrown away, so any check its getter makes runs
        // here, before the release is returned.
        return json.decodeFromString(LatestRelease.serializer(), response.body()).also { it.availableBuilds }
    }

    fun jarUrl(build: ReleaseBuild): String = "$base/${build.fileName}"

    /**
     * Streams [build] into [target], calling [onProgress] with `(downloadedBytes, totalBytesOrMinusOne)`.
     * @return the SHA-256 of what was written, as lowercase hex.
     */
    fun download(build: ReleaseBuild, target: Path, onProgress: (downloaded: Long, total: Long) -> Unit): String {
        // With ofInputStream the call returns once headers arrive, and the body is read lazily
        // below.
        val response = http.send(request(jarUrl(build)), HttpResponse.BodyHandlers.ofInputStream())
        // use closes the body even when requireOk throws, so a failed status still releases the
        // stream.
        response.body().use { body ->
            requireOk(response)
            // Stays -1 when the header is absent, and is passed to onProgress unchanged.
            val total = response.headers().firstValueAsLong("Content-Length").orElse(-1L)
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(64 * 1024)
            var done = 0L
            // The default open options create or truncate target.
            Files.newOutputStream(target).use { out ->
                while (true) {
                    val n = body.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    // The digest covers exactly the bytes written, so the returned hash describes
                    // the file's content.
                    digest.update(buffer, 0, n)
                    done += n
                    // Each read yields at most 64 KiB, so a 150 KiB body gives at least three
                    // calls, for example 65536, 131072, 153600.
                    onProgress(done, total)
                }
            }
            return HexFormat.of().formatHex(digest.digest())
        }
    }

    /**
     * Each request also gets a 30-second response timeout on top of the client's connect timeout.
     */
    private fun request(url: String): HttpRequest =
        HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).GET().build()

    private fun requireOk(response: HttpResponse<*>) {
        // Redirects are already followed by the client, so any status that reaches here outside
        // 2xx fails.
        if (response.statusCode() !in 200..299) {
            throw IOException("${response.uri()} answered HTTP ${response.statusCode()}")
        }
    }
}
