/*
 * Holds a mod's id and version plus an unparsed, optional depends object, decoded by
 * kotlinx.serialization; a missing depends becomes null.
 */
package dev.delicate.installer

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class FabricModJson(
    val id: String,
    val version: String,
    val depends: JsonObject? = null,
)
