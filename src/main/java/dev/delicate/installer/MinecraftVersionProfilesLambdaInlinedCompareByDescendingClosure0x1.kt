package dev.delicate.installer

/** Puts installs with Fabric first. */
class MinecraftVersionProfilesLambdaInlinedCompareByDescendingClosure0x1 : Comparator<FoundMinecraft> {
    override fun compare(a: FoundMinecraft, b: FoundMinecraft): Int =
        b.fabric.compareTo(a.fabric)
}
