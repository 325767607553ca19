package dev.delicate.installer

import java.nio.file.Path

/** An installed mod with its Minecraft version and dependencies. */
data class InstalledMod(
    val id: String,
    val version: String,
    val path: Path,
    val minecraft: String? = null,
    val depends: Map<String, String> = emptyMap(),
)
