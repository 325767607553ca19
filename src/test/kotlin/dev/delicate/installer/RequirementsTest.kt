package dev.delicate.installer

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

class RequirementsTest {
    private fun mod(id: String, version: String, minecraft: String? = null, depends: Map<String, String> = emptyMap()) =
        InstalledMod(id, version, Path.of("$id.jar"), minecraft, depends)

    private val delicate = mod(
        "delicate", "1.0.0", "1.21.4",
        mapOf("fabric-api" to ">=0.100.0", "fabric-language-kotlin" to ">=1.13.0", "fabricloader" to ">=0.16.0"),
    )

    @Test
    fun `names a missing mod, one for another Minecraft and one older than needed`() {
        assertEquals(
            listOf("Fabric API", "Fabric Language Kotlin"),
            Requirements.check(listOf(delicate), "1.21.4").map { it.name },
        )

        val mods = listOf(delicate, mod("fabric-api", "0.100.0+1.20.1", "1.20.1"), mod("fabric-language-kotlin", "1.12.0+kotlin.2.0.0"))
        val missing = Requirements.check(mods, "1.21.4")

        assertEquals("1.20.1", missing[0].builtFor)
        assertEquals("1.12.0" to "1.13.0", missing[1].installed to missing[1].needed)
    }

    @Test
    fun `names a loader older than Delicate needs`() {
        val mods = listOf(delicate, mod("fabric-api", "0.110.0+1.21.4", "1.21.4"), mod("fabric-language-kotlin", "1.13.0"))

        assertEquals(emptyList(), Requirements.check(mods, "1.21.4", loader = "0.16.10"))
        assertEquals(
            MissingRequirement("Fabric Loader", "Fabric", "https://fabricmc.net/use/installer/", null, "0.15.11", "0.16.0"),
            Requirements.check(mods, "1.21.4", loader = "0.15.11").single(),
        )
    }
}
