/*
 * Drives Encrypt, Decrypt, Archive and Expand through the main window's wizards, in declared
 * order, on one program started with two files. Later tests build on earlier output: the overwrite
 * test reuses the a.txt.wzd made by the first test. Every encryption here uses PASS, entered
 * through encryptionKeys, or a key chooser tab chosen with tab. result checks and closes each
 * outcome dialog. Where the window cannot show the decrypted content, the command-line jar
 * decrypts the output instead. Settings changed by a test are switched back in finally blocks so
 * later tests start from the same location and metadata behaviour.
 */
package mivelia.wizard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.TestMethodOrder;

import mivelia.testutil.Gui;
import mivelia.testutil.Jar;

/** Encrypt, Decrypt, Archive and Expand from the main window, through their wizards. */
@Timeout(120)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TransformIT {
    /**
     * The same passphrase opens every file encrypted here, including those decrypted through the
     * command line.
     */
    static final String PASS = "Purple-Otter-73-Lantern";
    static Path data;

    @BeforeAll
    static void start() {
        data = MainWin.dir("transform/data");
        MainWin.write(data.resolve("a.txt"), "alpha\n");
        MainWin.write(data.resolve("sub/b.txt"), "beta\n");
        MainWin.start("transform");
    }

    /** Enters {@code PASS} on the passphrase tab of the encryption key chooser and goes on. */
    static void encryptionKeys() {
        // Field 0 takes the passphrase and field 1 its confirmation.
        Gui.type(JPasswordField.class, 0, PASS);
        Gui.type(JPasswordField.class, 1, PASS);
        Gui.click("Add");
        Gui.click("Next");
    }

    /** Enters {@code PASS} in the decryption key chooser and goes on. */
    static void decryptionKey() {
        Gui.type(JPasswordField.class, 0, PASS);
        Gui.click("OK");
    }

    /** Waits for the result dialog titled {@code title}, checks it says {@code says}, closes it. */
    static void result(String title, String says) {
        String text = MainWin.text(MainWin.dialog(title));
        assertTrue(text.contains(says), text);
        MainWin.answer(title, "OK");
    }

    @Test @Order(1)
    void encryptThenDecryptWithPassphrase() throws Exception {
        MainWin.add(4, data.toFile());
        Gui.action("encrypt");
        encryptionKeys();
        result("Success", "File(s) encrypted successfully.");
        // outputs replace their inputs; the folders, not encrypted, leave the list
        MainWin.waitNames("a.txt.wzd", "b.txt.wzd");
        // More than 5 bytes shows a non-empty output was written.
        assertTrue(Files.size(data.resolve("sub/b.txt.wzd")) > 5);

        // The plaintexts are removed so the reads below can only see what decryption wrote.
        Files.delete(data.resolve("a.txt"));
        Files.delete(data.resolve("sub/b.txt"));
        Gui.action("decrypt");
        decryptionKey();
        result("Success", "File(s) decrypted successfully.");
        MainWin.waitNames("a.txt", "b.txt");
        assertEquals("alpha\n", MainWin.read(data.resolve("a.txt")));
        assertEquals("beta\n", MainWin.read(data.resolve("sub/b.txt")));
    }

    @Test @Order(2)
    void overwriteQuestion() throws Exception {
        Path out = data.resolve("a.txt.wzd");
        // The bytes from the first test are kept to prove that answering No leaves the file
        // unchanged.
        byte[] before = Files.readAllBytes(out);
        MainWin.select(data.resolve("a.txt"));
        Gui.action("encrypt");
        encryptionKeys();
        // The prompt names the full path of the existing output.
        assertTrue(MainWin.text(MainWin.dialog("Confirm overwrite")).contains(out.toString()));
        MainWin.answer("Confirm overwrite", "No");
        result("Cancelled", "source file 'a.txt' will be skipped");
        assertArrayEquals(before, Files.readAllBytes(out));

        // with an output already listed, it is listed once afterwards
        MainWin.add(3, out.toFile());
        MainWin.select(data.resolve("a.txt"), data.resolve("sub/b.txt"));
        Gui.action("encrypt");
        encryptionKeys();
        // Yes to All answers for both outputs, so no second prompt appears.
        MainWin.answer("Confirm overwrite", "Yes to All");
        result("Success", "File(s) encrypted successfully.");
        assertFalse(java.util.Arrays.equals(before, Files.readAllBytes(out)));
        MainWin.waitNames("a.txt.wzd", "b.txt.wzd");
        // "2 files" shows the already-listed a.txt.wzd was not added a second time.
        assertTrue(MainWin.status().startsWith("2 files"), MainWin.status());
    }

    @Test @Order(3)
    void archiveWithCompressThenExpand() throws Exception {
        Path arc = MainWin.dir("transform/arc");
        // 20,000 copies of a 21-character line give 420,000 bytes, so an archive under 20,000
        // bytes can only come from compression.
        MainWin.write(arc.resolve("big.txt"), String.join("", java.util.Collections.nCopies(20000, "all work and no play\n")));
        MainWin.write(arc.resolve("x/small.txt"), "small\n");
        Path bundle = MainWin.dir("transform/out").resolve("bundle.wza");
        // Clearing first leaves only the arc folder in the list.
        MainWin.clear();
        MainWin.add(4, arc.toFile());

        Gui.action("archive");
        Gui.type(JTextField.class, 0, bundle.toString());
        Gui.click("Compress");
        Gui.click("OK");
        encryptionKeys();
        result("Success", "Archive created successfully.");
        assertTrue(Files.size(bundle) < 20000, "not compressed: " + Files.size(bundle));
        Gui.waitFor(() -> MainWin.listed().contains(bundle), 30);

        // Decrypt on an archive offers to Expand instead, which asks for the folder to expand into.
        MainWin.select(bundle);
        Gui.action("decrypt");
        // Decrypt on an archive offers to expand instead, and accepting leads to the output folder
        // prompt, which is then cancelled.
        Gui.click("Yes, do an Expand instead");
        Gui.waitFor(() -> !Gui.all(javax.swing.JLabel.class, l -> String.valueOf(l.getText())
                .contains("Specify output directory for expanded archive")).isEmpty(), 30);
        Gui.click("Cancel");

        Path exp = MainWin.dir("transform/exp");
        MainWin.select(bundle);
        Gui.action("expand");
        Gui.type(JTextField.class, 0, exp.toString());
        Gui.click("OK");
        decryptionKey();
        result("Success", "Archive expanded successfully.");
        // Files are keyed by name, so the folder layout inside exp does not matter, and the set
        // check rules out extra files.
        try (java.util.stream.Stream<Path> s = Files.walk(exp)) {
            java.util.Map<String, Path> got = new java.util.HashMap<>();
            s.filter(Files::isRegularFile).forEach(p -> got.put(p.getFileName().toString(), p));
            assertEquals(java.util.Set.of("big.txt", "small.txt"), got.keySet());
            assertArrayEquals(Files.readAllBytes(arc.resolve("big.txt")), Files.readAllBytes(got.get("big.txt")));
            assertEquals("small\n", MainWin.read(got.get("small.txt")));
        }
    }

    @Test @Order(4)
    void outputLocationAskAndFixed() throws Exception {
        Path c = MainWin.write(MainWin.dir("transform/loc").resolve("c.txt"), "gamma\n");
        Path ask = MainWin.dir("transform/ask"), fixed = MainWin.dir("transform/fixed");
        MainWin.clear();
        MainWin.add(1, c.toFile());
        // The finally block puts the location back to "same folder" even if an assertion fails, so
        // later tests write beside their inputs.
        try {
            Gui.action("locationAsk");
            Gui.action("encrypt");
            // In ask mode the encrypt action first asks for the output folder.
            Gui.type(JTextField.class, 0, ask.toString());
            Gui.click("OK");
            encryptionKeys();
            result("Success", "File(s) encrypted successfully.");
            assertTrue(Files.isRegularFile(ask.resolve("c.txt.wzd")));

            MainWin.clear();
            MainWin.add(1, c.toFile());
            Gui.action("locationFixed");
            // Choosing the fixed mode opens its settings dialog, which takes the folder to use.
            MainWin.dialog("Always Store Outputs Here");
            Gui.type(JTextField.class, 0, fixed.toString());
            MainWin.answer("Always Store Outputs Here", "Save and Close");
            Gui.action("encrypt");
            encryptionKeys();
            result("Success", "File(s) encrypted successfully.");
            assertTrue(Files.isRegularFile(fixed.resolve("c.txt.wzd")));
            // With a fixed location set, nothing is written beside the input.
            assertFalse(Files.exists(c.resolveSibling("c.txt.wzd")));
        } finally {
            Gui.action("locationSame");
        }
    }

    @Test @Order(5)
    void metadataIsAskedForAndStored() throws Exception {
        Path d = MainWin.write(MainWin.dir("transform/meta").resolve("d.txt"), "delta\n");
        MainWin.clear();
        MainWin.add(1, d.toFile());
        // The action toggles the setting, so the call in finally turns it off again.
        Gui.action("showMetadataDialog");
        try {
            Gui.action("encrypt");
            encryptionKeys();
            Gui.click("File names");
            Gui.click("OK");
            result("Success", "File(s) encrypted successfully.");
        } finally {
            Gui.action("showMetadataDialog");
        }
        // The command-line run decrypts in d's folder with a metadata file named meta.txt, which
        // must then mention the input's name.
        Jar r = Jar.run(d.getParent(), null, "-d", "-p", PASS, "-m", "meta.txt", "-t", "plain", "d.txt.wzd");
        assertEquals(0, r.exit, r.toString());
        assertTrue(MainWin.read(d.resolveSibling("meta.txt")).contains("d.txt"), MainWin.read(d.resolveSibling("meta.txt")));
    }

    @Test @Order(6)
    void cancelDuringProgress() throws Exception {
        Path big = MainWin.dir("transform/cancel").resolve("big.bin");
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(big.toFile(), "rw")) {
            // 400 << 20 is 419,430,400 bytes, so the file is large enough that encryption is still
            // running when Cancel is clicked.
            f.setLength(400L << 20);
        }
        MainWin.clear();
        MainWin.add(1, big.toFile());
        Gui.action("encrypt");
        encryptionKeys();
        Gui.click("Cancel");
        result("Cancelled", "Any output files which were completely encrypted before cancelling have been left behind.");
        // The dialog can show before the cancelled transform has removed its failed output (a
        // header cut short is saved and then erased), so the folder is watched until it settles.
        try {
            // Only big.bin itself may remain. On timeout the listing is rethrown so the message
            // shows what was left.
            Gui.waitFor(() -> MainWin.names(big.getParent()).equals(java.util.List.of("big.bin")), 30);
        } catch (AssertionError e) {
            throw new AssertionError("an output or temporary was left behind: " + MainWin.names(big.getParent()));
        }
    }

    /** Selects the key chooser's tab titled {@code title}. */
    static void tab(String title) {
        // Waits for a tabbed pane that has the tab, then selects it on the event thread.
        Gui.waitFor(() -> !Gui.all(javax.swing.JTabbedPane.class, t -> t.indexOfTab(title) >= 0).isEmpty(), 30);
        javax.swing.JTabbedPane tabs = Gui.all(javax.swing.JTabbedPane.class, t -> t.indexOfTab(title) >= 0).get(0);
        Gui.onEdt(() -> { tabs.setSelectedIndex(tabs.indexOfTab(title)); return null; });
    }

    @Test @Order(7)
    void generatedPassword() throws Exception {
        Path g = MainWin.write(MainWin.dir("transform/gen").resolve("g.txt"), "generated\n");
        MainWin.clear();
        MainWin.add(1, g.toFile());
        Gui.action("encrypt");
        tab("Generate Password");
        // The generated passphrase is read before Use, from the first read-only bold text field.
        String pass = Gui.all(JTextField.class, f -> !f.isEditable() && f.getFont().isBold()).get(0).getText();
        Gui.click("Use");
        Gui.click("Next");
        result("Success", "File(s) encrypted successfully.");
        // Decrypting with the read text shows it is the key the wizard actually used.
        Jar r = Jar.run(g.getParent(), null, "-d", "-p", pass, "-t", "plain", "g.txt.wzd");
        assertEquals(0, r.exit, r.toString());
        assertEquals("generated\n", MainWin.read(g.resolveSibling("plain")));
    }

    @Test @Order(8)
    void certificateFileThenKeyStore() throws Exception {
        Path dir = MainWin.dir("transform/pki"), p12 = dir.resolve("me.p12"), cer = dir.resolve("me.cer");
        // Makes a 2048-bit RSA key pair in a PKCS12 store, valid for 30 days, protected by
        // store-pw-5.
        Jar.keytool(dir, "-genkeypair", "-alias", "me", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Tester",
                "-validity", "30", "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", "store-pw-5", "-keypass", "store-pw-5");
        // -rfc writes the certificate in PEM form for the Cert File tab.
        Jar.keytool(dir, "-exportcert", "-rfc", "-alias", "me", "-keystore", p12.toString(), "-storepass", "store-pw-5", "-file", cer.toString());
        Path h = MainWin.write(dir.resolve("h.txt"), "for a certificate\n");
        MainWin.clear();
        MainWin.add(1, h.toFile());
        Gui.action("encrypt");
        tab("Cert File");
        Gui.type(JTextField.class, 0, cer.toString());
        Gui.click("Add");
        Gui.click("Next");
        result("Success", "File(s) encrypted successfully.");
        // The plaintext is removed so the decryption below must recreate it.
        Files.delete(h);

        Gui.action("decrypt");
        tab("Cert File");
        // Decryption takes the keystore, whose password is then asked for in its own dialog.
        Gui.type(JTextField.class, 0, p12.toString());
        Gui.click("OK");
        javax.swing.JDialog d = MainWin.dialog("Enter password or PIN");
        MainWin.fill(d, JPasswordField.class, 0, "store-pw-5");
        MainWin.press(d, "OK");
        result("Success", "File(s) decrypted successfully.");
        assertEquals("for a certificate\n", MainWin.read(h));
    }

    @Test @Order(9)
    void encryptKeyOpensTheKeyChooserWithEmptyFields() throws Exception {
        java.awt.Robot robot = new java.awt.Robot();
        java.awt.Point p = Gui.onEdt(() -> MainWin.list().getLocationOnScreen());
        // A real mouse click at 200,150 pixels inside the list's top-left corner gives the list
        // focus before the key press.
        robot.mouseMove(p.x + 200, p.y + 150);
        robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        Gui.waitFor(() -> MainWin.list().isFocusOwner(), 30);
        robot.keyPress(java.awt.event.KeyEvent.VK_E);
        robot.keyRelease(java.awt.event.KeyEvent.VK_E);
        Gui.waitFor(() -> java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof JPasswordField, 30);
        // Waiting for idle and a short sleep let any stray key event arrive before the fields are
        // checked.
        robot.waitForIdle();
        Thread.sleep(500);
        for (JPasswordField f : Gui.all(JPasswordField.class, f -> true))
            assertEquals(0, f.getPassword().length, "the key's character landed in a passphrase field");
        Gui.click("Cancel");
    }
}
