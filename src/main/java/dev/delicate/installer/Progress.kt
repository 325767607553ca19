package dev.delicate.installer

/** Draws an in-place progress bar for downloads, redrawing only when the shown value changes. */
internal object Progress {
    /**
     * Starts at -1 so the first update always draws.
     */
    private var lastShown = -1L

    fun update(done: Long, total: Long) {
        if (total <= 0L) {
            // Size unknown: an occasional byte counter instead of a bar.
            val bucket = done / (256L * 1024)
            if (bucket == lastShown) return
            lastShown = bucket
            print("\r  ${humanBytes(done)} downloaded")
            return
        }
        val percent = done * 100 / total
        // Completion always draws, so the final line and its newline appear even if 100% was
        // shown.
        if (percent == lastShown && done != total) return
        lastShown = percent
        val width = 30
        // For example, done 50 of total 200 fills 7 of 30 cells at 25%.
        val filled = ((done * width) / total).toInt().coerceIn(0, width)
        val bar = "#".repeat(filled) + "-".repeat(width - filled)
        print("\r  [$bar] $percent%  ${humanBytes(done)} / ${humanBytes(total)}")
        if (done == total) println()
    }
}
