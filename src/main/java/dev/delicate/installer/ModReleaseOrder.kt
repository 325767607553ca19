package dev.delicate.installer

/**
 * Orders found installs by the position of the first entry in [fromMods] with the same release;
 * installs with no such entry go last.
 */
class ModReleaseOrder(
    private val fromMods: List<FoundMinecraft>,
) : Comparator<FoundMinecraft> {
    override fun compare(a: FoundMinecraft, b: FoundMinecraft): Int =
        indexOfRelease(a).compareTo(indexOfRelease(b))

    private fun indexOfRelease(p: FoundMinecraft): Int =
        fromMods.indexOfFirst { MinecraftVersion.sameRelease(it.version, p.version) }
            .let { if (it < 0) Int.MAX_VALUE else it }
}
