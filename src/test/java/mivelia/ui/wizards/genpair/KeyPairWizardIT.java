/*
 * Walks the six-step key pair wizard, started from its action in the program's window. The first
 * test creates a new PKCS#12 store; the second opens one made by keytool. Each step is awaited by
 * its "(step n of 6)" label before fields are typed, and refusals are read from the go button's
 * state and tooltip. The first test then loads the store and the exported certificate with the
 * JDK's own KeyStore and CertificateFactory to check what the wizard wrote.
 */
package mivelia.ui.wizards.genpair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mivelia.testutil.Gui;
import mivelia.testutil.Jar;

/** The key pair wizard as the Tools menu starts it, step by step. */
class KeyPairWizardIT {
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() {
        // No file argument: the wizard needs none.
        Gui.start();
    }

    @Test
    void wizardWalksForwardAndBackAndWritesKeyStoreAndCertificate() throws Exception {
        Path p12 = dir.resolve("mine.p12");
        Gui.action("genKeypair");

        step(1);
        // The first step has no Back button at all, not just a disabled one.
        assertTrue(Gui.all(AbstractButton.class, b -> "Back".equals(b.getText())).isEmpty(), "Back on the first step");
        Gui.click("Next");
        step(2);
        Gui.type(JTextField.class, 0, p12.toString());
        Gui.click("Next");

        step(3);
        // Five characters are fewer than the six a new store needs, even though both fields match.
        Gui.type(JPasswordField.class, 0, "abc12");
        Gui.type(JPasswordField.class, 1, "abc12");
        refused("at least 6 characters"); // for a new key store
        Gui.type(JPasswordField.class, 0, "s3cret-Store");
        Gui.type(JPasswordField.class, 1, "s3cret-Stor");
        refused("do not match");
        Gui.type(JPasswordField.class, 1, "s3cret-Store");
        // Matching passwords of six or more characters enable Next.
        assertTrue(advance().isEnabled());
        Gui.click("Next");

        step(4);
        Gui.type(JTextField.class, 0, "Test key");
        Gui.click("Next");
        step(5);
        // Step 5 refuses to go on until a common name is typed.
        refused("common name (CN)");
        // Going back one step and forward again must land on step 5 once more.
        Gui.click("Back");
        step(4);
        Gui.click("Next");
        step(5);
        Gui.type(JTextField.class, 0, "Ann Tester");
        Gui.type(JTextField.class, 1, "ann@example.org");
        Gui.click("Next");
        step(6);
        Gui.click("OK");

        // Key generation can be slow, so the Finished! text is given up to 120 seconds.
        Gui.waitFor(() -> !Gui.all(JTextArea.class, t -> t.getText().contains("Finished!")).isEmpty(), 120);
        Path cer = dir.resolve("Test_key.cer"); // named from the key's name, beside the store
        X509Certificate cert;
        try (InputStream in = Files.newInputStream(cer)) {
            // Parsed by the JDK, so the check does not depend on the program's own reading of the
            // file.
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        assertTrue(cert.getSubjectX500Principal().getName().contains("CN=Ann Tester"), cert.toString());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) {
            ks.load(in, "s3cret-Store".toCharArray());
        }
        // A single entry: the key and its certificate sit under the name typed at step 4.
        assertEquals(1, ks.size());
        assertTrue(ks.isKeyEntry("Test key"));
        assertEquals(cert, ks.getCertificate("Test key"));
        PrivateKey key = (PrivateKey) ks.getKey("Test key", "s3cret-Store".toCharArray());
        // The generated private key is RSA.
        assertEquals("RSA", key.getAlgorithm());
    }

    @Test
    void existingKeyStoreTakesItsPasswordAfterAWrongOneAndRefusesATakenName() throws Exception {
        Path p12 = dir.resolve("old.p12");
        // keytool makes an existing store holding a key under the alias taken, with the store
        // password oldpass1.
        Jar.keytool(dir, "-genkeypair", "-alias", "taken", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Old",
                "-keystore", p12.toString(), "-storetype", "PKCS12", "-storepass", "oldpass1");
        Gui.action("genKeypair");
        step(1);
        Gui.click("Next");
        step(2);
        Gui.type(JTextField.class, 0, p12.toString());
        Gui.click("Next");

        step(3);
        // an existing store: one password field, and no length rule
        assertEquals(1, Gui.all(JPasswordField.class, f -> true).size());
        // A wrong password is only found when Next tries to open the store.
        Gui.type(JPasswordField.class, 0, "bad");
        Gui.click("Next");
        // BouncyCastle's store gives no UnrecoverableKeyException for a wrong password: the
        // wizard reports it and goes back one step, to the store file
        Gui.waitFor(() -> Gui.dialog("Keystore error") != null, 30);
        Gui.onEdt(() -> { Gui.dialog("Keystore error").dispose(); return null; });
        // After the error, the wizard is back on the store file step with the path kept, so Next
        // alone leads straight back to the password.
        step(2);
        Gui.click("Next");
        step(3);
        Gui.type(JPasswordField.class, 0, "oldpass1");
        Gui.click("Next");

        step(4);
        Gui.type(JTextField.class, 0, "taken");
        // A name the store already holds is refused before the wizard goes on.
        refused("already holds a key under this name");
        Gui.type(JTextField.class, 0, "fresh");
        assertTrue(advance().isEnabled());
        Gui.click("Cancel");
        // The wizard has closed once no step label remains.
        Gui.waitFor(() -> Gui.all(JLabel.class, l -> l.getText() != null && l.getText().contains(" of 6)")).isEmpty(), 30);
    }

    /** Waits for the wizard's step n of 6 to show. */
    private static void step(int n) {
        Gui.waitFor(() -> !Gui.all(JLabel.class,
                l -> l.getText() != null && l.getText().contains("(step " + n + " of 6)")).isEmpty(), 30);
    }

    private static void refused(String why) {
        assertFalse(advance().isEnabled());
        // Each call looks the go button up again rather than keeping a reference.
        assertTrue(advance().getToolTipText().contains(why), advance().getToolTipText());
    }

    /** The showing go button of the current step. */
    private static AbstractButton advance() {
        List<AbstractButton> b = Gui.all(AbstractButton.class,
                x -> "Next".equals(x.getText()) || "OK".equals(x.getText()));
        return b.get(0);
    }
}
