/*
 * Builds and drives the installer window: it lays out the brand rail, release card and input
 * column, then keeps them in step with two sources of state, the release fetched from the server
 * and what is on disk in the chosen folder. Path edits, folder picks and version picks flow into
 * onPathChanged or refreshInstalled, which rescan the folder and call render, which sets the
 * headline, card rows, badge, button and status outside an install. Fetching and installing run in
 * SwingWorkers whose done callbacks store results in shared fields and re-render on the Swing
 * thread. The busy and justInstalled flags gate render so an install in progress or just finished
 * is not overwritten. show() must run once before anything else, since it wires the listeners and
 * starts the first fetch.
 */
package dev.delicate.installer

import com.formdev.flatlaf.util.SystemFileChooser
import dev.delicate.installer.gui.BrandPane
import dev.delicate.installer.gui.Caption
import dev.delicate.installer.gui.FolderField
import dev.delicate.installer.gui.Glyphs
import dev.delicate.installer.gui.InstallButton
import dev.delicate.installer.gui.InstallerWindow
import dev.delicate.installer.gui.ReleasePanel
import dev.delicate.installer.gui.Sheet
import dev.delicate.installer.gui.StatusLine
import dev.delicate.installer.gui.Theme
import dev.delicate.installer.gui.VersionPicker
import dev.delicate.installer.gui.WindowButton
import dev.delicate.installer.gui.alpha
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.WindowEvent
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.Timer
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * The installer window: the brand rail on the left, and the release card and
 * the stacked fields beside it.
 *
 * Network and filesystem work runs in `SwingWorker`s; everything else runs on
 * the Swing thread.
 */
class Gui(private val baseUrl: String, initialPath: String?) {

    /**
     * Shared by the release fetch and every install, so both talk to the same base URL.
     */
    private val client = ReleaseClient(baseUrl)
    /**
     * Just the host part of baseUrl, for messages such as "Asking host for the newest build"; if
     * parsing throws or the URI has no host, the whole baseUrl is shown instead.
     */
    private val host = runCatching { java.net.URI(baseUrl).host }.getOrNull() ?: baseUrl

    /**
     * Together with fetchError this gives three states read by render: both null while asking,
     * latest set on success, fetchError set on failure. fetchLatest clears both before each
     * attempt.
     */
    private var latest: LatestRelease? = null
    private var fetchError: String? = null

    /**
     * Minecraft installs found in the current folder, recomputed by detect on every path change;
     * render, renderVersionHint, preselectMinecraft and loaderFor all read it.
     */
    private var detected: List<FoundMinecraft> = emptyList()
    /**
     * True from the start of install until the post-install settle timer or the failure path
     * clears it; while set, render updates only the card and hint and leaves the headline, button
     * and status alone.
     */
    private var busy = false

    // Set after a successful install so the header reads "All set" until the
    // path or the version changes.
    private var justInstalled = false

    // A build the user picked themselves, kept across a folder change so that
    // re-pointing the path does not unselect what they had chosen.
    private var pickedByUser: ReleaseBuild? = null

    private val window = InstallerWindow("Delicate Installer ${InstallerInfo.version}")
    /**
     * The rail's site link exists only when a site URL is configured and the platform can open a
     * browser; otherwise the lambda is null. canBrowse is checked once, here at construction.
     */
    private val brand = BrandPane(InstallerInfo.version, InstallerInfo.siteUrl.takeIf { it.isNotBlank() && canBrowse() }
        ?.let { url -> { browse(url) } })
    /**
     * A single space keeps each label one line tall while it has nothing to say yet.
     */
    private val headline = JLabel(" ")
    private val subline = JLabel(" ")

    private val releasePanel = ReleasePanel().also { it.host = host }

    private val folder = FolderField("Your .minecraft folder, or a mods folder")
    private val versions = VersionPicker()
    private val versionHint = JLabel(" ")
    private val installButton = InstallButton()
    private val status = StatusLine()
    // The settle time after a keystroke or paste before the path is checked,
    // so the folder is not read for each letter typed.
    private val pathDebounce = Timer(350) { onPathChanged() }.apply { isRepeats = false }

