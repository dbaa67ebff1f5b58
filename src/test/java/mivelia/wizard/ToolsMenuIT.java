/*
 * Drives the Tools menu of a program started once in a temporary home. The tests run in declared
 * order, each on the state the previous one leaves behind. Chain1 is created, then saved to
 * Chain1.wzk and exported to Chain1.xml. It is reopened from the .wzk and renamed, and then
 * imported again from the .xml. The last two tests generate and run the wrapper script and
 * recreate the application data folder. managed() reads the Manage Keychain submenu as the list of
 * open keychains, and tree() reads the rows of the keychain dialog.
 */
package mivelia.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import mivelia.testutil.Gui;

/**
 * The Tools menu (jobs 29-32; the key pair wizard is KeyPairWizardIT's) on the window as the
 * program starts it: keychains made, saved, opened, imported and managed; the application data
 * folder; the Linux wrapper script.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ToolsMenuIT {
    @TempDir
    static Path dir;
    /**
     * PASS is the entry stored inside the keychain, and KCPASS protects the saved keychain file.
     */
    static final String PASS = "Correct-Horse-42", KCPASS = "kc-Pass-77";

    @BeforeAll
    static void start() {
        Gui.homeIn(dir.resolve("home"));
        Gui.start();
    }

    /** The texts of the Manage Keychain items, or null while it is disabled. */
    static List<String> managed() {
        return Gui.onEdt(() -> {
            JMenuItem m = Gui.menuItem("Tools", "Manage Keychain");
            // A disabled item means no keychain is open, which is reported as null rather than an
            // empty list.
            if (!m.isEnabled())
                return null;
            List<String> out = new ArrayList<>();
            for (Component c : ((javax.swing.JMenu) m).getMenuComponents())
                out.add(((JMenuItem) c).getText());
            return out;
        });
    }

    /** The rows of the showing keychain tree, as drawn. */
    static List<String> tree() {
        return Gui.onEdt(() -> {
            JTree t = Gui.all(JTree.class, x -> true).get(0);
            List<String> out = new ArrayList<>();
            for (int r = 0; r < t.getRowCount(); r++)
                out.add(t.convertValueToText(t.getPathForRow(r).getLastPathComponent(), false, true, true, r, false));
            return out;
        });
    }

    /** Answers the program's passphrase prompt with {@code pass}. */
    static void passphrase(String pass) {
        Gui.type(JPasswordField.class, 0, pass);
        Gui.click("OK");
        // The prompt counts as answered once no password field is left.
        Gui.waitFor(() -> Gui.all(JPasswordField.class, f -> true).isEmpty(), 30);
    }

    @Test @Order(1)
    void createKeychainAddPassphraseAndShowIt() {
        // null here means no keychain is open before the test starts.
        assertEquals(null, managed());
        Gui.menu("Tools", "Create Keychain");
        Gui.type(JTextField.class, 0, "Chain1");
        Gui.click("OK");
        // The title carries "(unsaved)" until the keychain is written to a file.
        Gui.waitFor(() -> Gui.dialog("Keychain: Chain1 (unsaved)") != null, 30);
        assertEquals(List.of("Chain1"), managed());

        Gui.click("Add Passphrase...");
        Gui.type(JTextField.class, 0, "work");
        Gui.type(JPasswordField.class, 0, PASS);
        // Field 1 repeats the passphrase as confirmation.
        Gui.type(JPasswordField.class, 1, PASS);
        Gui.click("OK");
        Gui.waitFor(() -> tree().contains("work"), 30);

        Gui.menu("Options", "Show keychain passphrases");
        // With passphrases shown, the row text is the label, two spaces and then the passphrase.
        Gui.waitFor(() -> tree().contains("work:  " + PASS), 30);
        // The option toggles, so choosing it again hides the passphrase.
        Gui.menu("Options", "Show keychain passphrases");
        Gui.waitFor(() -> tree().contains("work"), 30);
    }

    @Test @Order(2)
    void saveExportAndClose() throws Exception {
        Gui.click("Save");
        Gui.choose(dir.resolve("Chain1.wzk").toFile());
        passphrase(KCPASS);
        Gui.waitFor(() -> Gui.shows("same passphrase again"), 30);
        Gui.click("OK");
        // Saving asks for the file passphrase twice, with a notice between the two prompts.
        passphrase(KCPASS);
        Gui.waitFor(() -> Gui.dialog("Keychain: Chain1") != null, 60);
        assertTrue(Files.size(dir.resolve("Chain1.wzk")) > 0);
        // ISO-8859-1 turns each byte into one character, so the search runs over raw file bytes
        // and shows PASS is not stored as plain text.
        assertFalse(new String(Files.readAllBytes(dir.resolve("Chain1.wzk")), StandardCharsets.ISO_8859_1).contains(PASS));

        Gui.click("Export XML...");
        Gui.waitFor(() -> Gui.shows("unencrypted"), 30);
        Gui.click("OK");
        Gui.choose(dir.resolve("Chain1.xml").toFile());
        Gui.waitFor(() -> Files.exists(dir.resolve("Chain1.xml")), 30);
        // The exported XML, by contrast, holds the passphrase in the clear.
        assertTrue(Files.readString(dir.resolve("Chain1.xml")).contains(">" + PASS + "</passphrase>"));

        Gui.click("Close Keychain");
        // Closing the only keychain disables Manage Keychain again.
        Gui.waitFor(() -> managed() == null, 30);
    }

    @Test @Order(3)
    void openOnlyWithItsPassphraseThenManageAndRenameLive() {
        Gui.menu("Tools", "Open Keychain");
        Gui.choose(dir.resolve("Chain1.wzk").toFile());
        passphrase("wrong-pass");
        Gui.waitFor(() -> Gui.shows("Could not open the keychain file"), 60);
        Gui.click("OK");
        // A failed open must leave no keychain open.
        assertEquals(null, managed());

        Gui.menu("Tools", "Open Keychain");
        Gui.choose(dir.resolve("Chain1.wzk").toFile());
        passphrase(KCPASS);
        Gui.waitFor(() -> List.of("Chain1").equals(managed()), 60);
        Gui.menu("Tools", "Manage Keychain", "Chain1");
        Gui.waitFor(() -> Gui.dialog("Keychain: Chain1") != null, 30);
        assertTrue(tree().contains("work"));

        Gui.click("Rename...");
        Gui.type(JTextField.class, 0, "Renamed");
        Gui.click("OK");
        // The new name replaces the old one in the submenu without reopening the keychain.
        Gui.waitFor(() -> List.of("Renamed").equals(managed()), 30);
    }

    @Test @Order(4)
    void importAddsTheExportedKeychain() {
        Gui.menu("Tools", "Import Keychain");
        Gui.choose(dir.resolve("Chain1.xml").toFile());
        Gui.waitFor(() -> Gui.dialog("Keychain: Chain1 (unsaved)") != null, 30);
        // The import opens alongside the renamed keychain and is listed after it.
        assertEquals(List.of("Renamed", "Chain1"), managed());
    }

    @Test @Order(6)
    void wrapperScriptRunsTheProgram() throws Exception {
        Path ew = dir.resolve("ew");
        Gui.menu("Tools", "Platform Support", "Generate wrapper script");
        Gui.click("OK");
        Gui.choose(ew.toFile());
        Gui.waitFor(() -> Gui.shows("The script has been generated"), 30);
        Gui.click("OK");
        // The generated script is run as a separate process with --version, and its error output
        // is merged into the output that is read back.
        Process p = new ProcessBuilder(ew.toString(), "--version").redirectErrorStream(true).start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.exitValue(), out);
        // A zero exit code together with the version line shows the script started the program.
        assertTrue(out.contains("Version " + mivelia.Constants.VERSION), out);
    }

    @Test @Order(7)
    void applicationDataFolderIsOfferedWhenMissingAndMade() throws Exception {
        // getApplicationDataPath(false) gives the folder without making it.
        Path data = mivelia.util.desktop.DesktopProvider.getInstance().getApplicationDataPath(false);
        try (java.util.stream.Stream<Path> s = Files.walk(data)) {
            // Reverse order puts children before their parents, so each folder is empty by the
            // time it is deleted.
            s.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
        Gui.menu("Tools", "Platform Support", "Open Application Data Location");
        Gui.click("Yes, create and open folder");
        // The folder must exist after the offer is accepted.
        Gui.waitFor(() -> Files.isDirectory(data), 30);
        // Without a file manager (as under Xvfb) the program says so; close that notice.
        Gui.onEdt(() -> null);
        if (Gui.dialog("File Manager Failure") != null)
            Gui.click("OK");
    }
}
