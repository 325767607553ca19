package dev.delicate.installer

/** A dependency that isn't satisfied; [builtFor]/[installed]/[needed] set when known. */
data class MissingRequirement(
    val name: String,
    val shortName: String,
    val url: String,
    val builtFor: String? = null,
    val installed: String? = null,
    val needed: String? = null,
)
