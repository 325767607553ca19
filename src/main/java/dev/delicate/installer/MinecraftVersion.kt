/*
 * Parses and compares dotted version strings and works out which Minecraft versions sit beside a
 * mods folder. detectInstalled merges three sources: a launcher instance manifest, folders under
 * the sibling versions directory, and the Minecraft versions declared by mods with ids
 * ModScanner.FABRIC_API_ID and DELICATE_ID. Entries are merged by version, and the list order is
 * the ranking that detectedBuild and chooseBuild use, so earlier entries win.
 */
package dev.delicate.installer

import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object MinecraftVersion {
    private val VERSION_REGEX = Regex("""\d+(?:\.\d+)+""")
    private val FABRIC_PROFILE = Regex("""fabric-loader-([^-]+)-(.+)""")
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Returns the first dotted number run, so "1.20.1-pre" gives "1.20.1"; a bare "20" has no dot
     * and gives null.
     */
    fun extract(text: String?): String? = text?.let { VERSION_REGEX.find(it)?.value }

    /**
     * Only ranges starting with >=, ^ or ~ yield a bound, so ">=1.20.4" gives "1.20.4" while
     * "<1.21" or "*" give null.
     */
    fun lowerBound(range: String?): String? = range?.trim()
        ?.takeIf { it.startsWith(">=") || it.startsWith("^") || it.startsWith("~") }
        ?.let { extract(it) }

    /**
     * Keeps the first two parts, so "1.20.4" becomes "1.20"; a one-part version comes back
     * unchanged.
     */
    fun releaseLine(version: String): String = version.split('.').take(2).joinToString(".")

    fun sameRelease(a: String, b: String): Boolean {
        val pa = a.split('.')
        val pb = b.split('.')
        // Only the shared prefix is compared, so "1.20" matches "1.20.4" but "1.20.1" does not.
        return (0 until minOf(pa.size, pb.size)).all { pa[it] == pb[it] }
    }

    val comparator: Comparator<String?> = Comparator { a, b ->
        when {
            a == null && b == null -> 0
            a == null -> -1
            b == null -> 1
            else -> {
                // Nulls sort first, non-numeric parts count as 0 and missing parts are padded with
                // 0, so "1.20" equals "1.20.0" and "1.21" is above "1.20.4".
                val pa = a.split('.').map { it.toIntOrNull() ?: 0 }
                val pb = b.split('.').map { it.toIntOrNull() ?: 0 }
                (0 until maxOf(pa.size, pb.size))
                    .asSequence()
                    .map { pa.getOrElse(it) { 0 }.compareTo(pb.getOrElse(it) { 0 }) }
                    .firstOrNull { it != 0 } ?: 0
            }
        }
    }

    fun detectInstalled(modsDir: Path, mods: List<InstalledMod> = emptyList()): List<FoundMinecraft> {
        val fromMods = modVersions(mods)
        val (fabricProfiles, plainProfiles) = profiles(modsDir).partition { it.fabric }
        val inUse = fabricProfiles.sortedWith(ModReleaseOrder(fromMods))
        // The order of this concatenation ranks the result, because groupBy keeps first-seen order
        // and each merged entry keeps the first entry's source while taking fabric from any and
        // the first non-null loader.
        return (listOfNotNull(instance(modsDir)) + inUse + fromMods + plainProfiles)
            .groupBy { it.version }
            .map { (_, found) ->
                found.first().copy(
                    fabric = found.any { it.fabric },
                    loader = found.firstNotNullOfOrNull { it.loader },
                )
            }
    }

    private fun profiles(modsDir: Path): List<FoundMinecraft> {
        val versions = modsDir.parent?.resolve("versions") ?: return emptyList()
        if (!versions.isDirectory()) return emptyList()
        // Profiles of one version are merged, keeping the highest loader, then Fabric ones come
        // first, newest first; any I/O failure gives an empty list.
        return runCatching {
            versions.listDirectoryEntries()
                .filter { it.isDirectory() }
                .mapNotNull { profile(it.name) }
                .groupBy { it.version }
                .map { (version, found) ->
                    FoundMinecraft(version, found.any { it.fabric }, found.mapNotNull { it.loader }.maxWithOrNull(comparator))
                }
                .sortedWith(compareByDescending<FoundMinecraft> { it.fabric }.thenByDescending(comparator) { it.version })
        }.getOrElse { emptyList() }
    }

    private fun profile(folder: String): FoundMinecraft? {
        val fabric = FABRIC_PROFILE.matchEntire(folder)?.groupValues
        // "fabric-loader-0.15.7-1.20.4" gives loader "0.15.7" and version "1.20.4"; other folder
        // names must be a dotted number as a whole.
        val version = fabric?.get(2) ?: folder
        if (!VERSION_REGEX.matches(version)) return null
        return FoundMinecraft(version, fabric != null, fabric?.get(1))
    }

    private fun instance(modsDir: Path): FoundMinecraft? {
        val gameDir = modsDir.parent ?: return null
        // The manifest is looked for one level above a directory whose name is in
        // Installer.INSTANCE_GAME_DIRS.
        if (gameDir.name !in Installer.INSTANCE_GAME_DIRS) return null
        val manifest = gameDir.parent?.resolve("mmc-pack.json") ?: return null
        if (!manifest.isRegularFile()) return null
        return runCatching {
            // A non-object root or missing components array throws a cast error, which runCatching
            // turns into null.
            val components = (json.parseToJsonElement(manifest.readText()) as JsonObject)["components"] as JsonArray
            val minecraft = versionOf(components, "net.minecraft") ?: return null
            val loader = versionOf(components, "net.fabricmc.fabric-loader")
            FoundMinecraft(minecraft, fabric = loader != null, loader = loader, source = FoundMinecraft.Source.INSTANCE)
        }.getOrNull()
    }

    /**
     * Versions for the first id come before those for the second, in mod list order; duplicates
     * merge later.
     */
    private fun modVersions(mods: List<InstalledMod>): List<FoundMinecraft> =
        listOf(ModScanner.FABRIC_API_ID, ModScanner.DELICATE_ID)
            .flatMap { id ->
                mods.filter { it.id == id }
                    .mapNotNull { it.minecraft }
                    .map { FoundMinecraft(it, fabric = true, source = FoundMinecraft.Source.MODS) }
            }

    /** The first build of [release] that matches one of [detected], else null. */
    fun detectedBuild(release: LatestRelease, detected: List<FoundMinecraft>): ReleaseBuild? =
        detected.firstNotNullOfOrNull { release.buildFor(it.version) }

    /** The build to pre-select: the detected one if any, else the first available. */
    fun chooseBuild(release: LatestRelease, detected: List<FoundMinecraft>): ReleaseBuild =
        detectedBuild(release, detected) ?: release.availableBuilds.first()

    /**
     * Returns the version of the first object entry whose uid matches; other entries and
     * non-primitive fields are skipped.
     */
    private fun versionOf(components: JsonArray, uid: String): String? = components.firstNotNullOfOrNull { component ->
        val fields = component as? JsonObject ?: return@firstNotNullOfOrNull null
        (fields["version"] as? JsonPrimitive)?.contentOrNull.takeIf { (fields["uid"] as? JsonPrimitive)?.contentOrNull == uid }
    }
}
