package dev.delicate.installer;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * The launcher entry point.
 *
 * <p>
 * <b>Why it exists.</b> The installer runs on whatever {@code java} a computer has — including installs where the only
 * Java present is the one a Minecraft launcher ships, which is often far older than the runtime the installer needs.
 *
 * <p>
 * This class is therefore the <em>very first</em> code that runs. Only when the running Java is new enough does it
 * hand off to the installer itself; otherwise it searches the machine for a newer Java, re-launches the installer
 * under it, and passes the outcome on — or, as a last resort, tells the user what to install.
 */
public final class Boot {

    /** The oldest feature release the installer itself can run on. */
    static final int NEEDED = 21;

    /** Where to send a user who needs to install a Java. */
    static final String GET_JAVA = "https://adoptium.net/temurin/releases/?version=25";

    /**
     * Marks a re-launched process, so a failure to find a newer Java doesn't loop relaunching itself.
     */
    private static final String RELAUNCHED = "delicate.installer.relaunched";

    private Boot() {
    }

    public static void main(String[] args) throws Exception {
        final int running = feature(System.getProperty("java.specification.version"));
        if (running >= NEEDED) {
            start(args);
            return;
        }

        // Too old to run the installer. A GUI run has no terminal to explain things in, so prefer a
        // dialog then; a command-line run does.
        final boolean console = args.length > 0 || GraphicsEnvironment.isHeadless();

        final File jar = ownJar();
        final boolean relaunched = Boolean.getBoolean(RELAUNCHED);
        // Searching happens only from a jar, since relaunching needs its path, and never in a
        // relaunched child: a child still too old here, despite its release file, falls through to
        // the explanation instead of spawning another child.
        final File javaExe = jar != null && !relaunched ? findJava(candidateHomes(), console) : null;
        if (javaExe != null) {
            final List<String> command = new ArrayList<String>();
            command.add(javaExe.getPath());
            // The marker must come before -jar, because anything after the jar path reaches the
            // installer as a program argument, not as a system property.
            command.add("-D" + RELAUNCHED + "=true");
            command.add("-jar");
            command.add(jar.getPath());
            command.addAll(Arrays.asList(args));

            // Hand the user straight back to the installer, running on Java it can use. The exit
            // code is the installer's own, so a failed install still looks like a failure here.
            System.exit(new ProcessBuilder(command).inheritIO().start().waitFor());
        }

        // Reached only when there is no jar, the process was already relaunched, or no qualifying
        // Java was found. A successful relaunch has already exited.
        explain(running, console);

        System.exit(1);
    }

    /**
     * Runs the real installer, looked up by reflection. Only called on a Java new enough to run it.
     */
    private static void start(String[] args) throws Exception {
        try {
            // Reflection keeps this class free of any compile-time link to the installer's entry
            // class, so it can still load on an older Java.
            Class.forName("dev.delicate.installer.MainKt").getMethod("main", String[].class)
                    .invoke(null, new Object[] {args});
        } catch (InvocationTargetException e) {
            // A null cause falls through to rethrowing the wrapper itself.
            final Throwable cause = e.getCause();
            // Surface the installer's own failure, instead of burying it under a reflection wrapper.
            if (cause instanceof Exception)
                throw (Exception) cause;
            if (cause instanceof Error)
                throw (Error) cause;
            throw e;
        }
    }

    /** The feature release a {@code java.specification.version} value names, or 0 if it can't be read. */
    static int feature(final String version) {
        if (version == null)
            return 0;
        // Release files quote the value: JAVA_VERSION="17.0.2" becomes 17.0.2, then 17. Likewise
        // "1.8.0_142" gives 8, "21" gives 21, and "" or "ea" gives 0.
        String v = version.trim().replace("\"", "");
        if (v.startsWith("1."))
            v = v.substring(2); // "1.8.0_142" — the JDK 8 format
        int end = 0;
        while (end < v.length() && Character.isDigit(v.charAt(end)))
            end++;
        return end == 0 ? 0 : Integer.parseInt(v.substring(0, end));
    }

