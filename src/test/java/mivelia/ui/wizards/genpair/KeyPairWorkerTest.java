package mivelia.ui.wizards.genpair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mivelia.Constants.LocalStatus;
import mivelia.util.CertUtils;
import mivelia.util.KeyStoreUtils;
import mivelia.util.Pass;

/**
 * The key pair worker as GuiMode.doGenKeyPair starts it from GenKeyPairWizard.createRWOPSW (it
 * shows its progress in a dialog, so this needs a display).
 */
class KeyPairWorkerTest {
    @TempDir
    Path dir;

    /** Generates an RSA pair into the key store at p12 (opened as Panel_Keystore/Panel_KSPass do). */
    private LocalStatus generate(Path p12, String alias, String dn, Path cer) throws Exception {
        Provider bc = Security.getProvider("BC") != null ? Security.getProvider("BC") : new BouncyCastleProvider();
        KeyStore ks = KeyStore.getInstance("PKCS12-3DES-3DES", bc);
        try (InputStream in = Files.exists(p12) ? Files.newInputStream(p12) : null) {
            ks.load(in, "s3cret".toCharArray());
        }
        RealWorkOutputPanelSW[] w = new RealWorkOutputPanelSW[1];
        SwingUtilities.invokeAndWait(() -> w[0] = new RealWorkOutputPanelSW(null, new SecureRandom(), 10, 60, 0));
        w[0].configureGenerator(bc, p12, alias, "RSA", 2048, "SHA256withRSA", 12, dn, "ann@example.org", cer, ks,
                Pass.mkpass("s3cret"));
        w[0].execute();
        LocalStatus s = w[0].get(120, TimeUnit.SECONDS);
        SwingUtilities.invokeAndWait(() -> w[0].getWindow().dispose());
        return s;
    }

    @Test
    void newPairGetsASelfSignedCertificateAndJoinsAnExistingStore() throws Exception {
        Path p12 = dir.resolve("keys.p12");
        assertEquals(LocalStatus.OKAY, generate(p12, "first", "CN=First Key", dir.resolve("first.cer")));
        Path cer = dir.resolve("ann.cer");
        assertEquals(LocalStatus.OKAY, generate(p12, "ann", "CN=Ann Tester, O=Example", cer));

        X509Certificate cert = CertUtils.loadCert().from(cer);
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        cert.verify(cert.getPublicKey());
        assertEquals("Ann Tester", CertUtils.extractSubjectCommonName(cert));
        assertTrue(cert.getSubjectAlternativeNames().stream().anyMatch(n -> n.get(1).equals("ann@example.org")));

        KeyStore ks = KeyStoreUtils.openKeyStore(p12.toFile(), "s3cret".toCharArray());
        assertEquals(List.of("ann", "first"), KeyStoreUtils.getAliases(ks).stream().sorted().collect(Collectors.toList()));
        assertEquals(cert, ks.getCertificate("ann"));
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) ks.getKey("ann", "s3cret".toCharArray());
        assertEquals(((RSAPublicKey) cert.getPublicKey()).getModulus(), key.getModulus());
    }
}
