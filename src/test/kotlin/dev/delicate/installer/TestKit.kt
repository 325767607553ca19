package dev.delicate.installer

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.outputStream
import kotlin.io.path.readBytes

/** A mod jar in [dir] holding only a `fabric.mod.json`. */
fun modJar(dir: Path, name: String, id: String, version: String, depends: Map<String, String> = emptyMap()): Path {
    val jar = dir.createDirectories().resolve(name)
    val deps = depends.entries.joinToString(",") { (k, v) -> "\"$k\":\"$v\"" }
    ZipOutputStream(jar.outputStream()).use { zip ->
        zip.putNextEntry(ZipEntry("fabric.mod.json"))
        zip.write("""{"schemaVersion":1,"id":"$id","version":"$version","depends":{$deps}}""".toByteArray())
    }
    return jar
}

fun sha256(bytes: ByteArray): String = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))

/** A release server on 127.0.0.1 answering each path in [files] with its status and body, else 404. */
class TestServer(private val files: Map<String, Pair<Int, ByteArray>>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val (status, body) = files[exchange.requestURI.path] ?: (404 to ByteArray(0))
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    companion object {
        /** Delicate [version] built for each of [minecraft], its jars made in [dir]. */
        fun release(dir: Path, version: String, vararg minecraft: String): TestServer {
            val files = mutableMapOf<String, Pair<Int, ByteArray>>()
            val builds = minecraft.joinToString(",") { mc ->
                val name = "delicate-$version+$mc.jar"
                val bytes = modJar(dir, name, "delicate", version, mapOf("minecraft" to "~$mc")).readBytes()
                files["/$name"] = 200 to bytes
                """{"minecraft":"$mc","file":"$name","sha256":"${sha256(bytes)}"}"""
            }
            files["/latest.json"] = 200 to """{"version":"$version","builds":[$builds]}""".toByteArray()
            return TestServer(files)
        }
    }
}

/** A game folder with a Fabric profile for [minecraft] and an empty mods folder. */
fun gameFolder(dir: Path, minecraft: String): Path {
    Files.createDirectories(dir.resolve("versions/fabric-loader-0.16.10-$minecraft"))
    Files.createDirectories(dir.resolve("mods"))
    return dir
}
