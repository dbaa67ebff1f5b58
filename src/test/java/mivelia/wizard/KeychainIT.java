/*
 * Drives the program's window through a keychain's whole use. Setup builds an encrypted keychain
 * file with the command-line jar, holding one passphrase entry labelled "mail", and then starts
 * the window with its own home folder. Test 1 opens that file from the Tools actions, unlocks it,
 * adds a "bank" entry in the manager dialog, saves it, and checks the decrypted XML for both
 * entries. Test 2 needs the keychain that test 1 left loaded: it encrypts a file with the "mail"
 * entry picked in the key chooser, then decrypts the result on the command line with that entry's
 * secret.
 */
package mivelia.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.TestMethodOrder;

import mivelia.testutil.Gui;
import mivelia.testutil.Jar;
import mivelia.ui.keychain.KeychainManager;

/** A keychain file from the Tools menu: open, fill, save over the file, and use in the key chooser. */
@Timeout(120)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KeychainIT {
    /**
     * KC_PASS locks the keychain file itself, while ENTRY is the secret stored in its "mail"
     * entry, which test 2 expects to be the key of the file it encrypts.
     */
    static final String KC_PASS = "Keychain-Lock-58-Harbor", ENTRY = "Entry-Secret-26-Willow";
    static Path dir, wzk;

    @BeforeAll
    static void start() throws Exception {
        dir = MainWin.dir("keychain/data");
        // keychainFile writes kc.xml beside the target, encrypts it with the jar, and moves
        // kc.xml.wzd onto work.wzk.
        wzk = MainWin.keychainFile(dir.resolve("work.wzk"),
                "<keychain name=\"Work\"><passphrase label=\"mail\">" + ENTRY + "</passphrase></keychain>", KC_PASS);
        MainWin.start("keychain");
    }

    /** Answers the passphrase prompt with {@code pass}. */
    static void password(String pass) {
        JDialog d = MainWin.dialog("Enter password or PIN");
        MainWin.fill(d, JPasswordField.class, 0, pass);
        MainWin.press(d, "OK");
    }

    /**
     * The label goes into the only text field, and the passphrase goes into password fields 0 and
     * 1 because the dialog asks for it twice; press returns once the dialog has closed.
     */
    static void addPassphrase(JDialog kc, String label, String pass) {
        Gui.click("Add Passphrase...");
        JDialog d = MainWin.dialog("Add Passphrase");
        MainWin.fill(d, JTextField.class, 0, label);
        MainWin.fill(d, JPasswordField.class, 0, pass);
        MainWin.fill(d, JPasswordField.class, 1, pass);
        MainWin.press(d, "OK");
    }

    /** The keychain file's content, decrypted by the program's command line. */
    static String decrypted() throws Exception {
        // dir empties this folder on every call, so findFirst below can only see this run's single
        // decrypted file.
        Path out = MainWin.dir("keychain/plain");
        Jar r = Jar.run(dir, null, "-d", "-p", KC_PASS, "-t", out.toString(), wzk.toString());
        assertEquals(0, r.exit, r.toString());
        try (java.util.stream.Stream<Path> s = Files.list(out)) {
            return MainWin.read(s.findFirst().get());
        }
    }

    @Test @Order(1)
    void openAddAndSaveOverTheFile() throws Exception {
        Gui.action("keychainOpen");
        Gui.choose(wzk.toFile());
        password(KC_PASS);
        // The keychain loads asynchronously, so the test waits until the manager lists it by the
        // name attribute "Work" taken from the XML.
        Gui.waitFor(() -> KeychainManager.getKeychainManager().getKeychainNames().contains("Work"), 60);
        Gui.menu("Tools", "Manage Keychain", "Work");
        JDialog kc = MainWin.dialog("Keychain: Work");
        addPassphrase(kc, "bank", "Second-Entry-91-Falcon");
        // "(unsaved)" in the title shows the new entry is pending; the title dropping it after
        // Save signals that writing finished, so decrypting the file now sees the saved content.
        Gui.waitFor(() -> kc.getTitle().endsWith("(unsaved)"), 30);
        Gui.click("Save");
        Gui.waitFor(() -> kc.getTitle().equals("Keychain: Work"), 60);
        String xml = decrypted();
        assertTrue(xml.contains("label=\"mail\"") && xml.contains(ENTRY) && xml.contains("label=\"bank\""), xml);
    }

    @Test @Order(2)
    void encryptWithAnEntry() throws Exception {
        // add(1, ...) waits until the list holds exactly this one file.
        Path f = MainWin.write(dir.resolve("f.txt"), "phi\n");
        MainWin.add(1, f.toFile());
        Gui.action("encrypt");
        // The key chooser shows each keychain as a tab, so the test waits for a "Work" tab,
        // selects it, and then looks for the tree inside that tab.
        Gui.waitFor(() -> !Gui.all(JTabbedPane.class, t -> t.indexOfTab("Work") >= 0).isEmpty(), 30);
        JTabbedPane tabs = Gui.all(JTabbedPane.class, t -> t.indexOfTab("Work") >= 0).get(0);
        Gui.onEdt(() -> { tabs.setSelectedIndex(tabs.indexOfTab("Work")); return null; });
        JTree tree = Gui.all(JTree.class, t -> tabs.isAncestorOf(t)).get(0);
        // The rows are scanned on the event thread and each row whose node text contains "mail"
        // gets selected, so the last match wins.
        Gui.onEdt(() -> {
            for (int i = 0; i < tree.getRowCount(); ++i)
                if (String.valueOf(tree.getPathForRow(i).getLastPathComponent()).contains("mail"))
                    tree.setSelectionRow(i);
            return null;
        });
        Gui.click("Add");
        Gui.click("Next");
        MainWin.press(MainWin.dialog("Success"), "OK");

        // Decrypting with ENTRY proves the entry's secret was the key. The output goes to
        // keychain/dec, a sibling of dir (keychain/data), which is why the file is read through
        // resolveSibling below.
        Jar r = Jar.run(dir, null, "-d", "-p", ENTRY, "-t", MainWin.dir("keychain/dec").toString(), "f.txt.wzd");
        assertEquals(0, r.exit, r.toString());
        assertEquals("phi\n", MainWin.read(dir.resolveSibling("dec").resolve("f.txt")));
    }
}
