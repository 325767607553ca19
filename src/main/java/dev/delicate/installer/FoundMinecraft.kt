package dev.delicate.installer

/**
 * Source defaults to PROFILE, so callers pass it only otherwise.
 */
data class FoundMinecraft(
    /** Game version the instance is set up to run. */
    val version: String,
    /** Whether Fabric was found. */
    val fabric: Boolean,
    /** Loader version, when known. */
    val loader: String? = null,
    val source: Source = Source.PROFILE,
) {
    enum class Source { PROFILE, INSTANCE, MODS }
}
