package mivelia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.callback.PasswordCallback;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mivelia.bean.SmartCardAlias;
import mivelia.crypto.Hut8;
import mivelia.io.EWFile;
import mivelia.io.WzdException;
import mivelia.io.WzdTransformer;

/**
 * A softhsm2 token holding an RSA key and its certificate, reached through the program's own
 * smart card classes. SunPKCS11 reads SOFTHSM2_CONF (set by the pom) when it first loads the
 * library, so the token is made before the first card probe of this JVM.
 */
class SmartCardIT {
    static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
    static final Path HSM = Paths.get("target", "softhsm").toAbsolutePath();

    /** Writes the softhsm2 configuration with the given token folder (emptied first); the shipped
     * library list (naming MODULE) is used, not a user list left by another test. */
    static void writeConf(String tokens) throws Exception {
        Files.deleteIfExists(FileUtils.getConfigFile("smartcards.xml"));
        Path dir = HSM.resolve(tokens);
        if (Files.exists(dir))
            try (java.util.stream.Stream<Path> s = Files.walk(dir)) {
                s.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        Files.createDirectories(dir);
        Files.write(HSM.resolve("softhsm2.conf"),
                ("directories.tokendir = " + dir + "\nobjectstore.backend = file\n").getBytes(StandardCharsets.UTF_8));
    }

    static void run(String... cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(HSM.toFile()).redirectErrorStream(true);
        pb.environment().put("SOFTHSM2_CONF", HSM.resolve("softhsm2.conf").toString());
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), String.join(" ", cmd) + "\n" + out);
    }

    @BeforeAll
    static void makeToken() throws Exception {
        writeConf("tokens");
        run("softhsm2-util", "--init-token", "--free", "--label", "EWTEST", "--so-pin", "87654321", "--pin", "123456");
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365", "-subj", "/CN=Test Key Management",
                "-keyout", "key.pem", "-out", "cert.pem");
        run("openssl", "pkcs8", "-topk8", "-nocrypt", "-in", "key.pem", "-outform", "DER", "-out", "key.der");
        run("openssl", "x509", "-in", "cert.pem", "-outform", "DER", "-out", "cert.der");
        run("pkcs11-tool", "--module", MODULE, "--login", "--pin", "123456", "--write-object", "key.der",
                "--type", "privkey", "--id", "01", "--label", "Key Management Key", "--usage-decrypt");
        run("pkcs11-tool", "--module", MODULE, "--login", "--pin", "123456", "--write-object", "cert.der",
                "--type", "cert", "--id", "01", "--label", "Key Management Cert");
    }

    /** The shared card handle, answering every PIN request with {@code pin}. */
    private static SmartCardImpl card(String pin) {
        SmartCardImpl sc = (SmartCardImpl) SmartCard.getSmartCard();
        sc.setCallbackHandler(cbs -> ((PasswordCallback) cbs[0]).setPassword(pin.toCharArray()));
        return sc;
    }

    @Test
    void cardIsFoundAndItsCertificateListedOnlyWithTheRightPin() throws Exception {
        SmartCardImpl sc = card("654321");
        assertTrue(sc.isUsable());
        assertTrue(sc.isCardAvailable());
        assertThrows(KeyStoreException.class, sc::listCertAliases);

        sc = card("123456");
        List<SmartCardAlias> aliases = sc.listCertAliases();
        assertEquals(1, aliases.size());
        SmartCardAlias a = aliases.get(0);
        assertEquals("Key Management Cert", a.getAlias());
        X509Certificate cert = (X509Certificate) sc.getCertificate(a.getAlias(), a.getProvider().getBuilder());
        assertEquals("CN=Test Key Management", cert.getSubjectX500Principal().getName());
        assertEquals(MODULE, a.getProvider().getLibraryPath());
    }

    @Test
    void fileEncryptedToTheCardIsDecryptedWithTheCardKey(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        SmartCardImpl sc = card("123456");
        assertTrue(sc.isCardAvailable());
        SmartCardAlias a = sc.listCertAliases().get(0);
        // as SmartCardPanel.readCert builds the key pair
        KeyPair pair = new KeyPair(sc.getCertificate(a.getAlias(), a.getProvider().getBuilder()).getPublicKey(),
                sc.getPrivateKey(a));
        byte[] text = "for the card holder only".getBytes(StandardCharsets.UTF_8);
        Path plain = Files.write(dir.resolve("note.txt"), text);

        Hut8 crypto = Hut8.createCryptoProvider(null);
        WzdTransformer enc = WzdTransformer.getEncrypting(new EWFile[] { new EWFile(plain) }, null,
                crypto.keyUtils().getCurrentKeySize(), crypto.getCiphers(WzdException.class), new WzdTransformer.Options());
        enc.setCipheringKeys(new java.security.PublicKey[] { pair.getPublic() });
        transform(enc, crypto);
        Files.delete(plain);

        // as GuiMode.doDecrypt does with a card key pair
        crypto.setPKIProvider(a.getProvider().getProvider());
        WzdTransformer dec = WzdTransformer.getDecrypting(new EWFile[] { new EWFile(dir.resolve("note.txt.wzd")) }, null,
                crypto.getCiphers(WzdException.class), new WzdTransformer.Options());
        dec.setDecipheringKey(pair);
        transform(dec, crypto);
        assertArrayEquals(text, Files.readAllBytes(plain));
    }

    private static void transform(WzdTransformer t, Hut8 crypto) throws Exception {
        t.setSecureRandomProvider(crypto);
        t.setMessageDigestProvider(crypto);
        t.setKeyUtilitiesProvider(crypto.keyUtils());
        t.doSafetyChecks();
        t.doTransform();
        assertFalse(t.isFailed(), String.valueOf(t.getErrors()));
    }
}
