/*
 * Drives the Help menu of the program's window in a fixed order, since the tests share one window
 * and the guide PDF placed beside the jar. It covers help page navigation, the user guide item,
 * the log and system info windows, and the About box. Last comes the restart with full logging,
 * run through a child JVM whose own main starts a window and clicks Restart. Helpers find the help
 * dialog's editor pane and tool bar buttons and query them on the event thread.
 */
package mivelia.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import mivelia.Constants;
import mivelia.testutil.Gui;
import mivelia.testutil.Jar;
import mivelia.ui.HelpDialog;

/**
 * The Help menu (jobs 34-38) on the window as the program starts it, with a user guide PDF
 * beside the jar. Restart ends the JVM, so it runs in a child JVM that drives its own window.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HelpMenuIT {
    @TempDir
    static Path dir;
    /**
     * The guide name is the program name, " User Guide v" and the version's digits with every
     * non-digit removed; a version 3.1.2 would give v312.
     */
    static final Path GUIDE = Jar.JAR.resolveSibling(
            Constants.EW + " User Guide v" + Constants.VERSION.replaceAll("\\D", "") + ".pdf");

    @BeforeAll
    static void start() throws Exception {
        // Only a PDF header is written; the file's presence is what test 2 relies on to find the
        // guide item enabled.
        Files.write(GUIDE, "%PDF-1.4\n".getBytes());
        // The home folder is set before Gui.start, so the program starts with it.
        Gui.homeIn(dir.resolve("home"));
        Gui.start();
    }

    @AfterAll
    static void dropGuide() throws Exception {
        // Removed at the end because it lies beside the jar, outside the temporary folder.
        Files.deleteIfExists(GUIDE);
    }

    static JEditorPane helpPane() {
        // Only the editor pane inside the HelpDialog, not any other pane in the window.
        return Gui.all(JEditorPane.class, p -> SwingUtilities.getAncestorOfClass(HelpDialog.class, p) != null).get(0);
    }

    static String page() {
        // Only the file name of the current page's URL is kept.
        return Gui.onEdt(() -> helpPane().getPage().getFile().replaceAll(".*/", ""));
    }

    /** Follows a link of the shown page as a click on it does. */
    static void follow(String href) {
        // Posted to the event thread without waiting, so a modal dialog the link opens does not
        // block the test.
        SwingUtilities.invokeLater(() -> {
            JEditorPane p = helpPane();
            try {
                // The href is resolved against the current page, as a click on a relative link
                // would be.
                p.fireHyperlinkUpdate(new HyperlinkEvent(p, HyperlinkEvent.EventType.ACTIVATED, new URL(p.getPage(), href)));
            } catch (java.net.MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    /** The help tool bar button with tooltip {@code tip}. */
    static AbstractButton nav(String tip) {
        return Gui.all(AbstractButton.class, b -> tip.equals(b.getToolTipText())).get(0);
    }

    static boolean navEnabled(String tip) {
        return Gui.onEdt(() -> nav(tip).isEnabled());
    }

    @Test @Order(1)
    void helpPagesGoHomeBackAndForwardAndEscapeResetsThem() {
        Gui.menu("Help", "Help");
        Gui.waitFor(() -> Gui.dialog(Constants.EW + " Help") != null, 30);
        assertEquals("index.html", page());
        // Already on the index, so the home button is off.
        assertFalse(navEnabled("Go to Help index"));
        follow("advice.html");
        Gui.waitFor(() -> page().equals("advice.html"), 30);
        assertTrue(navEnabled("Go to Help index") && navEnabled("Go back one page"));
        assertFalse(navEnabled("Go forward one page"));

        Gui.onEdt(() -> { nav("Go back one page").doClick(); return null; });
        // The checks expect the page to have changed by the time the click on the event thread
        // returns.
        assertEquals("index.html", page());
        Gui.onEdt(() -> { nav("Go forward one page").doClick(); return null; });
        assertEquals("advice.html", page());
        Gui.onEdt(() -> { nav("Go to Help index").doClick(); return null; });
        assertEquals("index.html", page());

        // An external link asks before launching a browser, and cancelling leaves the page
        // unchanged.
        follow("https://example.org/");
        Gui.waitFor(() -> Gui.dialog("Launch web browser?") != null, 30);
        Gui.click("Cancel");
        Gui.waitFor(() -> Gui.dialog("Launch web browser?") == null, 30);
        assertEquals("index.html", page());

        follow("advice.html");
        Gui.waitFor(() -> page().equals("advice.html"), 30);
        Gui.onEdt(() -> {
            JDialog help = (JDialog) SwingUtilities.getWindowAncestor(helpPane());
            JComponent keys = help.getLayeredPane();
            // Escape is looked up in the layered pane's window-wide key bindings and its action
            // run directly, as pressing the key would.
            Object name = keys.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
            keys.getActionMap().get(name).actionPerformed(new ActionEvent(keys, ActionEvent.ACTION_PERFORMED, null));
            return null;
        });
        Gui.waitFor(() -> Gui.dialog(Constants.EW + " Help") == null, 30);
        Gui.menu("Help", "Help");
        Gui.waitFor(() -> Gui.dialog(Constants.EW + " Help") != null, 30);
        // Reopened after Escape, the help starts at the index with no back history.
        assertEquals("index.html", page());
        assertFalse(navEnabled("Go back one page"));
        // Hidden so later dialog lookups do not find it.
        Gui.onEdt(() -> { SwingUtilities.getWindowAncestor(helpPane()).setVisible(false); return null; });
    }

    @Test @Order(2)
    void userGuideIsOfferedWhenPresentAndTurnsOffWhenItCannotOpen() {
        assertTrue(Gui.onEdt(() -> Gui.menuItem("Help", "Open User's Guide").isEnabled()));
        Gui.menu("Help", "Open User's Guide");
        // No PDF reader under Xvfb: the program says so and turns the item off.
        Gui.waitFor(() -> Gui.shows("could not be launched"), 60);
        Gui.click("OK");
        // After the failed launch the item stays disabled.
        assertFalse(Gui.onEdt(() -> Gui.menuItem("Help", "Open User's Guide").isEnabled()));
    }

    @Test @Order(3)
    void logShowsThisSessionAndSavesIt() throws Exception {
        Gui.menu("Help", "Log");
        // The startup line shows that this session's log is shown.
        Gui.waitFor(() -> !Gui.all(JTextArea.class, a -> a.getText().contains("INIT; startup")).isEmpty(), 30);
        Gui.click("Save...");
        Path saved = dir.resolve("session.log");
        // Gui.choose answers the file chooser with this path.
        Gui.choose(saved.toFile());
        Gui.waitFor(() -> Files.exists(saved), 30);
        Gui.click("Close");
        assertTrue(Files.readString(saved).contains("INIT; startup"));
    }

    @Test @Order(4)
    void systemInfoShowsTheStateAndSavesItToAFile() throws Exception {
        Gui.menu("Help", "System Info");
        Gui.waitFor(() -> !Gui.all(JEditorPane.class, p -> p.getText().contains("Program State")).isEmpty(), 30);
        Gui.click("Save to File");
        Path saved = dir.resolve("info.txt");
        Gui.choose(saved.toFile());
        Gui.waitFor(() -> Gui.shows("Successfully saved"), 30);
        String info = Files.readString(saved);
        Gui.click("OK");
        Gui.click("Close");
        // The saved file must end with the closing marker and hold both the program state section
        // and the data path.
        assertTrue(info.endsWith("== End of system information ==\n"), info);
        assertTrue(info.contains("== Program State ==\naes = "), info);
        assertTrue(info.contains("Data Path: " + mivelia.util.desktop.DesktopProvider.getInstance().getApplicationDataPath(false)), info);
    }

    @Test @Order(5)
    void aboutShowsItsPageWithoutEscrowKeysInThisBuild() throws Exception {
        Gui.menu("Help", "About");
        String about = MainWin.text(MainWin.dialog("About " + Constants.EW));
        // The About text must not mention escrow, since this build has no escrow keys.
        assertFalse(about.contains("escrow"), about);
        Gui.click("OK");
        Gui.waitFor(() -> Gui.dialog("About " + Constants.EW) == null, 30);
    }

    /** In a child JVM: asks for a restart that logs to the file {@code args[0]}. */
    public static void main(String[] args) {
        // Any failure prints its trace and exits with 3, so the parent's exit-code check shows it;
        // in a normal run the restart itself ends this JVM.
        try {
            Gui.start();
            Gui.menu("Help", "Restart with full logging");
            // Ticking the option enables the file name field, which is awaited until it holds a
            // name ending in .txt.
            Gui.click("Once restarted, automatically begin logging to this file:");
            Gui.waitFor(() -> !Gui.all(JTextField.class, f -> f.isEnabled() && f.getText().endsWith(".txt")).isEmpty(), 30);
            Gui.type(JTextField.class, 0, args[0]);
            // Also ticks the I/O logging option, which appears as wzdio:on among the flags the
            // parent checks.
            Gui.click("...about I/O on your own files.");
            Gui.click("Restart");
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(3);
        }
    }

    @Test @Order(6)
    void restartRelaunchesTheProgramWithFullLoggingToTheChosenFile() throws Exception {
        Path log = dir.resolve("full.log");
        // The child gets its own home folder, so its settings and log stay apart from this JVM's
        // window.
        List<String> cmd = Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + dir.resolve("child"), "-cp", System.getProperty("java.class.path"), HelpMenuIT.class.getName(),
                log.toString());
        // Output goes to child.out, which is shown if the exit code is not 0.
        Process child = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("child.out").toFile()).start();
        try {
            // The first program must exit on restart; the relaunched one keeps running and writes
            // the log.
            assertTrue(child.waitFor(120, TimeUnit.SECONDS), "the first program did not exit");
            assertEquals(0, child.exitValue(), Files.readString(dir.resolve("child.out")));
            // The logging flags the restart must pass on, ending in the chosen log file.
            String flags = "-Lr,wzdio:on,f:" + log;
            Gui.waitFor(() -> logged(log).contains("INIT; JRE"), 120);
            // The relaunch runs the jar with these flags, and the same flags are also logged as
            // additional arguments.
            assertTrue(logged(log).contains("INIT; command " + Jar.JAR + " " + flags), logged(log));
            assertTrue(logged(log).contains("INIT; additional arguments (potentially from previous session) " + flags));
            assertTrue(logged(log).contains(" TRACE "));
        } finally {
            // The relaunched program is not a child of this process, so it is found by the log
            // file in its command line and stopped, waiting for each process to exit.
            child.destroyForcibly();
            ProcessHandle.allProcesses()
                    .filter(p -> p.info().commandLine().orElse("").contains("f:" + log))
                    .forEach(p -> { p.destroy(); p.onExit().join(); });
        }
    }

    static String logged(Path log) {
        try {
            // Empty until the relaunched program creates the log, and on a read error, so waitFor
            // simply polls again.
            return Files.exists(log) ? Files.readString(log) : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
