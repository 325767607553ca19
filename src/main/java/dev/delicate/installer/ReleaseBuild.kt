package dev.delicate.installer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One entry of `builds` in `latest.json`: the jar of a release for one Minecraft version. */
@Serializable
data class ReleaseBuild(
    /** The Minecraft version the build is for; null means any. */
    val minecraft: String? = null,
    @SerialName("file") val fileName: String,
    val sha256: String,
) {
    /** The Minecraft version, or a label saying the build runs on any. */
    val minecraftLabel: String
        get() = minecraft ?: "any version"
}