    init {
        // Set before show() attaches the document listener, so the starting path does not arm
        // pathDebounce; show() runs detect itself instead. With no path given, the platform
        // default from defaultMinecraftDir is used.
        folder.field.text = initialPath ?: defaultMinecraftDir().toString()
    }

    /**
     * Must be called once, on the Swing thread: it builds the layout, wires every listener and
     * shows the window, and only then scans the folder and starts the first release fetch, so the
     * window is visible while the server is asked.
     */
    fun show() {
        headline.font = Theme.semibold(21f)
        headline.foreground = Theme.text
        subline.font = Theme.sans(13f)
        subline.foreground = Theme.muted
        versionHint.font = Theme.sans(12f)

        val titles = TitlesPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
        }
        listOf(headline, subline).forEach {
            it.alignmentX = Component.LEFT_ALIGNMENT
            // Caps each label's height at its preferred height, read after the fonts above are
            // set, while letting it stretch sideways, so BoxLayout does not hand the labels spare
            // vertical space.
            it.maximumSize = Dimension(Int.MAX_VALUE, it.preferredSize.height)
        }
        titles.add(headline)
        titles.add(Box.createVerticalStrut(2))
        titles.add(subline)

        val controls = JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply {
            isOpaque = false
            // Minimising ORs the ICONIFIED bit into the current state, keeping any other state
            // bits as they are.
            add(WindowButton(false) { window.extendedState = window.extendedState or JFrame.ICONIFIED })
            // Close through a WINDOW_CLOSING event so the window's own close
            // handling runs.
            add(WindowButton(true) {
                window.dispatchEvent(
                    WindowEvent(window, WindowEvent.WINDOW_CLOSING)
                )
            })
        }
        val header = JPanel(BorderLayout(12, 0)).apply {
            isOpaque = false
            add(titles, BorderLayout.CENTER)

            // The controls sit at the top of the east cell, level with the headline.
            add(JPanel(BorderLayout()).apply {
                isOpaque = false
                add(controls, BorderLayout.NORTH)
            }, BorderLayout.EAST)
        }

