package dev.delicate.installer

import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import kotlin.io.path.extension
import kotlin.io.path.listDirectoryEntries

/** Mods in a Fabric mods directory, read from their `fabric.mod.json`. */
object ModScanner {
    /**
     * Extra fields in fabric.mod.json are ignored, so they don't fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    const val DELICATE_ID = "delicate"
    const val FABRIC_API_ID = "fabric-api"

    /**
     * Returns an empty list when the directory is missing. Jars are sorted by path, so repeated
     * scans list mods in the same order.
     */
    fun scan(modsDir: Path): List<InstalledMod> {
        if (!Files.isDirectory(modsDir)) return emptyList()
        return modsDir.listDirectoryEntries()
            .filter { Files.isRegularFile(it) && it.extension.equals("jar", true) }
            .sorted()
            .mapNotNull(::readModJson)
    }

    // Missing or malformed metadata isn't a mod; skip it rather than abort the scan.
    private fun readModJson(jar: Path): InstalledMod? = runCatching {
        ZipFile(jar.toFile()).use { zip ->
            val entry = zip.getEntry("fabric.mod.json") ?: return null
            val text = zip.getInputStream(entry).bufferedReader().readText()
            val meta = json.decodeFromString(FabricModJson.serializer(), text)
            // A dependency with no usable range string is dropped, so depends only holds ids with
            // a range.
            val depends = (meta.depends ?: emptyMap())
                .mapNotNull { (id, range) -> rangeOf(range)?.let { id to it } }
                .toMap()
            InstalledMod(
                id = meta.id,
                version = meta.version,
                path = jar,
                minecraft = MinecraftVersion.extract(depends["minecraft"]),
                depends = depends,
            )
        }
    }.getOrNull()

    // `depends` values are a range string or an array; for an array only its first entry is used.
    private fun rangeOf(value: JsonElement): String? = when (value) {
        is JsonPrimitive -> value.contentOrNull
        is JsonArray -> (value.firstOrNull() as? JsonPrimitive)?.contentOrNull
        else -> null
    }
}
