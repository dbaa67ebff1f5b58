/*
 * Drives two card tools against a software token. The token is made once before the program
 * starts, and both tests run against that one running program, in declared order. The first test
 * exports the token's certificate only after a wrong PIN and then the right one. The second test
 * removes the token's library, checks that the card can no longer be read, adds the library back,
 * and reads the card again. The second test depends on the first having closed its dialogs. Its
 * library changes are also written to the config file that userLibraries reads.
 */
package mivelia.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import mivelia.testutil.Gui;
import mivelia.ui.smartcard.SmartCardPanel;
import mivelia.util.FileUtils;
import mivelia.testutil.SoftHsm;

/**
 * Tools > Export CAC/PIV certificate and Configure Smart Card Libraries (job 33) against a
 * softhsm2 token holding a key and its certificate, made before the program's card probe.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SmartCardMenuIT {
    /**
     * MODULE is matched against column 1 of the library table and against the saved library file,
     * and PIN unlocks the token.
     */
    static final String MODULE = SoftHsm.MODULE, PIN = SoftHsm.PIN;
    @TempDir
    static Path dir;

    @BeforeAll
    static void makeTokenAndStart() throws Exception {
        SoftHsm.token("menu-tokens");
        Gui.homeIn(dir.resolve("home"));
        Gui.start();
    }

    /** The certificates the card dialog lists. */
    static int listed() {
        // Only lists inside a SmartCardPanel count. get(0) throws if no such list is showing.
        return Gui.onEdt(() -> Gui.all(JList.class,
                l -> SwingUtilities.getAncestorOfClass(SmartCardPanel.class, l) != null).get(0).getModel().getSize());
    }

    static void enterPin(String pin) {
        Gui.type(JPasswordField.class, 0, pin);
        Gui.click("OK");
        // An empty task run through Gui.onEdt lets the work queued by the OK click run before the
        // caller looks at the dialog.
        Gui.onEdt(() -> null);
    }

    /** The user's library list as Save writes it ("" if absent). */
    static String userLibraries() {
        try {
            // Any IOException, including a missing file, yields "", so a contains check is false
            // instead of failing the test.
            return Files.readString(FileUtils.getConfigFile("smartcards.xml"));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    static Certificate cert(Path p) throws Exception {
        try (InputStream in = Files.newInputStream(p)) {
            // A CertificateFactory of type "X.509" reads both DER and PEM input, and
            // Certificate.equals compares encoded forms, so the export is compared byte for byte.
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Test @Order(1)
    void exportSavesTheCardCertificateOnlyAfterTheRightPin() throws Exception {
        Gui.waitFor(() -> Gui.menuItem("Tools", "Export CAC/PIV certificate").isEnabled(), 60);
        Gui.menu("Tools", "Export CAC/PIV certificate");
        // A wrong PIN must leave the certificate list empty.
        enterPin("000000");
        assertEquals(0, listed());
        // After the rejected PIN, Access Card prompts again.
        Gui.click("Access Card");
        enterPin(PIN);
        Gui.waitFor(() -> listed() == 1, 30);
        Gui.click("Export");
        Path cer = dir.resolve("card.cer");
        Gui.choose(cer.toFile());
        Gui.waitFor(() -> Gui.shows("stored successfully"), 30);
        Gui.click("OK");
        // The exported file must hold the same certificate as the one loaded into the token.
        assertEquals(cert(SoftHsm.DIR.resolve("cert.der")), cert(cer));
    }

    @Test @Order(2)
    void librariesConfiguredAwayAndBackDecideWhetherTheCardIsFound() throws Exception {
        Gui.menu("Tools", "Configure Smart Card Libraries");
        Gui.waitFor(() -> !Gui.all(JTable.class, t -> true).isEmpty(), 30);
        JTable libs = Gui.all(JTable.class, t -> true).get(0);
        // Each match replaces the selection, so if several rows name MODULE, the last one is
        // removed.
        Gui.onEdt(() -> {
            for (int r = 0; r < libs.getRowCount(); r++)
                if (MODULE.equals(libs.getValueAt(r, 1)))
                    libs.setRowSelectionInterval(r, r);
            return null;
        });
        Gui.click("Remove");
        Gui.click("Save");
        // The dialog counts as closed once no JTable remains.
        Gui.waitFor(() -> Gui.all(JTable.class, t -> true).isEmpty(), 30);
        assertFalse(userLibraries().contains(MODULE), userLibraries());

        // No library reaches the token now: the dialog polls, then asks for a card.
        Gui.menu("Tools", "Export CAC/PIV certificate");
        Gui.waitFor(() -> !Gui.all(JButton.class, b -> b.getText().startsWith("Checking")).isEmpty(), 30);
        // Whichever shows first, an enabled Access Card button or a password field, ends the wait.
        // The assertion below then rejects the password-field case.
        Gui.waitFor(() -> !Gui.all(JButton.class, b -> b.getText().equals("Access Card") && b.isEnabled()).isEmpty()
                || !Gui.all(JPasswordField.class, f -> true).isEmpty(), 60);
        Gui.onEdt(() -> null);
        assertTrue(Gui.all(JPasswordField.class, f -> true).isEmpty(), "asked for a PIN without a library");
        assertEquals(0, listed());

        Gui.click("Configure Libraries");
        Gui.click("Add");
        Gui.click("...");
        Gui.choose(Paths.get(MODULE).toFile());
        // The new row is expected last, with the chosen path in column 1.
        Gui.waitFor(() -> Gui.all(JTable.class, t -> MODULE.equals(t.getValueAt(t.getRowCount() - 1, 1))).size() == 1, 30);
        Gui.click("Save");
        Gui.waitFor(() -> userLibraries().contains(MODULE), 30);
        Gui.click("Access Card");
        enterPin(PIN);
        Gui.waitFor(() -> listed() == 1, 30);
        // Cancel closes the card dialog so nothing is left open.
        Gui.click("Cancel");
    }
}