    /** This jar's own file, or {@code null} when not running from a jar (a classpath run). */
    private static File ownJar() {
        try {
            // A classpath run resolves to a classes directory, which is not a file. A missing code
            // source or a non-file URI throws and also gives null.
            final File file = new File(Boot.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return file.isFile() ? file : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The <b>executable</b> of a Java new enough to run the installer, found among {@code homes} — directories that
     * might be a JDK/JRE home. {@code null} when none qualifies.
     *
     * @param console false prefers {@code javaw.exe}, for a GUI with no terminal to write to; true prefers
     *                {@code java.exe}, for a terminal
     */
    static File findJava(final List<File> homes, final boolean console) {
        final boolean windows = isWindows();
        // The list order is the priority: the first home that qualifies wins, not the newest one.
        // Duplicate homes are harmless because the first match returns.
        for (File home : homes) {
            // A home without a readable release file, or without JAVA_VERSION, parses as 0 and is
            // skipped, so nothing is ever executed just to learn its version.
            if (feature(releaseVersion(home)) < NEEDED)
                continue;

            final File bin = new File(home, "bin");
            final File preferred = new File(bin, windows ? (console ? "java.exe" : "javaw.exe") : "java");
            // On other platforms both names are the same java file, so the second check only
            // matters on Windows.
            final File other = new File(bin, windows ? (console ? "javaw.exe" : "java.exe") : "java");

            if (preferred.isFile())
                return preferred;
            if (other.isFile())
                return other;
        }
        return null;
    }

    /**
     * The version a {@code release} file records, read without running anything; {@code null} when there is none.
     */
    static String releaseVersion(final File home) {
        final File release = new File(home, "release");
        if (!release.isFile())
            return null;

        final Properties props = new Properties();
        try (InputStream in = new FileInputStream(release)) {
            props.load(in);
        } catch (IOException e) {
            return null;
        }
        return props.getProperty("JAVA_VERSION");
    }

    /**
     * Candidate Java homes: {@code JAVA_HOME}, the runtimes of common game launchers, the usual install directories
     * and whatever {@code java} the PATH finds.
     */
    static List<File> candidateHomes() {
        final List<File> homes = new ArrayList<File>();
        final String userHome = System.getProperty("user.home", "");

        add(homes, path(System.getenv("JAVA_HOME")));

        if (isWindows()) {
            final String appData = System.getenv("APPDATA");
            final String local = System.getenv("LOCALAPPDATA");
            // The runtimes Mojang and the common launchers have stashed.
            mojangRuntimes(homes, path(appData, ".minecraft", "runtime"));
            mojangRuntimes(homes, path(local, "Packages", "Microsoft.4297127D64EC6_8wekyb3d8bbwe", "LocalCache", "Local",
                    "runtime"));
            mojangRuntimes(homes, path(userHome, "curseforge", "minecraft", "Install", "runtime"));
            children(homes, path(appData, "PrismLauncher", "java"));
            children(homes, path(appData, "ModrinthApp", "meta", "java_versions"));
            for (String programFiles : new String[] {System.getenv("ProgramFiles"), System.getenv("ProgramW6432")})
                for (String vendor : new String[] {"Eclipse Adoptium", "Java", "Microsoft", "Zulu", "Amazon Corretto",
                        "BellSoft", "Semeru"})
                    children(homes, path(programFiles, vendor));
        } else if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")) {
            mojangRuntimes(homes, path(userHome, "Library", "Application Support", "minecraft", "runtime"));
            children(homes, path(userHome, "Library", "Application Support", "PrismLauncher", "java"));
            children(homes, path(userHome, "Library", "Application Support", "ModrinthApp", "meta", "java_versions"));
            children(homes, path("/Library/Java/JavaVirtualMachines"));
        } else {
            mojangRuntimes(homes, path(userHome, ".minecraft", "runtime"));
            children(homes, path(userHome, ".local", "share", "PrismLauncher", "java"));
            children(homes,
                    path(userHome, ".var", "app", "org.prismlauncher.PrismLauncher", "data", "PrismLauncher", "java"));
            children(homes, path(userHome, ".local", "share", "ModrinthApp", "meta", "java_versions"));
            children(homes, path("/usr/lib/jvm"));
        }

        // Whatever `java` the PATH finds is also a home here — its own executable's parent.
        final String pathVar = System.getenv("PATH");
        if (pathVar != null)
            for (String dir : pathVar.split(File.pathSeparator)) {
                final File exe = new File(dir, isWindows() ? "java.exe" : "java");
                if (exe.isFile())
                    try {
                        // Resolving links first matters: a PATH entry like /usr/bin/java is often
                        // a link, and only its real location has bin/.. as a Java home.
                        final File bin = exe.getCanonicalFile().getParentFile();
                        if (bin != null)
                            add(homes, bin.getParentFile());
                    } catch (IOException e) {
                        // not resolvable — not worth following
                    }
            }

        return homes;
    }

    /** {@code <runtime>/<component>/<platform>/<home>} — Mojang's way of nesting a runtime directory. */
    private static void mojangRuntimes(final List<File> homes, final File root) {
        for (File component : list(root))
            for (File platform : list(component))
                for (File home : list(platform))
                    add(homes, home);
    }

    private static void children(final List<File> homes, final File dir) {
        for (File child : list(dir))
            add(homes, child);
    }

    private static void add(final List<File> homes, final File home) {
        if (home != null && home.isDirectory()) {
            // macOS JDK layouts put the real home one level in, under the bundle's Contents.
            for (File inner : new File[] {new File(home, "jre.bundle/Contents/Home"),
                    new File(home, "Contents/Home")}) {
                // The bundle layout is checked first, and the return keeps the outer directory
                // from also being added.
                if (inner.isDirectory()) {
                    homes.add(inner);
                    return;
                }
            }
            homes.add(home);
        }
    }

    private static File[] list(final File dir) {
        final File[] files = dir == null ? null : dir.listFiles(new java.io.FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory();
            }
        });
        // Null means the directory is missing, is not a directory, or could not be read. All of
        // these count as empty.
        if (files == null)
            return new File[0];
        // listFiles has no defined order, so sorting by name keeps the choice repeatable. Names
        // sort as text, so jdk-21 comes before jdk-25.
        Arrays.sort(files);
        return files;
    }

