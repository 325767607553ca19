package dev.delicate.installer

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.isDirectory
import kotlin.io.path.name

/**
 * Installs a [ReleaseBuild] into a Minecraft mods directory, safely.
 *
 * The file name offered by a release server is treated as untrusted input: it is validated against
 * a jar-name whitelist (blocking directory traversal), resolved, and re-checked to stay inside
 * [modsDir]. On top of download-time SHA-256, [install] makes two guarantees:
 * - never partially overwrites an existing Delicate jar (the download lands in a same-directory
 *   temp file first, then atomic-replaces),
 * - rolls back the OLD jars if installing the new one fails (all-or-nothing).
 *
 * [install] blocks until done.
 */
class Installer(
    private val client: ReleaseClient,
    private val modsDir: Path,
) {

    /**
     * @param force reinstall even when the installed build already matches [release].
     * @param onProgress `(downloadedBytes, totalBytesOrMinusOne)` callback for the download.
     */
    fun install(
        release: LatestRelease,
        build: ReleaseBuild,
        force: Boolean,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): InstallResult {
        // Only Delicate jars are collected, so install never moves, replaces or deletes any other
        // mod in the folder.
        val installed = ModScanner.scan(modsDir).filter { it.id == ModScanner.DELICATE_ID }
        // Highest installed version by MinecraftVersion order, or null when no Delicate jar is
        // installed.
        val current = installed.maxWithOrNull(compareBy(MinecraftVersion.comparator) { it.version })
        if (!force && isUpToDate(installed, release, build)) {
            // isUpToDate is true only with exactly one installed jar, so current is non-null here.
            return InstallResult.AlreadyInstalled(current!!.version, current.path)
        }

        // Validated before anything is written, so an unsafe name fails without a download or temp
        // file, and the temp prefix below uses an already-checked name.
        val targetPath = targetFor(build)
        Files.createDirectories(modsDir)
        // Created in modsDir itself so the final ATOMIC_MOVE stays within one directory and
        // filesystem.
        val tmp = Files.createTempFile(modsDir, ".${build.fileName}.", PART_SUFFIX)
        try {
            val actualSha = client.download(build, tmp, onProgress)
            // Hex digests may differ only in letter case, so the comparison ignores case.
            if (!actualSha.equals(build.sha256, ignoreCase = true)) {
                throw IOException(
                    "SHA-256 mismatch for ${build.fileName}: expected ${build.sha256}, got $actualSha",
                )
            }
            // Mods are loaded by other processes; don't inherit a restrictive umask.
            makeWorldReadable(tmp)
            // Old versions to move aside: the jar we're replacing (if present) plus any stray
            // Delicate jars. Everything else in the folder is left untouched.
            val olds = installed.map { it.path }.filter { it != targetPath }
            swapIn(tmp, targetPath, olds)

            return InstallResult.Installed(
                previous = current?.version,
                version = release.version,
                path = targetPath,
                replaced = olds,
                previousMinecraft = current?.minecraft,
            )
        } finally {
            // Leftover only on failure; after a successful swap the temp file is already gone.
            Files.deleteIfExists(tmp)
        }
    }

    private fun targetFor(build: ReleaseBuild): Path {
        val name = build.fileName
        val candidate = modsDir.toAbsolutePath().normalize()
        // The pattern requires a leading alphanumeric and allows no separators, so "../x.jar",
        // ".hidden.jar" and "a/b.jar" all yield null.
        val resolved = if (SAFE_JAR_NAME.matches(name)) candidate.resolve(name).normalize() else null
        // After normalizing, the jar must sit directly in modsDir; for example "a.jar" resolves to
        // modsDir/a.jar.
        if (resolved == null || resolved.parent != candidate) {
            throw IOException("Release server sent an unsafe file name: \"$name\"")
        }
        return resolved
    }

    /**
     * Put [jar] into place as [target] and remove [old], all-or-nothing: the old jars are first
     * moved aside to hidden files in [modsDir] (same folder). If anything fails the
     * old jars are restored so a replace-install can never leave the player with no Delicate jar;
     * the moved-aside files are deleted once the new jar is in place.
     */
    private fun swapIn(jar: Path, target: Path, old: List<Path>) {
        // Only successful moves are recorded, so a rollback restores exactly the jars that were
        // moved.
        val aside = mutableListOf<Pair<Path, Path>>() // (original, moved-aside copy)
        try {
            for (o in old) {
                // For example "delicate-1.2.jar" becomes ".delicate-1.2.jar.old"; REPLACE_EXISTING
                // overwrites a leftover from an earlier run.
                val hidden = modsDir.resolve(".${o.name}$OLD_SUFFIX")
                Files.move(o, hidden, StandardCopyOption.REPLACE_EXISTING)
                aside += o to hidden
            }
            // The target is never in old, so a jar already at that name is replaced directly by
            // this atomic move.
            Files.move(jar, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (failure: IOException) {
            // Restores in reverse order; a failed restore is attached to the original error
            // instead of hiding it.
            for ((original, hidden) in aside.asReversed()) {
                runCatching { Files.move(hidden, original) }.onFailure(failure::addSuppressed)
            }
            throw failure
        }
        // New jar committed: the moved-aside jars are no longer needed.
        for ((_, hidden) in aside) runCatching { Files.deleteIfExists(hidden) }
    }

    private fun makeWorldReadable(file: Path) {
        // Only POSIX filesystems support permission bits; failures are ignored.
        if ("posix" in file.fileSystem.supportedFileAttributeViews()) {
            // Owner read/write, everyone else read-only.
            runCatching { Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r--r--")) }
        }
    }

    companion object {
        /** A safe jar file name: one leading alphanumeric, then name chars; must end in `.jar` (any case). */
        private val SAFE_JAR_NAME = Regex("[A-Za-z0-9][A-Za-z0-9._+-]*\\.jar", RegexOption.IGNORE_CASE)
        private const val PART_SUFFIX = ".part"
        private const val OLD_SUFFIX = ".old"

        /** A folder holding at least one of these files/dirs is treated as a game folder. */
        private val MINECRAFT_DIR_MARKERS = listOf("mods", "versions", "saves", "launcher_profiles.json", "options.txt")

        /**
         * Where an instance folder (one holding `instance.cfg`) keeps its game dir — `minecraft/`
         * or `.minecraft/`, tried in that order.
         */
        val INSTANCE_GAME_DIRS = listOf("minecraft", ".minecraft")

        /** True on macOS/Windows, whose default filesystems are case-insensitive (name matching). */
        private val CASE_INSENSITIVE_FILES = System.getProperty("os.name").lowercase().let { "win" in it || "mac" in it }

        fun isUpToDate(installed: List<InstalledMod>, release: LatestRelease, build: ReleaseBuild): Boolean {
            // Two or more Delicate jars never count as up to date, so duplicates are cleaned up by
            // a reinstall.
            if (installed.size != 1 || installed[0].version != release.version) return false
            // A missing Minecraft version on either side counts as a match.
            val have = installed[0].minecraft ?: return true
            val want = build.minecraft ?: return true
            return have == want
        }

        fun resolveModsDir(input: String): Path {
            // Removes one layer of double quotes, then single quotes, as found in pasted paths.
            val trimmed = input.trim().removeSurrounding("\"").removeSurrounding("'")
            val expanded = when {
                // Only a bare "~" or a "~/" prefix expands; "~/x" becomes the home directory plus
                // "/x".
                trimmed == "~" || trimmed.startsWith("~/") -> System.getProperty("user.home") + trimmed.drop(1)
                else -> trimmed
            }
            val dir = Path.of(expanded).toAbsolutePath().normalize()
            // The user already pointed at a mods folder (or a name that cannot be told apart from
            // one, on case-insensitive filesystems): accept it as-is.
            if (isModsName(dir.name)) return dir
            // Instance folders keep the game dir, version dirs and marker files under
            // `minecraft/` (or `.minecraft/`) beside `instance.cfg`, not at the root.
            if (Files.isRegularFile(dir.resolve("instance.cfg"))) {
                // "minecraft" wins when both exist.
                val game = INSTANCE_GAME_DIRS.map(dir::resolve).firstOrNull(Files::isDirectory)
                if (game != null) return game.resolve("mods")
            }
            if (Files.isDirectory(dir) && MINECRAFT_DIR_MARKERS.any { Files.exists(dir.resolve(it)) }) {
                return dir.resolve("mods")
            }
            // `.minecraft`/`minecraft` with nothing game-like inside yet: the player picked the
            // game folder and meant its mods folder.
            return if (
                dir.name == ".minecraft" ||
                dir.name == "minecraft"
            ) {
                dir.resolve("mods")
            } else {
                dir
            }
        }

        /**
         * An exact `mods` folder name, also matching other-case variants of it on case-insensitive
         * filesystems (macOS's default and Windows, where `Mods` resolves to the same directory).
         */
        private fun isModsName(name: String) = name == "mods" || (CASE_INSENSITIVE_FILES && name.equals("mods", ignoreCase = true))

        /**
         * Why [modsDir] can't be used, or null when it's usable (or merely not yet created).
         * Preflights the failure modes [install] would otherwise reveal only after a download:
         * - [Unusable.NOT_MINECRAFT] — the path doesn't end in a `mods` folder (case-insensitively
         *   on case-insensitive filesystems), so the jar would be copied into an arbitrary folder
         *   the game never reads.
         * - [Unusable.NO_GAME_FOLDER] — the folder is missing and so is its parent, so the
         *   chosen path is not inside any existing game folder.
         */
        fun unusable(modsDir: Path): Unusable? = when {
            // Checked first, so an existing folder with the wrong name is still rejected.
            !isModsName(modsDir.name) -> Unusable.NOT_MINECRAFT
            modsDir.isDirectory() -> null
            // A missing mods folder under an existing parent is accepted because install creates
            // it.
            modsDir.parent?.isDirectory() != true -> Unusable.NO_GAME_FOLDER
            else -> null
        }
    }
}
