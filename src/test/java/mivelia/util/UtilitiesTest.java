package mivelia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mivelia.Constants.LocalStatus;
import mivelia.crypto.Hut8;
import mivelia.util.task.Job;
import mivelia.util.task.JobManager;
import mivelia.util.task.Jobs;

/** Password generation, key stores, certificates, escrow keys and the job pools. */
class UtilitiesTest {
    static final Hut8 CRYPTO = Hut8.createCryptoProvider(null);

    @TempDir
    static Path dir;
    static Path p12;
    static X509Certificate cert;

    /** A PKCS#12 store with one RSA key entry "ann", made by the JDK's keytool. */
    @BeforeAll
    static void keyStore() throws Exception {
        p12 = dir.resolve("ann.p12");
        Process k = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "ann", "-dname", "CN=Ann Tester, O=Example",
                "-validity", "30", "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", "s3cret", "-keypass", "s3cret")
                .redirectErrorStream(true).start();
        String out = new String(k.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, k.waitFor(), out);
        cert = (X509Certificate) KeyStoreUtils.openKeyStore(p12.toFile(), "s3cret".toCharArray()).getCertificate("ann");
    }

    private static int count(String s, String chars) {
        return (int) s.chars().filter(c -> chars.indexOf(c) >= 0).count();
    }

    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ", LOWER = "abcdefghijklmnopqrstuvwxyz",
            DIGITS = "0123456789", SPECIAL = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";

    @Test
    void generatedPasswordsMeetTheExpressionAndItsMinimums() throws Exception {
        // as CommandLineMode.getPassGenSettings and doGenPass use them
        PasswordGenerator g = new PasswordGenerator(PassGenSettings.fromExpression("{20,3,4,2,5}"), CRYPTO);
        for (int i = 0; i < 100; ++i) {
            String p = g.generate().asString();
            assertEquals(20, p.length(), p);
            assertTrue(count(p, UPPER) >= 3 && count(p, LOWER) >= 4 && count(p, SPECIAL) >= 2 && count(p, DIGITS) >= 5, p);
        }
        String noUpperNoSpecial = new PasswordGenerator(PassGenSettings.fromExpression("{ 12, 0, 6, 0, 3 }"), CRYPTO).generate().asString();
        assertEquals(0, count(noUpperNoSpecial, UPPER + SPECIAL), noUpperNoSpecial);
        // --genpass-param=FILE reads what the generator dialog saves
        Path conf = dir.resolve("passgen.conf");
        PassGenSettings.fromExpression("{9,0,0,0,9}").save(conf);
        String digits = new PasswordGenerator(PassGenSettings.getSettings(conf), CRYPTO).generate().asString();
        assertTrue(digits.matches("[0-9]{9}"), digits);

        assertNull(PassGenSettings.fromExpression("{12,2,2,1}"));
        assertNull(PassGenSettings.fromExpression("{12,2,x,1,1}"));
        PasswordGenerator tooMany = new PasswordGenerator(PassGenSettings.fromExpression("{6,2,2,2,2}"), CRYPTO);
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertNull(tooMany.generate()));
    }

    @Test
    void safeSettingsKeepSpecialsOffTheFrontAndExcludedCharactersOut() throws Exception {
        // what CommandLineMode.getPassGenSettings does for --genpass-safe
        PassGenSettings s = PassGenSettings.fromExpression("{14,2,2,1,1}");
        s.setLeadingSpecial(false);
        s.setMinimumSpecial(1);
        Collection<Character> goners = s.getExcludedChars();
        goners.addAll(Arrays.asList('o', 'l', 'O', 'I', '1', '0'));
        goners.addAll(Arrays.asList(PasswordGenerator.ALL_SPECIALS));
        goners.removeAll(Arrays.asList('%', '_', '+', ':', '~', '@', '*', '$'));
        s.setExcludedChars(goners);
        PasswordGenerator g = new PasswordGenerator(s, CRYPTO);
        for (int i = 0; i < 200; ++i) {
            String p = g.generate().asString();
            assertFalse(SPECIAL.indexOf(p.charAt(0)) >= 0, p);
            assertTrue(p.chars().noneMatch(c -> goners.contains((char) c)), p);
            assertTrue(count(p, "%_+:~@*$") >= 1, p);
        }
        // excluding every digit leaves a required class empty: reported, not looped on
        s.setExcludedChars(Arrays.asList('0', '1', '2', '3', '4', '5', '6', '7', '8', '9'));
        assertNull(new PasswordGenerator(s, CRYPTO).generate());
    }

    @Test
    void pkcs12KeyAndCertificateLoadAndAWrongPasswordIsRefused() throws Exception {
        // as CommandLineMode.accessPrivateKeyAux does
        KeyStore ks = KeyStoreUtils.openKeyStore(p12.toFile(), "s3cret".toCharArray());
        List<String> aliases = KeyStoreUtils.getAliases(ks);
        assertEquals(List.of("ann"), aliases);
        PrivateKey key = (PrivateKey) ks.getKey(aliases.get(0), "s3cret".toCharArray());
        PublicKey pub = ks.getCertificate(aliases.get(0)).getPublicKey();
        assertEquals(((RSAPublicKey) pub).getModulus(), ((RSAPrivateCrtKey) key).getModulus());
        assertThrows(IOException.class, () -> KeyStoreUtils.openKeyStore(p12.toFile(), "wrong".toCharArray()));
    }

    @Test
    void certificatesWriteAsPemOrDerAndReadBack() throws Exception {
        ByteArrayOutputStream pem = new ByteArrayOutputStream(), der = new ByteArrayOutputStream();
        CertUtils.storeCertTo(cert, new PrintStream(pem), true);
        CertUtils.storeCertTo(cert, new PrintStream(der), false);
        String text = pem.toString(StandardCharsets.US_ASCII);
        assertTrue(text.startsWith("-----BEGIN CERTIFICATE-----") && text.trim().endsWith("-----END CERTIFICATE-----"), text);
        assertTrue(text.lines().allMatch(l -> l.length() <= 64), text);
        assertArrayEquals(cert.getEncoded(), der.toByteArray());
        Path cer = dir.resolve("ann.cer");
        Files.write(cer, pem.toByteArray());
        assertEquals(cert, CertUtils.loadCert().from(cer));
        assertEquals(cert, CertUtils.loadCert("BC").from(der.toByteArray()));
        assertEquals(cert, CertUtils.loadCert().from(der.toByteArray()));

        assertEquals("Ann Tester", CertUtils.extractSubjectCommonName(cert));
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
        StringBuilder hex = new StringBuilder();
        for (byte b : sha1)
            hex.append(String.format("%02X:", b));
        assertEquals(hex.substring(0, hex.length() - 1), CertUtils.createFingerprint(cert));
        // RealWorkOutputPanelSW falls back to loadCert() only on a CertificateException
        assertThrows(CertificateException.class, () -> CertUtils.loadCert("NoSuchProvider"));
    }

    @Test
    void escrowEntriesLoadAsPemOrDerAndFailuresShowInTheStatus() throws Exception {
        ByteArrayOutputStream pem = new ByteArrayOutputStream();
        CertUtils.storeCertTo(cert, new PrintStream(pem), true);
        EscrowKeyManager all = new EscrowKeyManager(new Object[] { pem.toString(StandardCharsets.US_ASCII), cert.getEncoded() });
        assertEquals(EscrowKeyManager.Status.OKAY_KEYSLOADED, all.status());
        assertEquals(2, all.size());
        assertEquals("Ann Tester", all.summaryIdent());

        EscrowKeyManager some = new EscrowKeyManager(new Object[] { "not a certificate", cert.getEncoded() });
        assertEquals(EscrowKeyManager.Status.UNUSUAL, some.status());
        PublicKey mine = cert.getPublicKey();
        assertArrayEquals(new PublicKey[] { mine, cert.getPublicKey() }, some.getPublicKeys(new PublicKey[] { mine }));
        assertEquals(EscrowKeyManager.Status.ERROR, new EscrowKeyManager(new Object[] { new byte[] { 1, 2 } }).status());

        // this build lists no escrow keys: encryptions get exactly the keys given
        assertEquals(EscrowKeyManager.Status.OKAY_NOKEYS, EscrowKeyManager.getManager().status());
        assertEquals(0, EscrowKeyManager.getManager().getPublicKeys(null).length);
    }

    @Test
    void jobPoolsRunWorkAndCancelIt() throws Exception {
        Files.createDirectories(dir.resolve("t1/sub"));
        Files.write(dir.resolve("t1/sub/f"), new byte[1]);
        Files.createDirectories(dir.resolve("t2"));
        Files.write(dir.resolve("t2/g"), new byte[1]);
        FileUtils.Expansion x = FileUtils.expandTree((p, a, isFile) -> p, true, dir.resolve("t1"), dir.resolve("t2"));
        assertEquals(List.of(dir.resolve("t1"), dir.resolve("t1/sub"), dir.resolve("t1/sub/f")), x.lists[0]);
        assertEquals(List.of(dir.resolve("t2"), dir.resolve("t2/g")), x.lists[1]);

        JobManager m = Jobs.newManager("test");
        CountDownLatch running = new CountDownLatch(1);
        Job<String> slow = m.work("slow", self -> {
            running.countDown();
            Thread.sleep(60_000);
            return "finished";
        }, "fallback");
        running.await();
        assertEquals(LocalStatus.UNKNOWN, slow.status());
        assertEquals(slow, Jobs.lookup("slow", String.class));
        m.shutdownNow();
        assertThrows(CancellationException.class, slow::get);
        assertEquals("fallback", slow.getNT());
        assertEquals(LocalStatus.CANCEL, slow.status());
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertNull(m.work(() -> "late").getNT()));

        List<String> ran = new ArrayList<>();
        Job<Void> prepared = Jobs.prepare("later", () -> { ran.add("ran"); return null; }, null);
        Thread.sleep(200);
        assertTrue(ran.isEmpty(), "a prepared job waits to be asked for");
        assertNull(prepared.getNT());
        assertEquals(List.of("ran"), ran);
    }
}
