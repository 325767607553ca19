/*
 * Reports what the installed mods lack, judged against the dependencies declared by the newest
 * installed Delicate, as one MissingRequirement per shortfall. check reads that Delicate's depends
 * map and walks the fixed MODS list in order. A mod is reported when it is absent, when it is
 * built for the wrong Minecraft release, or when its newest version falls below the declared
 * bound. The loader is checked last and appended. With no Delicate installed, requires is empty,
 * so version bounds are never tested.
 */
package dev.delicate.installer

object Requirements {

    // Mods Delicate depends on; perMinecraft marks those whose builds target
    // a single Minecraft release.
    private val MODS = listOf(
        Mod("fabric-api", "Fabric API", "Fabric API", "https://modrinth.com/mod/fabric-api", perMinecraft = true),
        Mod("fabric-language-kotlin", "Fabric Language Kotlin", "Fabric Kotlin", "https://modrinth.com/mod/fabric-language-kotlin", perMinecraft = false),
    )

    private const val LOADER_ID = "fabricloader"
    private const val FABRIC_URL = "https://fabricmc.net/use/installer/"

    /**
     * What the installed mods leave out, measured against the dependencies
     * declared by the newest installed Delicate.
     */
    fun check(
        mods: List<InstalledMod>,
        minecraft: String?,
        loader: String? = null,
    ): List<MissingRequirement> {
        val delicate = mods.filter { it.id == ModScanner.DELICATE_ID }.maxWithOrNull(compareBy(MinecraftVersion.comparator) { it.version })
        val requires = delicate?.depends ?: emptyMap()

        val missing = MODS.mapNotNull { mod ->
            val installed = mods.filter { it.id == mod.id }
            val required = MinecraftVersion.lowerBound(requires[mod.id])
            // Uses the version extracted from each copy's string, or the raw string when nothing
            // is extracted.
            val newest = installed.map { MinecraftVersion.extract(it.version) ?: it.version }
                .maxWithOrNull(MinecraftVersion.comparator)

            when {
                installed.isEmpty() -> MissingRequirement(mod.name, mod.shortName, mod.url)
                // A copy with no recorded Minecraft release blocks this case, so the report comes
                // only when every copy names a different release. It carries the first copy's
                // release.
                mod.perMinecraft && minecraft != null &&
                    installed.all { it.minecraft != null && !MinecraftVersion.sameRelease(it.minecraft, minecraft) } ->
                    MissingRequirement(mod.name, mod.shortName, mod.url, installed.first().minecraft)
                required != null && newest != null && MinecraftVersion.comparator.compare(newest, required) < 0 ->
                    MissingRequirement(mod.name, mod.shortName, mod.url, null, newest, required)
                else -> null
            }
        }

        // With no declared loader bound, or no known loader, the mod results are returned
        // unchanged.
        val requiredLoader = MinecraftVersion.lowerBound(requires[LOADER_ID]) ?: return missing
        if (loader != null && MinecraftVersion.comparator.compare(loader, requiredLoader) < 0) {
            return missing + MissingRequirement(
                "Fabric Loader",
                "Fabric",
                FABRIC_URL,
                null,
                loader,
                requiredLoader,
            )
        }
        return missing
    }

    private class Mod(val id: String, val name: String, val shortName: String, val url: String, val perMinecraft: Boolean)
}
