package dev.delicate.installer

import java.io.IOException
import kotlinx.serialization.Serializable

/** `latest.json`; builds are listed newest Minecraft version first. */
@Serializable
data class LatestRelease(
    val version: String,
    val commit: String? = null,
    val builtAt: String? = null,
    private val builds: List<ReleaseBuild> = emptyList(),
    // Single-build fields, used only when [builds] is empty.
    private val file: String? = null,
    private val sha256: String? = null,
) {
    /**
     * Evaluated on first read, so a release with no builds still parses; the IOException surfaces
     * here, and every later read throws again.
     */
    val availableBuilds: List<ReleaseBuild> by lazy {
        if (builds.isNotEmpty()) {
            // Re-sorted rather than trusting file order, so the list is always newest Minecraft
            // version first.
            builds.sortedWith(compareByDescending(MinecraftVersion.comparator) { it.minecraft })
        } else if (file != null && sha256 != null) {
            listOf(ReleaseBuild(null, file, sha256))
        } else {
            throw IOException("latest.json for $version lists no builds")
        }
    }

    /**
     * The build for [minecraft]: the exact version first, then its release line.
     */
    fun buildFor(minecraft: String): ReleaseBuild? =
        availableBuilds.firstOrNull { it.minecraft == minecraft }
            ?: availableBuilds.firstOrNull { it.minecraft == MinecraftVersion.releaseLine(minecraft) }

}