    private static File path(final String first, final String... more) {
        // An unset environment variable, or a missing user.home, yields null. The whole candidate
        // is then dropped rather than resolved against the working directory.
        if (first == null || first.isEmpty())
            return null;
        File file = new File(first);
        for (String part : more)
            file = new File(file, part);
        return file;
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    private static void explain(final int running, final boolean console) {
        // A 0 means the running version could not be parsed.
        final String version = running > 0 ? "Java " + running : "an old Java";

        if (console) {
            System.err.println("error: the Delicate installer needs Java " + NEEDED + " or newer, but this is " + version
                    + " (" + System.getProperty("java.home") + ") and no newer Java was found.");
            System.err.println("Install Java 25 from " + GET_JAVA + ", or run the installer with a newer java: "
                    + "<java> -jar <installer.jar>");
            return;
        }

        final String message = "The Delicate installer needs Java " + NEEDED + " or newer, but it was opened with "
                + version + ",\nand no newer Java was found on this computer.\n\nInstall Java 25, then open the installer again.";

        // Try the system look and feel first, then the cross-platform one.
        for (boolean system : new boolean[] {true, false})
            try {
                UIManager.setLookAndFeel(
                        system ? UIManager.getSystemLookAndFeelClassName() : UIManager.getCrossPlatformLookAndFeelClassName());
                showDialog(message);
                return;
            } catch (Exception | LinkageError e) {
                // a platform without that look and feel — fall through to the next
            }
    }

    private static void showDialog(final String message) {
        final String[] options = new String[] {"Get Java", "Close"};
        final int choice = JOptionPane.showOptionDialog(null, message, "Delicate Installer", JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE, null, options, options[0]);
        // Closing the window returns -1, which is treated like Close.
        if (choice != 0)
            return;
        try {
            Desktop.getDesktop().browse(new URI(GET_JAVA));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Get Java 25 from " + GET_JAVA, "Delicate Installer",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
