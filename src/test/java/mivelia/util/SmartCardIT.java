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
import mivelia.testutil.SoftHsm;

/**
 * A softhsm2 token holding an RSA key and its certificate, reached through the program's own
 * smart card classes. SunPKCS11 reads SOFTHSM2_CONF (set by the pom) when it first loads the
 * library, so the token is made before the first card probe of this JVM.
 */
class SmartCardIT {
    /** Makes {@code tokens}' configuration current; the shipped library list (naming the softhsm
     * module) is used, not a user list left by another test. */
    static void writeConf(String tokens) throws Exception {
        Files.deleteIfExists(FileUtils.getConfigFile("smartcards.xml"));
        SoftHsm.conf(tokens);
    }

    @BeforeAll
    static void makeToken() throws Exception {
        Files.deleteIfExists(FileUtils.getConfigFile("smartcards.xml"));
        SoftHsm.token("tokens");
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
        assertEquals(SoftHsm.MODULE, a.getProvider().getLibraryPath());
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
