package dev.delicate.installer

/**
 * Chains a previous comparator with a version comparator, so ties in `previous` fall back to
 * `version`, applied in descending order to the Minecraft version.
 */
class MinecraftVersionProfilesLambdaInlinedThenByDescendingClosure0x1(
    private val previous: Comparator<FoundMinecraft>,
    private val version: Comparator<String>,
) : Comparator<FoundMinecraft> {
    override fun compare(a: FoundMinecraft, b: FoundMinecraft): Int {
        val prev = previous.compare(a, b)
        return if (prev != 0) prev else version.compare(b.version, a.version)
    }
}