        val versionHead = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(Caption("Minecraft version"), BorderLayout.WEST)
            add(versionHint, BorderLayout.EAST)
        }

        // the column
        val content = JPanel(GridBagLayout()).apply {
            isOpaque = false
            border = EmptyBorder(18, 32, 22, 18)
        }
        // One column: every cell is at gridx 0, fills the width and takes the extra width.
        val c = GridBagConstraints().apply { gridx = 0; weightx = 1.0; fill = GridBagConstraints.HORIZONTAL }
        var row = 0
        // Adds comp on the next row. top is the gap above it; right defaults to 14 so the fields
        // stop short of the right edge, while the header passes 0 so its window buttons sit flush.
        // Only the cell with grow set takes spare height.
        fun place(comp: JComponent, top: Int, right: Int = 14, grow: Boolean = false) {
            c.gridy = row++
            c.insets = Insets(top, 0, 0, right)
            c.weighty = if (grow) 1.0 else 0.0
            content.add(comp, c)
        }
        place(header, top = 0, right = 0)
        place(releasePanel, top = 20)
        place(Caption("Minecraft folder"), top = 22)
        place(folder, top = 8)
        place(versionHead, top = 18)
        place(versions, top = 8)
        // A glue cell taking all the remaining height, pushing the button and
        // status to the bottom.
        place(JPanel().apply { isOpaque = false }, top = 0, grow = true)
        place(installButton, top = 0)
        place(status, top = 8)

        window.root.add(brand, BorderLayout.WEST)
        window.root.add(content, BorderLayout.CENTER)

        // The brand rail drags the window.
        window.dragBy(brand)

        // Wire path changes. [pathDebounce] absorbs typing and pasting;
        // pressing Enter checks the path at once.
        folder.browse.addActionListener { browse() }
        // Enter stops the pending debounce first, so the same check is not run a second time 350
        // ms later.
        folder.field.addActionListener { pathDebounce.stop(); onPathChanged() }
        // Every kind of edit restarts the 350 ms timer, so only the last edit in a burst leads to
        // onPathChanged.
        folder.field.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = pathDebounce.restart()
            override fun removeUpdate(e: DocumentEvent) = pathDebounce.restart()
            override fun changedUpdate(e: DocumentEvent) = pathDebounce.restart()
        })
        // A version picked by hand is remembered and clears the "All set" state.
        versions.onSelect = { justInstalled = false; pickedByUser = selectedBuild(); refreshInstalled() }
        // The same button retries the fetch after a failure, which is why render labels it "Try
        // again" in that state; otherwise it installs.
        installButton.addActionListener { if (fetchError != null) fetchLatest() else install() }

        window.setSize(800, 520)
        window.setLocationRelativeTo(null)
        window.isVisible = true
        // Focus goes to the root pane rather than the folder field, so no field starts with a
        // caret in it.
        window.root.isFocusable = true
        window.root.requestFocusInWindow()

        // Detection runs here rather than through the listener because the initial path was set
        // before the listener existed. fetchLatest then renders the loading state and, once the
        // release arrives, preselects a build from detected.
        detected = detect()
        fetchLatest()
    }

    /** Null when the field does not point at anything which could be a folder. */
    private fun modsDirOrNull(): Path? =
        runCatching { Installer.resolveModsDir(folder.field.text.trim()) }.getOrNull()

    /**
     * An unresolvable or unusable folder yields an empty list, and a failed mod scan still lets
     * detectInstalled run with no mods rather than failing.
     */
    private fun detect(): List<FoundMinecraft> {
        val dir = modsDirOrNull() ?: return emptyList()
        return if (Installer.unusable(dir) == null) {
            val mods = runCatching { ModScanner.scan(dir) }.getOrDefault(emptyList())
            MinecraftVersion.detectInstalled(dir, mods)
        } else {
            emptyList()
        }
    }

    /** The build selected in the version picker, if there is one to select. */
    private fun selectedBuild(): ReleaseBuild? = latest?.availableBuilds?.getOrNull(versions.selectedIndex)

    /** The loader of the detected Minecraft that the build is for. */
    private fun loaderFor(build: ReleaseBuild): String? =
        detected.firstOrNull { latest?.buildFor(it.version) == build }?.loader

    /**
     * Opens the native folder picker, starting from the current folder when it
     * exists, and takes the chosen folder as the new path.
     */
    private fun browse() {
        // Starts in the resolved folder only if it already is a directory; a missing or invalid
        // path falls back to the user's home.
        val start = modsDirOrNull()?.toFile()?.takeIf { it.isDirectory }
            ?: File(System.getProperty("user.home"))
        val chooser = SystemFileChooser(start).apply {
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            dialogTitle = "Choose your Minecraft folder (or its mods folder)"
            // Hidden entries are shown, since on many systems a .minecraft folder is hidden by its
            // leading dot.
            isFileHidingEnabled = false
        }
        if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
            // Setting the text fires the document listener and arms pathDebounce; stopping it and
            // checking now avoids a second, delayed check of the same path.
            folder.field.text = chooser.selectedFile.absolutePath
            pathDebounce.stop()
            onPathChanged()
        }
    }

    /**
     * Re-reads the folder after the path changes, then updates the version
     * picker and the release card.
     */
    private fun onPathChanged() {
        // A new path means the "All set" state no longer describes the folder being shown.
        justInstalled = false
        detected = detect()
        // Order matters: preselectMinecraft reads the freshly detected list, and refreshInstalled
        // renders with the build it selected.
        preselectMinecraft()
        refreshInstalled()
    }

    /**
     * Selects the build for the Minecraft found in the folder, else the only
     * build on offer, else the build the user picked themselves.
     */
    private fun preselectMinecraft() {
        // Before the release arrives there are no builds to choose from; fetchLatest calls this
        // again once it has them.
        val release = latest ?: return
        // Example: a folder with Fabric for a covered version picks that build even if the user
        // picked another; with nothing detected and two builds offered, pickedByUser is used, and
        // if it is null the picker is cleared.
        val build = MinecraftVersion.detectedBuild(release, detected)
            ?: release.availableBuilds.singleOrNull()
            ?: pickedByUser

        // indexOf gives -1 when the build is not in this release's list, and -1 also clears the
        // picker, so selectedBuild then returns null.
        versions.selectedIndex = build?.let { release.availableBuilds.indexOf(it) } ?: -1
    }

    /**
     * Settle what the release card and the main button should say. The
     * installed version is read from what is actually on disk rather than from
     * anything remembered, so a mod added or removed by hand is reflected the
     * next time the folder is looked at.
     */
    private fun refreshInstalled() {
        // Repeats the usability test from detect, because this also runs without a path change,
        // such as after an install or a fetch.
        val dir = modsDirOrNull()
        val installed =
            if (dir != null && Installer.unusable(dir) == null) {
                // Only jars with Delicate's id count, so a folder with two Delicate jars yields
                // two entries and render shows "2 copies".
                runCatching { ModScanner.scan(dir) }
                    .getOrDefault(emptyList())
                    .filter { it.id == ModScanner.DELICATE_ID }
            } else {
                emptyList()
            }
        render(installed, dir)
    }

    /**
     * Renders the whole window from current state. The card and version hint are always updated;
     * the headline, button and status only when no install is running. In the main when, the first
     * matching case wins, so a fetch error outranks a bad folder and justInstalled outranks the
     * version comparison.
     */
    private fun render(installed: List<InstalledMod>, dir: Path?) {
        val release = latest
        val build = selectedBuild()
        // Null both when dir is null and when the folder is usable, so the cases below test dir ==
        // null before unusable.
        val unusable = dir?.let { Installer.unusable(it) }
        // The card's "latest" row: the server's newest release, or why it is not known.
        with(releasePanel.latest) {
            when {
                release != null -> {
                    value = release.version
                    valueColor = Theme.accentInk
                    // Joins whichever of the build time and a seven-character commit prefix exist;
                    // when neither does, the generic text is shown.
                    help = listOfNotNull(
                        release.builtAt?.let { "built ${shortDate(it)}" },
                        release.commit?.take(7)
                    ).joinToString("  ·  ").ifEmpty { "Newest build on the server" }
                }
                fetchError != null -> {
                    value = "offline"; valueColor = Theme.danger
                    help = fetchError ?: ""
                }
                else -> {
                    value = "…"; valueColor = Theme.dim
                    help = "Asking the release server"
                }
            }
        }
        // The card's "installed" row, with a badge comparing it to the selected build.
        with(releasePanel.installed) {
            // Zero copies explains why; one shows its version and file; more than one is flagged,
            // as installing leaves a single copy.
            when (installed.size) {
                0 -> {
                    value = "none"; valueColor = Theme.dim
                    help = when {
                        dir == null -> "Not a valid folder"
                        unusable == Unusable.NOT_MINECRAFT -> "Not a Minecraft folder"
                        unusable == Unusable.NO_GAME_FOLDER -> "No Minecraft folder here"
                        // A usable folder that already exists just lacks the jar; one that does
                        // not exist yet is one the installer will create.
                        Files.isDirectory(dir) -> "No Delicate jar in this mods folder"
                        else -> "No mods folder here yet, it will be created"
                    }
                }
                1 -> {
                    value = installed[0].version; valueColor = Theme.accentInk
                    help = listOfNotNull(
                        installed[0].minecraft?.let { "Minecraft $it" },
                        installed[0].path.fileName.toString()
                    ).joinToString("  ·  ")
                }
                else -> {
                    value = "${installed.size} copies"; valueColor = Theme.warn
                    help = installed.joinToString(", ") { it.version } + ", installing keeps just one"
                }
            }

            // No badge unless there is a release, a selected build and something installed. "OTHER
            // MC" covers one copy of the newest Delicate version that isUpToDate still rejects for
            // the selected build; anything else installed is offered as an update.
            badge = when {
                release == null || build == null || installed.isEmpty() -> null
                Installer.isUpToDate(installed, release, build) ->
                    ReleasePanel.Badge("UP TO DATE", Theme.accentInk, alpha(Theme.accent, 0.16f))
                installed.size == 1 && installed[0].version == release.version ->
                    ReleasePanel.Badge("OTHER MC", Theme.warn, alpha(Theme.warn, 0.14f))
                else -> ReleasePanel.Badge("UPDATE", Theme.text, Theme.accent)
            }
        }

        releasePanel.refresh()
        renderVersionHint(release, build)

        // During an install, install() has set the headline, progress button and status, so render
        // stops here to avoid overwriting them.
        if (busy) return

        val mc = build?.let { mcName(it) }
        // Cleared on every pass and set again only in the checking case below.
        installButton.loading = false

        when {
            fetchError != null -> {
                head("Can’t reach the server", "Check your connection, then try again.")
                button("Try again", RefreshGlyph(Glyphs), enabled = true)
            }
            release == null -> {
                head("Checking for updates", "Asking $host for the newest build")
                button("Checking for updates", glyph = null, enabled = false)
                installButton.loading = true
            }
            dir == null -> {
                head("Pick a folder", "That path is not valid on this system.")
                button("Install ${release.version}", DownloadGlyph(Glyphs), enabled = false)
            }
            unusable != null -> {
                head(
                    "Pick your Minecraft folder",
                    if (unusable == Unusable.NOT_MINECRAFT) "This isn’t a Minecraft folder or a mods folder."
                    else "There’s no Minecraft folder here yet."
                )
                button("Install ${release.version}", DownloadGlyph(Glyphs), enabled = false)
            }
            build == null -> {
                head("Pick your Minecraft version", "Choose the version you play with Fabric.")
                button("Install ${release.version}", DownloadGlyph(Glyphs), enabled = false)
            }
            // Checked before the up-to-date test so the success message stays until the path or
            // version changes, even though the same folder would also read as up to date.
            justInstalled -> {
                head("All set", "Launch $mc with Fabric to play.")
                button("Reinstall", RefreshGlyph(Glyphs), enabled = true)
            }
            Installer.isUpToDate(installed, release, build) -> {
                head("You’re up to date", "Delicate ${release.version} is installed for $mc.")
                button("Reinstall", RefreshGlyph(Glyphs), enabled = true)
            }
            installed.isEmpty() -> {
                head("Ready to install", "Delicate ${release.version} for $mc")
                button("Install ${release.version}", DownloadGlyph(Glyphs), enabled = true)
            }
            // One copy already at the newest version that isUpToDate rejected for this build, so
            // the button offers a switch rather than an update.
            installed.size == 1 && installed[0].version == release.version -> {
                head("Switch Minecraft version", "Swaps in the build for $mc.")
                button("Switch to $mc", DownloadGlyph(Glyphs), enabled = true)
            }
            else -> {
                // Shows the first copy's version as the starting point; with several copies the
                // others are not listed here.
                head("Update available", "${installed.first().version}  →  ${release.version} for $mc")
                button("Update to ${release.version}", DownloadGlyph(Glyphs), enabled = true)
            }
        }

        // After an install the status line keeps its "Installed into" message.
        if (!justInstalled) {
            when {
                dir == null -> status.set("Not a valid folder", StatusLine.Tone.ERROR)
                unusable != null -> status.set("Can’t install into", StatusLine.Tone.ERROR, dir)
                else -> status.set("Installs into", detail = dir)
            }
        }
    }

    /**
     * The hint beside the version caption: what the folder shows about
     * Minecraft and Fabric for the selected build, and its colour.
     */
    private fun renderVersionHint(release: LatestRelease?, build: ReleaseBuild?) {
        // forMc is the detected install that the selected build is for; otherMc is the first
        // detected install that any offered build covers.
        val forMc = build?.let { b -> detected.firstOrNull { release?.buildFor(it.version) == b } }
        val otherMc = detected.firstOrNull { release?.buildFor(it.version) != null }

        // First match wins. Example: a selected build whose version has a Fabric profile in the
        // folder gives the green dot; the same version found in an instance without Fabric gives
        // the Fabric warning instead.
        val (text, color) = when {
            // Blank on a fetch error, since the card and headline already report it.
            release == null -> (if (fetchError == null) "Loading builds…" else "") to Theme.dim
            forMc != null && forMc.fabric -> {
                val what = when (forMc.source) {
                    FoundMinecraft.Source.PROFILE -> "Fabric profile found in this folder"
                    FoundMinecraft.Source.INSTANCE -> "This instance runs Fabric ${forMc.version}"
                    FoundMinecraft.Source.MODS -> "The mods here are for ${forMc.version}"
                }
                "●  $what" to Theme.accentInk
            }
            forMc?.source == FoundMinecraft.Source.INSTANCE ->
                "This instance doesn’t have Fabric yet" to Theme.warn
            forMc != null -> "No Fabric profile for ${forMc.version} here yet" to Theme.warn
            // One build on offer means there is no choice to be told about.
            release.availableBuilds.size == 1 -> "" to Theme.dim
            otherMc != null -> {
                val label = buildString {
                    if (otherMc.fabric) append("Fabric ")
                    append("${otherMc.version} is set up here")
                }
                label to Theme.warn
            }
            detected.isEmpty() -> "No Minecraft version found here, pick yours" to Theme.dim
            else -> "Found ${detected.first().version} here, but no build for it" to Theme.warn
        }
        // An empty hint is shown as a space so the label keeps its line height and the layout does
        // not jump.
        versionHint.text = text.ifEmpty { " " }
        versionHint.foreground = color
    }

    private fun head(title: String, detail: String) {
        headline.text = title
        subline.text = detail
    }

    /**
     * glyph is a painting function for the button's icon, or null for none, as in the checking
     * state.
     */
    private fun button(text: String, glyph: ((Graphics2D, Double, Double, Color) -> Unit)?, enabled: Boolean) {
        installButton.text = text
        installButton.glyph = glyph
        installButton.isEnabled = enabled
    }

    /**
     * Resets to the loading state and renders it straight away, then asks the server off the Swing
     * thread. Both outcomes end in refreshInstalled, so the window always leaves the checking
     * state.
     */
    private fun fetchLatest() {
        fetchError = null
        latest = null
        refreshInstalled()

        object : SwingWorker<LatestRelease, Any>() {
            // Runs on a worker thread; only done touches Swing state.
            override fun doInBackground() = client.fetchLatest()

            // done runs on the Swing thread. get rethrows a background failure wrapped in an
            // exception whose cause is the real error, hence the unwrap below.
            override fun done() {
                try {
                    val result = get()
                    latest = result
                    // A release with exactly one build locks the picker, matching the empty
                    // version hint for that case.
                    versions.setOptions(result.availableBuilds.map { it.minecraft ?: "Any version" }, locked = result.availableBuilds.size == 1)
                    // The range of Minecraft versions the builds cover, shown on the brand rail.
                    val supported = result.availableBuilds.mapNotNull { it.minecraft }
                    // Example: builds for 1.21.4 and 1.21.1 in that order give "1.21.1–1.21.4";
                    // builds without a Minecraft version are left out, and none at all clears the
                    // range.
                    brand.minecraftRange =
                        when (supported.size) {
                            0 -> null
                            1 -> supported[0]
                            else -> supported.last() + "–" + supported.first()
                        }
                    // Selection waits for the builds; detected was filled by show() or by the
                    // latest path change.
                    preselectMinecraft()
                } catch (e: Exception) {
                    val cause = e.cause ?: e
                    // The message becomes the help text of the card's "latest" row, and its
                    // presence switches the button to retry.
                    fetchError = Failures.fetch(cause, host)
                }
                refreshInstalled()
            }
        }.execute()
    }

    /**
     * Does nothing unless a release, a selected build and a usable folder are all present, the
     * same conditions under which render enables the button.
     */
    private fun install() {
        val release = latest ?: return
        val build = selectedBuild() ?: return
        val dir = modsDirOrNull()?.takeIf { Installer.unusable(it) == null } ?: return

        // Set before the UI changes below so any render during the install leaves the headline and
        // button alone.
        busy = true
        justInstalled = false
        setInputsEnabled(false)
        head("Installing", "Delicate ${release.version} for ${mcName(build)}")
        installButton.progressText = "Connecting…"
        installButton.progress = 0.0
        status.set("Installing into", detail = dir)

        object : SwingWorker<InstallResult, LongArray>() {
            // The progress callback runs on the worker thread, so it only publishes; the Swing
            // updates happen in process.
            override fun doInBackground(): InstallResult = Installer(client, dir).install(release, build, force = true) { done, total ->
                publish(longArrayOf(done, total))
            }

            // Swing may batch several published pairs into one call; only the newest matters.
            // Example: done 512 of total 2048 gives progress 0.25 and "Downloading 25%"; once done
            // reaches total the text turns to verifying. A total of zero or less means the size is
            // unknown, so progress -1.0 is set and only the byte count is shown.
            override fun process(chunks: MutableList<LongArray>) {
                val (done, total) = chunks.last()
                if (total > 0) {
                    installButton.progress = done.toDouble() / total
                    installButton.progressText =
                        if (done >= total) "Verifying SHA-256…"
                        else "Downloading ${done * 100 / total}%   ·   ${humanBytes(done)} of ${humanBytes(total)}"
                } else {
                    installButton.progress = -1.0
                    installButton.progressText = "Downloading   ·   ${humanBytes(done)}"
                }
            }

            override fun done() {
                try {
                    get()
                    installButton.progress = 1.0
                    installButton.progressText = "✓  Installed"
                    justInstalled = true
                    status.set("Installed into", StatusLine.Tone.OK, dir)

                    // Settle on what is now on disk, not on what was just written.
                    val settle = Timer(900) {
                        busy = false
                        installButton.progress = null
                        setInputsEnabled(true)
                        refreshInstalled()

                        // Installed does not mean it will load: check the
                        // folder for the mods it needs.
                        val unmet = Requirements.check(ModScanner.scan(dir), build.minecraft, loaderFor(build))
                        if (unmet.isNotEmpty()) warnRequirements(unmet, build, dir)
                    }.apply { isRepeats = false }
                    settle.start()
                } catch (e: Exception) {
                    // The failure path undoes the busy state at once, with no pause, before
                    // opening the error sheet; its retry action calls install again with the
                    // current selection.
                    busy = false
                    installButton.progress = null
                    setInputsEnabled(true)
                    refreshInstalled()
                    status.set("Install failed", StatusLine.Tone.ERROR)
                    val cause = e.cause ?: e
                    window.sheet.open(
                        Sheet.Tone.ERROR, "Install failed",
                        "Couldn’t install Delicate",
                        Failures.install(cause),
                        cause.message ?: cause::class.simpleName,
                        listOf(
                            Sheet.Action("Close", false) {},
                            Sheet.Action("Try again", primary = true) { install() },
                        ),
                    )
                }
            }
        }.execute()
    }

    /**
     * Explains unmet requirements after a successful install. A requirement with builtFor set is
     * for another Minecraft version, one with installed set is too old, and one with neither is
     * absent; the title, text and actions are chosen from these.
     */
    private fun warnRequirements(
        missing: List<MissingRequirement>, build: ReleaseBuild, dir: Path,
    ) {
        val many = missing.size > 1
        val allMissing = missing.all { it.builtFor == null && it.installed == null }
        // Example: two requirements both absent give "Delicate needs 2 more mods"; two of mixed
        // kinds give "2 things to fix"; a single one is named by its own case.
        val title = when {
            many && allMissing -> "Delicate needs ${missing.size} more mods"
            many -> "${missing.size} things to fix"
            missing[0].builtFor != null -> "${missing[0].name} is for another version"
            missing[0].installed != null -> "${missing[0].name} is out of date"
            else -> "${missing[0].name} is missing"
        }
        // The first Delicate build matching a version that some mismatched mod was built for,
        // unless it is the build just installed; it drives both the extra sentence and the switch
        // action.
        val fitting = missing.firstNotNullOfOrNull { m -> m.builtFor?.let { latest?.buildFor(it) } }
            ?.takeIf { it != build }
        val problems = missing.joinToString(" ") { m ->
            when {
                m.builtFor != null && fitting != null ->
                    "The ${m.name} here is for Minecraft ${m.builtFor}, but this " +
                        "is Delicate’s ${build.minecraftLabel} build. If you play " +
                        "${m.builtFor}, install the ${fitting.minecraftLabel} build instead."
                m.builtFor != null ->
                    "The ${m.name} here is for Minecraft ${m.builtFor}, but " +
                        "Delicate needs the ${build.minecraftLabel} build."
                m.installed != null ->
                    "${m.name} ${m.installed} is older than the ${m.needed} Delicate needs."
                else -> "${m.name} isn’t in this mods folder."
            }
        }
        val browsable = canBrowse()
        // When a browser cannot be opened, the links are written into the text instead of offered
        // as buttons.
        val detail = "Delicate is installed, but won’t load until this is fixed. " + problems +
            if (browsable) ""
            else " Get ${if (missing.size == 1) "it" else "them"} from " + missing.joinToString(" and ") { it.url }
        // Offer the build that matches the other mods, if there is one.
        val action = fitting?.let {
            // Records the build as the user's pick and selects it before reinstalling, so a later
            // path change keeps it.
            Sheet.Action("Install for ${it.minecraftLabel}", primary = true) {
                pickedByUser = it
                versions.selectedIndex = latest?.availableBuilds?.indexOf(it) ?: -1
                install()
            }
        }
        // With a browser: Later, the switch action if any, then one link button per missing mod,
        // primary only when there is no switch action. Without one: the switch action if any and
        // OK, which is primary only when there is no switch action.
        val actions = buildList {
            if (browsable) {
                add(Sheet.Action("Later", primary = false) {})
                action?.let(::add)
                missing.forEach { m ->
                    add(Sheet.Action("Get ${m.shortName}", action == null, false) { browse(m.url) })
                }
            } else {
                action?.let(::add)
                add(Sheet.Action("OK", primary = action == null) {})
            }
        }
        window.sheet.open(Sheet.Tone.WARN, "Heads up", title, detail, dir.toString(), actions)
    }

    /**
     * Freezes the folder, picker and button while installing; the button's enabled state is later
     * rewritten by render.
     */
    private fun setInputsEnabled(enabled: Boolean) {
        installButton.isEnabled = enabled
        folder.setEnabled(enabled)
        versions.setEnabled(enabled)
    }

    /**
     * Example: a build for 1.21.1 gives "Minecraft 1.21.1"; a build with no version gives just
     * "Minecraft".
     */
    private fun mcName(build: ReleaseBuild): String = build.minecraft?.let { "Minecraft $it" } ?: "Minecraft"

    /**
     * Formats an ISO offset timestamp as day, short English month and year; any parse failure
     * shows the raw string instead.
     */
    private fun shortDate(iso: String): String {
        return runCatching {
            OffsetDateTime.parse(iso).format(DateTimeFormatter.ofPattern("d MMM yyyy", java.util.Locale.ENGLISH))
        }.getOrDefault(iso)
    }

    private fun canBrowse(): Boolean =
        Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)

    /**
     * Any failure to open the page is dropped, and the daemon thread does not keep the program
     * alive.
     */
    private fun browse(url: String) {
        // Off the Swing thread, since opening the browser can stall.
        Thread { runCatching { Desktop.getDesktop().browse(java.net.URI(url)) } }
            .apply { isDaemon = true; start() }
    }

    companion object {
        /**
         * On Windows the folder is under APPDATA, falling back to the home folder when that
         * variable is unset; macOS uses Application Support; anything else, like the fallback, is
         * .minecraft in the home folder.
         */
        fun defaultMinecraftDir(): Path {
            val os = System.getProperty("os.name").lowercase(java.util.Locale.ROOT)
            val home = System.getProperty("user.home")
            return when {
                os.contains("win") -> System.getenv("APPDATA")?.let { Path.of(it, ".minecraft") }
                os.contains("mac") -> Path.of(home, "Library", "Application Support", "minecraft")
                else -> null
            } ?: Path.of(home, ".minecraft")
        }

        /** Starts the GUI on the Swing thread. */
        fun launch(baseUrl: String, path: String? = null) {
            // Must be set before anything touches AWT.
            System.setProperty("awt.useSystemAAFontSettings", "on")
            System.setProperty("swing.aatext", "true")
            // Turn off the Direct3D pipeline unless it was set explicitly.
            if (System.getProperty("sun.java2d.d3d") == null)
                System.setProperty("sun.java2d.d3d", "false")

            // Theme setup and the window are created on the Swing thread, after the properties
            // above are in place.
            SwingUtilities.invokeLater {
                Theme.setup()
                Gui(baseUrl, path).show()
            }
        }
    }
}
