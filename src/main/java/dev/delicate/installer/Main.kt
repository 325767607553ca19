/*
 * Runs the installer from the command line, or hands off to the graphical installer. Arguments are
 * parsed first, and help or version output ends the run before anything else happens. In text mode
 * the code resolves and checks the mods folder, fetches the latest release, scans the installed
 * mods and picks a build for one Minecraft version, giving a reason. It then prints a status block
 * and either stops, when checking or already current, or downloads the jar and reports what
 * changed. Bad usage exits with status 2, and fetch, build-lookup or install failures exit with
 * status 1.
 */
package dev.delicate.installer

import java.awt.GraphicsEnvironment
import java.net.URI
import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * Both callers pass this through printf with the default release URL, so it must keep exactly one
 * %s. Any other percent sign added here would be read as a format specifier.
 */
private const val USAGE = """Usage: delicate-installer [options] <path>

Downloads the latest deployed Delicate release and installs it into a mods folder.

Arguments:
  <path>          A Minecraft directory (e.g. ~/.minecraft), a Prism or MultiMC
                  instance folder, or a mods folder.

Running with no arguments opens the graphical installer.

Options:
  --gui           Open the graphical installer, with <path> prefilled if given.
  --mc <version>  Minecraft version to install for (e.g. 26.2). Default: detected from
                  the launcher's files and the mods already there, otherwise the
                  newest available build.
  --check         Show the latest and installed versions without installing.
  --force         Reinstall even if the latest version is already installed.
  --url <base>    Release server to query (default: %s).
  -v, --version   Print the installer version and exit.
  -h, --help      Show this help.
"""

/**
 * Flags may appear in any order. --mc and --url consume the next argument through ++i, so the
 * loop's own i++ then steps past that value. For example, ["--mc", "26.2", "dir"] reads index 1 as
 * the version and index 2 as the path.
 */
private fun parseArgs(args: Array<String>): Options {
    var path: String? = null
    var minecraft: String? = null
    var check = false
    var force = false
    var baseUrl = InstallerInfo.defaultReleaseBaseUrl
    var version = false
    var help = false
    var gui = false

    var i = 0
    while (i < args.size) {
        when (val arg = args[i]) {
            "-h", "--help" -> help = true
            "-v", "--version" -> version = true
            "--check" -> check = true
            "--force" -> force = true
            "--gui" -> gui = true
            "--mc" -> minecraft = args.getOrNull(++i) ?: usageError("--mc needs a value")
            "--url" -> baseUrl = args.getOrNull(++i) ?: usageError("--url needs a value")
            else -> when {
                // Any argument starting with "-" is treated as an option, so a path beginning with
                // a dash cannot be given.
                arg.startsWith("-") -> usageError("Unknown option: $arg")
                path != null -> usageError("Only one path may be given")
                else -> path = arg
            }
        }
        i++
    }
    return Options(path, minecraft, check, force, baseUrl, version, help, gui)
}

/**
 * Returning Nothing lets callers use this after ?: and as a when branch. It prints the message and
 * full usage to stderr, then exits with status 2.
 */
private fun usageError(message: String): Nothing {
    System.err.println("error: $message")
    System.err.println()
    System.err.printf(USAGE, InstallerInfo.defaultReleaseBaseUrl)
    exitProcess(2)
}

/** IEC units. */
fun humanBytes(bytes: Long): String = when {
    // A negative size prints as "unknown size". For example, 1536 becomes "1.5 KiB" and 1048576
    // becomes "1.0 MiB", with the decimal separator taken from the default locale.
    bytes < 0 -> "unknown size"
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KiB".format(bytes / 1024.0)
    else -> "%.1f MiB".format(bytes / (1024.0 * 1024.0))
}

private fun describe(mod: InstalledMod): String {
    // The result looks like "1.2.0 for Minecraft 26.2  (x.jar)", and the Minecraft part is dropped
    // when it is null.
    val minecraft = mod.minecraft?.let { " for Minecraft $it" }.orEmpty()
    return "${mod.version}$minecraft  (${mod.path.fileName})"
}

