/*
 * Exercises the passphrase panel on a frame of its own and the whole encrypt wizard in the
 * program's window. The panel test sets both fields directly on the event thread, then reads the
 * strength label and the Add button's tooltip. The wizard test walks through the output choice,
 * the passphrase and the metadata step, then decrypts the result with the command-line jar to
 * prove that the file and its metadata were written. Both tests share one program, started in
 * @BeforeAll on a small file in a temporary folder.
 */
package mivelia.ui.wizards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mivelia.testutil.Gui;
import mivelia.testutil.Jar;
import mivelia.util.Pass;
import mivelia.wizard.prefs.ConfigManager;

/** The passphrase panel and the encrypt wizard, as the window builds them. */
class EncryptWizardIT {
    /**
     * Long, mixed-case and with digits, so the panel rates it strong.
     */
    static final String PASS = "Correct-Horse-42-Battery";

    @TempDir
    static Path dir;
    static final byte[] DATA = "figures for the quarter\n".getBytes(java.nio.charset.StandardCharsets.UTF_8);

    @BeforeAll
    static void start() throws Exception {
        // The file's path is passed as the program's argument when it starts.
        Gui.start(Files.write(dir.resolve("a.bin"), DATA).toString());
    }

    @Test
    void passphrasePanelRatesPassphrasesAndAcceptsOnlyAMatchingOne() {
        // The panel is built on the event thread, as Swing components must be.
        PasswordPanel pp = Gui.onEdt(() -> PasswordPanel.getForEncipher("Enter a passphrase:",
                "A passphrase is required", "Re-enter the passphrase:", "The passphrases do not match", false));
        List<ActionEvent> got = new ArrayList<>();
        String[] accepted = new String[1];
        pp.addAcceptPasswordListener(e -> {
            got.add(e);
            // try-with-resources closes the Pass once its text has been copied out.
            try (Pass p = pp.getPassword()) {
                accepted[0] = p.asString();
            }
        });
        JFrame f = Gui.onEdt(() -> {
            JFrame w = new JFrame("pp");
            w.add(pp);
            w.pack();
            w.setVisible(true);
            return w;
        });
        // The search is limited to this frame, so a button of the same name in the program's main
        // window is not picked.
        JButton add = Gui.all(JButton.class, b -> "Add".equals(b.getText()) && b.getTopLevelAncestor() == f).get(0);
        assertFalse(add.isEnabled());
        assertTrue(add.getToolTipText().contains("A passphrase is required"), add.getToolTipText());

        type(pp, "Xq7#", null);
        assertEquals("weak", strength(f));
        type(pp, "password", null);
        assertTrue(strength(f).contains("dictionary word"), strength(f));
        // The verification lacks the first character, so the rating is strong but the two fields
        // still do not match.
        type(pp, PASS, PASS.substring(1));
        assertEquals("strong", strength(f));
        assertFalse(add.isEnabled(), "mismatched verification accepted");
        assertTrue(add.getToolTipText().contains("do not match"), add.getToolTipText());

        type(pp, PASS, PASS);
        assertTrue(add.isEnabled());
        // The click runs on the event thread, and the checks below expect the accept listener to
        // have run by the time onEdt returns.
        Gui.onEdt(() -> { add.doClick(); return null; });
        assertEquals(1, got.size());
        assertSame(pp, got.get(0).getSource());
        assertEquals("passphrase entered", got.get(0).getActionCommand());
        assertEquals(PASS, accepted[0]);
        // the fields are emptied for the next passphrase, so Add is blocked again
        assertEquals(0, (int) Gui.onEdt(() -> pp.passField.getDocument().getLength() + pp.verifyField.getDocument().getLength()));
        assertFalse(add.isEnabled());
        Gui.onEdt(() -> { f.dispose(); return null; });
    }

    @Test
    void metadataStepOffersSkipUntilAFieldHoldsTextAndStoresIt() throws Exception {
        // Turns on the metadata prompt, so the wizard includes its metadata step.
        ConfigManager.getPreferences().putGenericTransient("prompt_for_metadata", true);

        Gui.action("encrypt");
        // a file in a temporary folder is not encrypted beside itself: the output is asked for
        Path wzd = dir.resolve("a.bin.wzd");
        Gui.type(JTextField.class, 0, wzd.toString());
        // OK confirms the output path typed above.
        Gui.click("OK");
        Gui.type(JPasswordField.class, 0, PASS);
        Gui.type(JPasswordField.class, 1, PASS);
        // Add accepts the passphrase and Next leaves the passphrase step.
        Gui.click("Add");
        Gui.click("Next");

        // metadata: "Skip" while every field is empty, "OK" while any holds text
        skipShown(true);
        Gui.type(JTextField.class, 0, "Quarterly figures");
        Gui.type(JTextField.class, 1, "Ann");
        // Field 0 is cleared but field 1 still holds text, so OK stays shown.
        Gui.type(JTextField.class, 0, "");
        skipShown(false);
        Gui.type(JTextField.class, 1, "");
        skipShown(true);
        Gui.type(JTextField.class, 0, "Quarterly figures");
        Gui.click("OK");
        // The wizard ends in a Success dialog, which is disposed so that later lookups find no
        // stray window.
        closeDialog("Success");

        Path byPass = Files.createDirectories(dir.resolve("p"));
        // The command-line jar decrypts with the same passphrase, writing the plain file into p
        // and the metadata to meta.txt.
        Jar r = Jar.run(dir, null, "-d", "-p", PASS, "-m", dir.resolve("meta.txt").toString(), "-t", byPass.toString(), wzd.toString());
        assertEquals(0, r.exit, r.toString());
        assertArrayEquals(DATA, Files.readAllBytes(byPass.resolve("a.bin")));
        // The text typed into the first metadata field appears after T: in the written metadata.
        assertTrue(Files.readString(dir.resolve("meta.txt")).contains("T:Quarterly figures"));
    }

    private static void skipShown(boolean skip) {
        // Waits until only the expected label shows, since the step swaps Skip for OK rather than
        // showing both.
        Gui.waitFor(() -> Gui.all(JButton.class, b -> (skip ? "Skip" : "OK").equals(b.getText())).size() > 0
                && Gui.all(JButton.class, b -> (skip ? "OK" : "Skip").equals(b.getText())).isEmpty(), 30);
    }

    private static void closeDialog(String title) {
        Gui.waitFor(() -> Gui.dialog(title) != null, 120);
        // The dialog is found again and disposed on the event thread.
        Gui.onEdt(() -> { Gui.dialog(title).dispose(); return null; });
    }

    private static void type(PasswordPanel pp, String main, String verify) {
        Gui.onEdt(() -> {
            pp.passField.setText(main);
            if (verify != null) pp.verifyField.setText(verify);
            return null;
        });
    }

    /** The shown strength rating, without its markup. */
    private static String strength(JFrame f) {
        // The rating label is found by its inline style markup, and its tags are stripped to leave
        // words such as weak or strong.
        return Gui.all(JLabel.class, l -> l.getTopLevelAncestor() == f && l.getText() != null && l.getText().contains("<b style"))
                .get(0).getText().replaceAll("<[^>]*>", "").trim();
    }
}
