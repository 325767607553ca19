/*
 * Holds one run's settings as an immutable value; only path and minecraft may be null.
 */
package dev.delicate.installer

internal data class Options(
    val path: String?,
    val minecraft: String?,
    val check: Boolean,
    val force: Boolean,
    val baseUrl: String,
    val showVersion: Boolean,
    val help: Boolean,
    val gui: Boolean,
)
