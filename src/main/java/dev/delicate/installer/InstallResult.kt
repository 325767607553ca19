/*
 * Models the two outcomes of an install attempt as a sealed interface, so a when over its subtypes
 * can be exhaustive.
 */
package dev.delicate.installer

import java.nio.file.Path

/** Outcome of an install attempt. */
sealed interface InstallResult {
    data class Installed(
        val previous: String?,
        val version: String,
        val path: Path,
        val replaced: List<Path>,
        val previousMinecraft: String? = null,
    ) : InstallResult

    data class AlreadyInstalled(val version: String, val path: Path) : InstallResult
}
