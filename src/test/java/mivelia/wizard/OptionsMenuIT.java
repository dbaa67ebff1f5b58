/*
 * Tests the Options menu on a window started with two files on its command line: a plain a.txt and
 * z.txt.wzd, which the jar encrypts in setup. Tests run in annotation order against one window.
 * Each changes settings and leaves them changed, and later tests start from that state. The last
 * test runs the exit task that saves preferences, then runs the jar again and checks that its
 * --sys-info output lists every choice made. Helpers render list rows through the list's own
 * renderer, read menu ticks on the event thread, switch dialog tabs by title and click buttons
 * found by their tooltip.
 */
package mivelia.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import mivelia.io.EWFile;
import mivelia.testutil.AtExit;
import mivelia.testutil.Gui;
import mivelia.testutil.Jar;

/**
 * The Options menu (jobs 26-28) on the window as the program starts it, with one plain and one
 * encrypted file listed. Each test leaves its choice set; the last one saves them as at exit
 * and reads them back in a fresh run of the jar.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OptionsMenuIT {
    @TempDir
    static Path dir;
    static JList<?> list;

    @BeforeAll
    static void start() throws Exception {
        Files.write(dir.resolve("a.txt"), "plain".getBytes());
        Files.write(dir.resolve("z.txt"), "secret".getBytes());
        // Produces z.txt.wzd beside z.txt; only the .wzd file and a.txt are passed to the window.
        Jar enc = Jar.run(dir, null, "-u", "-e", "-p", "pass-phrase-1", "z.txt");
        assertEquals(0, enc.exit, enc.toString());
        // The program's home is a folder inside the temporary folder, so the window starts from
        // its own fresh preferences.
        Gui.homeIn(dir.resolve("home"));
        Gui.start(dir.resolve("a.txt").toString(), dir.resolve("z.txt.wzd").toString());
        // The list is identified as the JList holding exactly the two files given at start-up,
        // once it has loaded them.
        Gui.waitFor(() -> !Gui.all(JList.class, l -> l.getModel().getSize() == 2).isEmpty(), 60);
        list = Gui.all(JList.class, l -> l.getModel().getSize() == 2).get(0);
    }

    /** The names in list order. */
    static List<String> names() {
        return Gui.onEdt(() -> {
            List<String> out = new ArrayList<>();
            for (int i = 0; i < list.getModel().getSize(); i++)
                out.add(((EWFile) list.getModel().getElementAt(i)).getFullPath().getFileName().toString());
            return out;
        });
    }

    /** Row {@code i} as the list draws it. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static JLabel row(int i) {
        // The renderer is called directly with the row neither selected nor focused, so the label
        // returned carries the text and tooltip the list would draw.
        return Gui.onEdt(() -> (JLabel) ((JList) list).getCellRenderer()
                .getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false));
    }

    /** The text of row {@code i} without its markup. */
    static String shown(int i) {
        // Strips every tag: for example "<html><b>a.txt</b>" gives "a.txt".
        return row(i).getText().replaceAll("<[^>]*>", "");
    }

    static boolean ticked(String... path) {
        return Gui.onEdt(() -> Gui.menuItem(path).isSelected());
    }

    @Test @Order(1)
    void showEncryptedFirstResortsTheList() {
        // The list starts as a.txt then z.txt.wzd; showing encrypted files first swaps the two.
        assertEquals(List.of("a.txt", "z.txt.wzd"), names());
        Gui.menu("Options", "Show encrypted first");
        Gui.waitFor(() -> names().equals(List.of("z.txt.wzd", "a.txt")), 30);
        assertTrue(ticked("Options", "Show encrypted first"));
    }

    @Test @Order(2)
    void fullPathTooltipFollowsItsToggle() {
        // Row 0 is z.txt.wzd after test 1, and its tooltip contains the temporary folder's full
        // path until the toggle is turned off.
        assertTrue(row(0).getToolTipText().contains(dir.toString()));
        Gui.menu("Options", "Show full path in tooltip");
        Gui.waitFor(() -> !ticked("Options", "Show full path in tooltip"), 30);
        // the list follows the setting through its change listener, off the event thread
        Gui.waitFor(() -> row(0).getToolTipText() == null, 30);
    }

    @Test @Order(3)
    void fileListStyleChangesNamesAndMenuTitle() {
        // The submenu's title ends with the chosen style, which is used as the signal that the
        // choice took effect before row 0 is rendered.
        Gui.menu("Options", "File list shows", "Name only");
        Gui.waitFor(() -> Gui.menuItem("Options", "File list shows").getText().endsWith("Name only"), 30);
        assertEquals("z.txt.wzd", shown(0));
        Gui.menu("Options", "File list shows", "Full path");
        Gui.waitFor(() -> Gui.menuItem("Options", "File list shows").getText().endsWith("Full path"), 30);
        assertEquals(dir.resolve("z.txt.wzd").toString(), shown(0));
    }

    @Test @Order(4)
    void behaviourTogglesAndAfterProcessingChoice() {
        // Each item is chosen once from its starting state and is expected ticked afterwards; test
        // 7 checks the saved values true, true and DELETE.
        Gui.menu("Options", "Use secure delete");
        Gui.menu("Options", "Ask for metadata to store");
        Gui.menu("Options", "After encrypt/decrypt", "Delete input files");
        Gui.waitFor(() -> Gui.menuItem("Options", "After encrypt/decrypt").getText().endsWith("Delete input files"), 30);
        assertTrue(ticked("Options", "Use secure delete"));
        assertTrue(ticked("Options", "Ask for metadata to store"));
        assertTrue(ticked("Options", "After encrypt/decrypt", "Delete input files"));
    }

    @Test @Order(5)
    void fixedOutputLocationCancelRestoresAndSaveShowsThePath() throws Exception {
        // Ask user is chosen first, so that cancelling the fixed-location dialog has a known
        // choice to fall back to.
        Gui.menu("Options", "Output location", "Ask user");
        Gui.waitFor(() -> Gui.menuItem("Options", "Output location").getText().endsWith("Ask user"), 30);

        Gui.menu("Options", "Output location", "Fixed location");
        Gui.click("Cancel");
        Gui.waitFor(() -> ticked("Options", "Output location", "Ask user"), 30);
        assertTrue(Gui.menuItem("Options", "Output location").getText().endsWith("Ask user"));

        Path out = Files.createDirectories(dir.resolve("out"));
        Gui.menu("Options", "Output location", "Fixed location");
        // The folder path is typed into the dialog's first text field; after Save and Close, the
        // Fixed location item's tooltip must contain it.
        Gui.type(JTextField.class, 0, out.toString());
        Gui.click("Save and Close");
        Gui.waitFor(() -> Gui.menuItem("Options", "Output location").getText().endsWith("Fixed location"), 30);
        assertTrue(Gui.menuItem("Options", "Output location", "Fixed location").getToolTipText().contains(out.toString()));
    }

    @Test @Order(6)
    void advancedOptionsSaveEveryTabAndCancelKeepsThem() {
        // Changes one setting on each tab, which test 7 reads back as aes 128,
        // restore_archive_attributes false, clipboard delay 10, the two hashes left after removing
        // row 0, and compat33_siter false.
        Gui.menu("Options", "Advanced...");
        Gui.click("128-bit keys");
        tab("Archive Attributes");
        Gui.click("Restore file attributes when expanding archives");
        tab("Clipboard Auto-Clear");
        JSpinner delay = Gui.all(JSpinner.class, s -> true).get(0);
        Gui.onEdt(() -> { delay.setValue(10); return null; });
        tab("File Hashes");
        // The table of enabled hashes is recognised by holding 3 rows, and its first row is
        // selected so Remove applies to it.
        JTable enabled = Gui.all(JTable.class, t -> t.getRowCount() == 3).get(0);
        Gui.onEdt(() -> { enabled.setRowSelectionInterval(0, 0); return null; });
        clickTip("Remove");
        hashingOptions();
        tab("Compatibility");
        Gui.click("Stretch passphrases in a way compatible with EW 3.3.1 and earlier");
        Gui.click("Save and Close");
        // The dialog counts as closed once no label containing "High-strength AES" remains.
        Gui.waitFor(() -> Gui.all(JLabel.class, l -> String.valueOf(l.getText()).contains("High-strength AES")).isEmpty(), 30);

        // The dialog is reopened, set to 256-bit keys and cancelled; the preference read in this
        // JVM must still be 128.
        Gui.menu("Options", "Advanced...");
        Gui.click("256-bit keys");
        Gui.click("Cancel");
        Gui.waitFor(() -> Gui.all(JTabbedPane.class, t -> true).isEmpty(), 30);
        assertEquals(128, (int) mivelia.wizard.prefs.ConfigManager.getPreferences().get_aes());
    }

    /** The gear of the hashes tab: upper case, and a separator confirmed with Enter. */
    private static void hashingOptions() {
        // The gear is found by isGear as the button sharing a parent with the label about display
        // styles.
        Gui.waitFor(() -> !Gui.all(JButton.class, OptionsMenuIT::isGear).isEmpty(), 30);
        JButton gear = Gui.all(JButton.class, OptionsMenuIT::isGear).get(0);
        javax.swing.SwingUtilities.invokeLater(gear::doClick);
        Gui.click("Uppercase");
        Gui.waitFor(() -> !Gui.all(JCheckBox.class, c -> c.getText().equals("Uppercase") && c.isSelected()).isEmpty(), 30);
        // The separator field is recognised by having 2 columns; postActionEvent acts like
        // pressing Enter to confirm ":".
        JTextField sep = Gui.all(JTextField.class, f -> f.getColumns() == 2).get(0);
        Gui.onEdt(() -> { sep.setText(":"); sep.postActionEvent(); return null; });
        // The preview label shows the separator in bold between non-breaking spaces, which proves
        // the ":" was applied.
        Gui.waitFor(() -> !Gui.all(JLabel.class, l -> String.valueOf(l.getText()).contains("<b>&nbsp;:&nbsp;")).isEmpty(), 30);
        Gui.click("Close");
        // The gear's dialog has closed once no "Uppercase" check box remains.
        Gui.waitFor(() -> Gui.all(JCheckBox.class, c -> c.getText().equals("Uppercase")).isEmpty(), 30);
    }

    /** The button beside the note on hash display styles. */
    private static boolean isGear(JButton b) {
        for (java.awt.Component c : b.getParent().getComponents())
            if (c instanceof JLabel && String.valueOf(((JLabel) c).getText()).contains("display styles"))
                return true;
        return false;
    }

    private static void tab(String title) {
        Gui.waitFor(() -> !Gui.all(JTabbedPane.class, t -> t.indexOfTab(title) >= 0).isEmpty(), 30);
        // The first tabbed pane that has a tab with this title is used, and the tab is selected on
        // the event thread.
        JTabbedPane tabs = Gui.all(JTabbedPane.class, t -> t.indexOfTab(title) >= 0).get(0);
        Gui.onEdt(() -> { tabs.setSelectedIndex(tabs.indexOfTab(title)); return null; });
    }

    private static void clickTip(String tip) {
        // Only an enabled button counts, so the click waits until Remove is enabled by the table
        // selection; invokeLater keeps this thread free if the click opens a modal dialog.
        Gui.waitFor(() -> !Gui.all(AbstractButton.class, b -> tip.equals(b.getToolTipText()) && b.isEnabled()).isEmpty(), 30);
        AbstractButton b = Gui.all(AbstractButton.class, x -> tip.equals(x.getToolTipText()) && x.isEnabled()).get(0);
        javax.swing.SwingUtilities.invokeLater(b::doClick);
    }

    @Test @Order(7)
    void everyChoiceIsSavedAtExitAndBackAtTheNextStart() throws Exception {
        // Runs the exit task named "save preferences" in this JVM, then starts a separate jar
        // process that prints the saved settings.
        AtExit.run("save preferences");
        Jar next = Jar.run(dir, null, "--sys-info");
        assertEquals(0, next.exit, next.toString());
        // Each expected "key = ^value" must appear followed by " \n", so a prefix cannot pass:
        // "aes = ^128" would not match a line "aes = ^1280 \n".
        for (String line : new String[] { "aes = ^128", "file_display_encfirst = ^true",
                "file_display_tooltip = ^false", "file_display_style = ^FULL_PATH", "delete_files_securely = ^true",
                "prompt_for_metadata = ^true", "post_proc_inputs = ^DELETE", "file_output = ^FIXED",
                "file_output_fixed = ^" + dir.resolve("out"), "restore_archive_attributes = ^false",
                "clipboard_clear_delay = ^10", "hash_defaults = ^SHA-1,SHA-256", "hash_upper = ^true",
                "hash_separator = ^:", "compat33_siter = ^false" })
            assertTrue(next.out.contains(line + " \n"), line + "\n" + next.out);
    }
}
