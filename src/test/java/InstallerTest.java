/*
 * Builds installers from a fixed tree of files by running Builder.main in this VM. Each test then
 * starts a fresh java process on the result and checks its exit code, merged output and the files
 * left behind. Every test gets its own temporary folder, so installs and uninstalls do not see
 * each other.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Makes installers with the builder and runs each in its own VM, as a user does. */
class InstallerTest {

    record Result(int exit, String output) {}

    @TempDir
    Path tmp;
    Path files;
    /**
     * Seeded with 1 so the bytes are the same on every run. At 5000 bytes, the install's 1024-byte
     * copy loop needs five reads: four full ones and one of 904.
     */
    byte[] binary = new byte[5000];

    @BeforeEach
    void files() throws IOException {
        files = Files.createDirectories(tmp.resolve("files/sub"));
        new Random(1).nextBytes(binary);
        Files.write(files.resolve("b.bin"), binary);
        files = files.getParent();
        Files.writeString(files.resolve("a.txt"), "hello");
        Files.writeString(tmp.resolve("info.txt"), "Read me before you install");
    }

    /** Makes the installer class for the bootstrap and returns the folder that holds it. */
    Path build(String bootstrap) throws Exception {
        Path out = tmp.resolve("out");
        Builder.main(new String[] {bootstrap, files.toString(), out.toString(), "Demo App", "Demo Co",
            "http://demo.example", "Copyright 2026 Demo Co", tmp.resolve("info.txt").toString()});
        return out;
    }

    static ProcessBuilder java(String... args) {
        ProcessBuilder process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        process.command().addAll(java.util.List.of(args));
        return process;
    }

    static Result run(ProcessBuilder process) throws Exception {
        Process p = process.redirectErrorStream(true).start();
        // All output is read before waitFor, so a child that fills the pipe cannot block.
        String output = new String(p.getInputStream().readAllBytes());
        return new Result(p.waitFor(), output);
    }

    @ParameterizedTest
    @ValueSource(strings = {"jtb100", "jtb112", "jtb122", "jtbgj10", "jtbgj112"})
    void installsOnTheConsoleAndUninstalls(String bootstrap) throws Exception {
        Path out = build(bootstrap);
        Path app = tmp.resolve("app");
        // An earlier install left a longer uninstaller, which this one replaces.
        Files.write(Files.createDirectories(app).resolve("uninstall.class"), new byte[200_000]);
        Result install = run(java("-cp", out.toString(), bootstrap, "-o", app.toString()));
        assertEquals(0, install.exit(), install.output());
        assertTrue(install.output().contains("Extracting installation code...done\nInstallation is complete."), install.output());
        assertEquals("hello", Files.readString(app.resolve("a.txt")));
        assertArrayEquals(binary, Files.readAllBytes(app.resolve("sub/b.bin")));
        // One relative path a line, with '/' between folders, in the sorted order the builder
        // archived them.
        assertEquals("a.txt\nsub/b.bin\n", Files.readString(app.resolve("install.idb")));

        // mine.txt is not in install.idb, so the uninstaller must leave it, and the app folder
        // stays non-empty.
        Files.writeString(app.resolve("mine.txt"), "not installed");
        // Runs in app because the uninstaller takes user.dir as the installation folder; with no
        // -cp, uninstall.class is looked up there too.
        Result uninstall = run(java("uninstall").directory(app.toFile()));
        assertEquals(0, uninstall.exit(), uninstall.output());
        assertTrue(uninstall.output().contains("Removed " + app.resolve("sub")), uninstall.output());
        assertArrayEquals(new String[] {"mine.txt"}, app.toFile().list());
    }

    @Test
    void usageErrorsPrintTheUsage() throws Exception {
        Path out = build("jtb122");
        // A missing path after -o and an unknown option must each exit 1 with the usage text.
        for (String[] args : new String[][] {{"-o"}, {"-x"}}) {
            Result result = run(java("-cp", out.toString(), "jtb122", args[0]));
            assertEquals(1, result.exit());
            assertTrue(result.output().contains("Options: -o <path to target installation>"), result.output());
        }
    }

