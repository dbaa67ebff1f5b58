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

/** Keychains from the Tools menu: create, fill, save as .wzk, reopen, and use in the key chooser. */
@Timeout(120)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KeychainIT {
    static final String KC_PASS = "Keychain-Lock-58-Harbor", ENTRY = "Entry-Secret-26-Willow";
    static Path dir, wzk;

    @BeforeAll
    static void start() {
        dir = MainWin.dir("keychain/data");
        wzk = dir.resolve("work.wzk");
        MainWin.start("keychain");
    }

    /** Answers the passphrase prompt with {@code pass}. */
    static void password(String pass) {
        JDialog d = MainWin.dialog("Enter password or PIN");
        MainWin.fill(d, JPasswordField.class, 0, pass);
        MainWin.press(d, "OK");
    }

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
        Path out = MainWin.dir("keychain/plain");
        Jar r = Jar.run(dir, null, "-d", "-p", KC_PASS, "-t", out.toString(), wzk.toString());
        assertEquals(0, r.exit, r.toString());
        try (java.util.stream.Stream<Path> s = Files.list(out)) {
            return MainWin.read(s.findFirst().get());
        }
    }

    @Test @Order(1)
    void createFillAndSaveAsWzk() throws Exception {
        Gui.action("keychainCreate");
        JDialog name = MainWin.dialog("Keychain Name");
        MainWin.fill(name, JTextField.class, 0, "Work");
        MainWin.press(name, "OK");
        JDialog kc = MainWin.dialog("Keychain: Work (unsaved)");
        addPassphrase(kc, "mail", ENTRY);

        Gui.click("Save");
        MainWin.choose(wzk.toFile());
        password(KC_PASS);
        MainWin.answer("Confirm Passphrase", "OK");
        password(KC_PASS);
        Gui.waitFor(() -> kc.getTitle().equals("Keychain: Work"), 60);
        String xml = decrypted();
        assertTrue(xml.contains("label=\"mail\"") && xml.contains(ENTRY), xml);

        // A second save writes over the file saved before.
        addPassphrase(kc, "bank", "Second-Entry-91-Falcon");
        Gui.click("Save");
        Gui.waitFor(() -> kc.getTitle().equals("Keychain: Work"), 60);
        assertTrue(decrypted().contains("label=\"bank\""));

        Gui.click("Close Keychain");
        Gui.waitFor(() -> KeychainManager.getKeychainManager().getNumOpenKeychains() == 0, 30);
    }

    @Test @Order(2)
    void reopenAndEncryptWithAnEntry() throws Exception {
        Gui.action("keychainOpen");
        MainWin.choose(wzk.toFile());
        password(KC_PASS);
        Gui.waitFor(() -> KeychainManager.getKeychainManager().getKeychainNames().contains("Work"), 60);

        Path f = MainWin.write(dir.resolve("f.txt"), "phi\n");
        MainWin.add(1, f.toFile());
        Gui.action("encrypt");
        Gui.waitFor(() -> !Gui.all(JTabbedPane.class, t -> t.indexOfTab("Work") >= 0).isEmpty(), 30);
        JTabbedPane tabs = Gui.all(JTabbedPane.class, t -> t.indexOfTab("Work") >= 0).get(0);
        Gui.onEdt(() -> { tabs.setSelectedIndex(tabs.indexOfTab("Work")); return null; });
        JTree tree = Gui.all(JTree.class, t -> tabs.isAncestorOf(t)).get(0);
        Gui.onEdt(() -> {
            for (int i = 0; i < tree.getRowCount(); ++i)
                if (String.valueOf(tree.getPathForRow(i).getLastPathComponent()).contains("mail"))
                    tree.setSelectionRow(i);
            return null;
        });
        Gui.click("Add");
        Gui.click("Next");
        MainWin.press(MainWin.dialog("Success"), "OK");

        Jar r = Jar.run(dir, null, "-d", "-p", ENTRY, "-t", MainWin.dir("keychain/dec").toString(), "f.txt.wzd");
        assertEquals(0, r.exit, r.toString());
        assertEquals("phi\n", MainWin.read(dir.resolveSibling("dec").resolve("f.txt")));
    }
}