fun main(args: Array<String>) {
    val opts = parseArgs(args)
    // Help is checked before version, so "-h -v" prints only the usage.
    if (opts.help) {
        System.out.printf(USAGE, InstallerInfo.defaultReleaseBaseUrl)
        return
    }
    if (opts.showVersion) {
        println("delicate-installer ${InstallerInfo.version}")
        return
    }

    val headless = GraphicsEnvironment.isHeadless()

    // --gui cannot work without a display.
    if (opts.gui && headless) {
        System.err.println("error: --gui needs a display; use the command line instead (see --help).")
        exitProcess(1)
    }

    // No arguments opens the GUI; headless machines always get the command line.
    val useGui = opts.gui || (args.isEmpty() && !headless)
    if (!useGui) {
        val input = opts.path ?: usageError("Missing <path>")
        println("Delicate Installer ${InstallerInfo.version}")
        println("Release server:  ${opts.baseUrl}")
        println()

        val modsDir = Installer.resolveModsDir(input)

        // Refuse folders Fabric would never load a jar from.
        Installer.unusable(modsDir)?.let { problem ->
            val message = when (problem) {
                // This when has no else branch, so a new Unusable constant will not compile until
                // it gets a message here.
                Unusable.NO_GAME_FOLDER -> "${modsDir.parent} does not exist; give the Minecraft folder your launcher uses, or start the game once first"
                Unusable.NOT_MINECRAFT -> "$modsDir is not a Minecraft folder or a mods folder; Fabric would never load a jar there"
            }
            usageError(message)
        }

        val client = ReleaseClient(opts.baseUrl)
        val release = try {
            client.fetchLatest()
        } catch (e: Exception) {
            // If the base URL fails to parse or has no host, the raw string is shown instead.
            val host = runCatching { URI(opts.baseUrl).host }.getOrNull() ?: opts.baseUrl
            System.err.println("error: could not fetch latest release: ${plain(Failures.fetch(e, host))}")
            System.err.println("  (${e.message ?: e::class.simpleName})")
            exitProcess(1)
        }

        val installed = ModScanner.scan(modsDir)
        // More than one match is reported as "[multiple copies!]" in the status block.
        val ours = installed.filter { it.id == ModScanner.DELICATE_ID }
        val found = MinecraftVersion.detectInstalled(modsDir, mods = installed)
        // Without --mc, basis is the first detected install that maps to the chosen build, and it
        // only explains the choice. "only build" outranks every other reason. With --mc, an
        // unmatched version exits with status 1 and lists the available labels.
        val (build, buildReason) = if (opts.minecraft == null) {
            val chosen = MinecraftVersion.chooseBuild(release, found)
            val basis = found.firstOrNull { release.buildFor(it.version) == chosen }
            val reason = when {
                release.availableBuilds.size == 1 -> "only build"
                basis == null -> "newest available; use --mc to pick another"
                basis.source == FoundMinecraft.Source.INSTANCE && basis.fabric ->
                    "the launcher instance runs Fabric ${basis.version}"
                basis.source == FoundMinecraft.Source.INSTANCE ->
                    "the launcher instance is ${basis.version}, without Fabric yet"
                basis.source == FoundMinecraft.Source.MODS -> "the mods in the folder are for ${basis.version}"
                basis.fabric -> "Fabric profile in the versions folder"
                else -> "in the versions folder, but without a Fabric profile yet"
            }
            chosen to reason
        } else {
            (release.buildFor(opts.minecraft)
                ?: run {
                    System.err.println(
                        "error: no build of Delicate ${release.version} for Minecraft ${opts.minecraft}. Available: " +
                            release.availableBuilds.joinToString(", ") { it.minecraftLabel },
                    )
                    exitProcess(1)
                }
            ) to "from --mc"
        }

        // The loader comes from the detected install that maps to the selected build, if any.
        val loader = found.firstOrNull { release.buildFor(it.version) == build }?.loader

        // The commit is cut to 7 characters, and the parentheses are omitted when both values are
        // null.
        val builtInfo = listOfNotNull(
            release.builtAt?.let { "built $it" },
            release.commit?.let { "commit ${it.take(7)}" },
        ).joinToString(", ")
        println("Latest release:  ${release.version}" + if (builtInfo.isEmpty()) "" else "  ($builtInfo)")
        println("Builds for:      Minecraft ${release.availableBuilds.joinToString(", ") { it.minecraftLabel }}")
        println("Selected:        Minecraft ${build.minecraftLabel}  ($buildReason)")
        println(
            "Installed:       " + when (ours.size) {
                0 -> "none"
                1 -> describe(ours[0])
                else -> ours.joinToString(", ") { describe(it) } + "  [multiple copies!]"
            },
        )
        println("Mods folder:     $modsDir")
        println()

        val upToDate = Installer.isUpToDate(ours, release, build)
        // These requirements reflect the folder before any install.
        val missing = Requirements.check(installed, build.minecraft, loader)

        // --check returns before any download, even when --force is also given.
        if (opts.check) {
            println(
                if (upToDate) "Up to date." else "An install would put ${build.fileName} into $modsDir.",
            )
            warnRequirements(missing, build, modsDir)
            return
        }
        if (!opts.force && upToDate) {
            println(
                "Delicate ${release.version} is already installed at ${ours[0].path}. " +
                    "Use --force to reinstall.",
            )
            warnRequirements(missing, build, modsDir)
            return
        }

        // The installer can still return AlreadyInstalled, so both outcomes are handled below.
        val installer = Installer(client, modsDir)
        val result = try {
            println("Downloading ${build.fileName} from ${client.jarUrl(build)}")
            installer.install(release, build, force = opts.force, onProgress = Progress::update)
        } catch (e: Exception) {
            // This ends the current output line before the error text.
            println()
            System.err.println("error: install failed: ${plain(Failures.install(e))}")
            System.err.println("  (${e.message ?: e::class.simpleName})")
            exitProcess(1)
        }

        when (result) {
            is InstallResult.AlreadyInstalled -> println(
                "Delicate ${result.version} is already installed at ${result.path}. Use --force to reinstall.",
            )

            is InstallResult.Installed -> {
                println("  SHA-256 verified.")
                for (old in result.replaced) println("  Removed old ${old.fileName}")
                // The branch order matters. A null previous version means a first install, a
                // different version means an update, and the same version with a different
                // Minecraft version means a switch. For example, previous 1.1 and new 1.2 prints
                // "updated 1.1 -> 1.2 (Minecraft 26.2)".
                val change = when {
                    result.previous == null ->
                        "installed ${result.version} (Minecraft ${build.minecraftLabel})"
                    result.previous != result.version ->
                        "updated ${result.previous} -> ${result.version} (Minecraft ${build.minecraftLabel})"
                    result.previousMinecraft != null && result.previousMinecraft != build.minecraft ->
                        "${result.version} switched to Minecraft ${build.minecraftLabel}"
                    else -> "reinstalled (Minecraft ${build.minecraftLabel})"
                }
                println("Delicate $change at ${result.path}")
            }
        }
        // The folder is rescanned so warnings reflect the jars present after old copies were
        // removed.
        warnRequirements(Requirements.check(ModScanner.scan(modsDir), build.minecraft, loader), build, modsDir)

        return
    }

    Gui.launch(opts.baseUrl, opts.path)
}

private fun warnRequirements(
    missing: List<MissingRequirement>,
    build: ReleaseBuild,
    modsDir: Path,
) {
    // Nothing is printed when all requirements are met. Otherwise one blank line separates the
    // notes from earlier output.
    if (missing.isEmpty()) return
    println()
    for (req in missing) {
        val problem = when {
            // builtFor wins over installed, but the advice below depends only on installed. A
            // wrong-version requirement that also has an installed value therefore gets "Get a
            // newer one".
            req.builtFor != null -> "${req.name} in $modsDir is for Minecraft ${req.builtFor}, not ${build.minecraftLabel}"
            req.installed != null -> "${req.name} ${req.installed} is older than the ${req.needed} Delicate needs"
            else -> "${req.name} was not found in $modsDir"
        }
        val advice = if (req.installed != null) "Get a newer one" else "Delicate requires it"
        println("Note: $problem. $advice (${req.url}).")
    }
}

// Replaces typographic apostrophes with plain ASCII ones.
private fun plain(text: String): String = text.replace('\u2019', '\'')