    @Test
    void aBootstrapWithoutArchiveCannotExtract() throws Exception {
        Path bare = Files.createDirectories(tmp.resolve("bare"));
        // The plain compiled bootstrap, with no InstallerData attribute appended, read from the
        // build's output folder relative to the working directory.
        Files.copy(Paths.get("target/classes/jtb100.class"), bare.resolve("jtb100.class"));
        Result result = run(java("-cp", bare.toString(), "jtb100", "-o", tmp.resolve("app").toString()));
        assertEquals(1, result.exit());
        assertTrue(result.output().contains("Sorry, could not extract this archive"), result.output());
    }

    @Test
    void aFailedInstallSaysWhyAndFails() throws Exception {
        Path out = build("jtbgj112");
        // A regular file sits at the target path, so writing install.idb under it fails with an
        // IOException that ActionContainer reports.
        Path taken = Files.writeString(tmp.resolve("taken"), "a file, not a folder");
        Result result = run(java("-cp", out.toString(), "jtbgj112", "-o", taken.toString()));
        assertEquals(1, result.exit());
        assertTrue(result.output().contains("Failed to install into " + taken), result.output());
        assertFalse(result.output().contains("Installation is complete."), result.output());
    }

    @ParameterizedTest
    @ValueSource(strings = {"jtb100", "jtb112", "jtb122", "jtbgj10", "jtbgj112"})
    void installsFromTheWindow(String bootstrap) throws Exception {
        Path out = build(bootstrap);
        Path app = tmp.resolve("app");
        // Both the installer folder and the test classes are on the class path, so ClickInstall
        // can load and drive the installer in one VM.
        Result result = run(java("-cp", out + File.pathSeparator + "target/test-classes", "ClickInstall",
            bootstrap, app.toString()));
        assertEquals(0, result.exit(), result.output());
        for (String shown : new String[] {"Demo App", "Demo Co", "http://demo.example", "Copyright 2026 Demo Co",
                "Read me before you install", "Installation is complete."}) {
            // The prefix and the newline make each text match one whole printed line, not part of
            // a longer one.
            assertTrue(result.output().contains("shown: " + shown + "\n"), result.output());
        }
        assertArrayEquals(binary, Files.readAllBytes(app.resolve("sub/b.bin")));
        assertTrue(Files.exists(app.resolve("install.idb")) && Files.exists(app.resolve("uninstall.class")));
    }

    @Test
    void headlessRunPointsToConsoleMode() throws Exception {
        Path out = build("jtb112");
        // Headless AWT throws HeadlessException on opening the window, so InfoContainer.toString
        // returns null. No -o is given, so the window is what gets tried.
        Result result = run(java("-Djava.awt.headless=true", "-cp", out.toString(), "jtb112"));
        assertEquals(1, result.exit());
        assertTrue(result.output().contains("Sorry, could not display UI. Try installing in console mode"), result.output());
    }

    @Test
    void controlPanelEntryRunsRunDll32() throws Exception {
        // Placed in the files folder, so it is archived with the rest; after the install it must
        // be gone.
        Files.writeString(files.resolve("jinst__.inf"), "[Install]\n");
        Path out = build("jtbgj10");
        for (boolean stubbed : new boolean[] {true, false}) {
            Path app = tmp.resolve("app-" + stubbed);
            ProcessBuilder install = java("-cp", out.toString(), "jtbgj10", "-o", app.toString());
            if (stubbed) {
                // Puts the stubs folder first on PATH, so programs found there take the place of
                // the system's for this run only.
                install.environment().put("PATH", Paths.get("stubs").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
            }
            Result result = run(install);
            assertEquals(0, result.exit(), result.output());
            assertEquals(!stubbed, result.output().contains("Failed to add Control panel entry"), result.output());
            assertEquals(!stubbed, result.output().contains("Please run ``java uninstall'' to uninstall"), result.output());
            assertFalse(Files.exists(app.resolve("jinst__.inf")));
            Result uninstall = run(java("uninstall").directory(app.toFile()));
            assertEquals(0, uninstall.exit(), uninstall.output());
            assertArrayEquals(new String[0], app.toFile().list());
        }
    }
}
