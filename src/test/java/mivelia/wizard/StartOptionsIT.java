/*
 * Starts the program once with a keychain file, the compress flag, password-generator settings and
 * one file. Three ordered tests then check the effect of each option. The keychain prompt appears
 * at start-up, so the keychain test has to come first, and the later tests use the window it
 * leaves open.
 */
package mivelia.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.TestMethodOrder;

import mivelia.testutil.Gui;
import mivelia.ui.keychain.KeychainManager;

/** Start-up options that shape the window: --keychain, --compress and --genpass-param. */
@Timeout(120)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartOptionsIT {
    /**
     * Encrypts the keychain file and is typed into the password prompt in the first test.
     */
    static final String KC_PASS = "Start-Chain-64-Copper";
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        dir = MainWin.dir("startopts/data");
        // The keychain is named "Start", which the first test waits for in the manager and in the
        // menu bar.
        Path wzk = MainWin.keychainFile(dir.resolve("start.wzk"),
                "<keychain name=\"Start\"><passphrase label=\"web\">Web-Entry-12-Maple</passphrase></keychain>", KC_PASS);
        MainWin.write(dir.resolve("f.txt"), "file\n");
        // The third test expects these settings to yield 24 characters with at least 3 upper case,
        // 4 lower case, 5 digits and 2 other characters.
        MainWin.start("startopts", "--keychain=" + wzk, "--compress", "--genpass-param={24,3,4,2,5}", dir.resolve("f.txt").toString());
    }

    @Test @Order(1)
    void keychainOptionOpensTheKeychain() {
        // The program first asks whether to open the keychain, and only then asks for its
        // password.
        MainWin.answer("Open Keychain", "OK");
        JDialog d = MainWin.dialog("Enter password or PIN");
        MainWin.fill(d, JPasswordField.class, 0, KC_PASS);
        MainWin.press(d, "OK");
        Gui.waitFor(() -> KeychainManager.getKeychainManager().getKeychainNames().contains("Start"), 60);
        // Once the keychain is open, a menu item named after it appears in the main frame's menu
        // bar.
        Gui.waitFor(() -> MainWindowIT.menuItem(Gui.mainFrame().getJMenuBar(), "Start") != null, 30);
    }

    @Test @Order(2)
    void compressOptionTicksArchiveCompress() {
        Gui.action("archive");
        Gui.waitFor(() -> !Gui.all(JCheckBox.class, b -> "Compress".equals(b.getText())).isEmpty(), 30);
        // No Compress click was made, so a ticked box can only come from the start-up option.
        assertTrue(Gui.all(JCheckBox.class, b -> "Compress".equals(b.getText())).get(0).isSelected());
        Gui.click("Cancel");
    }

    static String shown() {
        // The generated passphrase is the first text field that is both read-only and bold. This
        // throws if none is showing.
        return Gui.all(JTextField.class, f -> !f.isEditable() && f.getFont().isBold()).get(0).getText();
    }

    static long count(String s, java.util.function.IntPredicate p) {
        // Counts the characters that satisfy p; for example "Ab1!" gives 1 with
        // Character::isUpperCase.
        return s.chars().filter(p).count();
    }

    @Test @Order(3)
    void generatedPasswordMeetsTheSettings() {
        Gui.action("genPass");
        JDialog d = MainWin.dialog("Generate Passphrase");
        String p = shown();
        assertEquals(24, p.length(), p);
        assertTrue(count(p, Character::isUpperCase) >= 3, p);
        assertTrue(count(p, Character::isLowerCase) >= 4, p);
        assertTrue(count(p, Character::isDigit) >= 5, p);
        // Anything that is not a letter or a digit counts here, including spaces.
        assertTrue(count(p, c -> !Character.isLetterOrDigit(c)) >= 2, p);

        Gui.click("Regenerate");
        // p holds the first passphrase, so the wait ends when the field shows a different one, and
        // that one must still be 24 long.
        Gui.waitFor(() -> !shown().equals(p), 30);
        assertEquals(24, shown().length(), shown());
        MainWin.press(d, "Close");
    }
}
