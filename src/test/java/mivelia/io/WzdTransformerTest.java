/*
 * Runs WzdTransformer end to end on real files in a JUnit temporary folder. Each test writes
 * inputs, builds a transformer with one of the getEncrypting, getDecrypting, getArchiving or
 * getExpanding factories, and drives it through run. run supplies passphrases, keys and providers,
 * then calls checkInputs, prepareDestinations, doSafetyChecks and doTransform in that order.
 * Results are judged by isFailed, the error and warning lists, and the bytes and file counts left
 * on disk. All tests share the static CRYPTO provider, and each gets its own fresh folder.
 */
package mivelia.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mivelia.Constants.UserChoice;
import mivelia.crypto.CipherSource;
import mivelia.crypto.Hut8;
import mivelia.crypto.MessageDigestSource;
import mivelia.crypto.SecureRandomSource;
import mivelia.util.FileUtils;
import mivelia.util.Pass;
import mivelia.util.SysUtils;

/**
 * Encrypts, decrypts, archives and expands real files through WzdTransformer, set up the way
 * CommandLineMode does it.
 */
class WzdTransformerTest {
    /**
     * One provider, made once per class load, serves every test as cipher source, secure random,
     * message digest and key utilities.
     */
    static final Hut8 CRYPTO = Hut8.createCryptoProvider(null);

    /**
     * JUnit injects a new empty folder for each test, so count(dir) sees only what that test made.
     */
    @TempDir
    Path dir;

    /**
     * Only getFirst() of the resolved result is used, turned into an array; names are relative to
     * dir.
     */
    private EWFile[] files(String... names) {
        return EWFile.newResolveNamesAgainstBase(dir, names).getFirst().toArray(EWFile.EMPTYARRAY);
    }

    /**
     * Every test starts from options with overwriteOutput set to NEVER; tests change further
     * fields on the returned object.
     */
    private static WzdTransformer.Options opts() {
        WzdTransformer.Options o = new WzdTransformer.Options();
        o.overwriteOutput = UserChoice.NEVER;
        return o;
    }

    private static WzdTransformer run(WzdTransformer t, String pass, KeyPair kp) throws WzdException {
        return run(t, pass, kp, null);
    }

    /** Keys and runs {@code t} as CommandLineMode's do*Transform and transform() do. */
    private static WzdTransformer run(WzdTransformer t, String pass, KeyPair kp, WzdCallbackHandler h) throws WzdException {
        // A null passphrase gives a null array, so key-only runs and the keyless failure case go
        // through the same path; stretching starts only when the transformer offers a stretch
        // bundle.
        Pass[] pp = pass != null ? new Pass[] { Pass.mkpass(pass) } : null;
        if (pp != null && t.getStretchBundle() != null)
            pp[0].startStretching(t.getStretchBundle());
        t.setPassphrases(pp);
        // Enciphering takes only the recipients' public keys, while deciphering is given the whole
        // pair, or null, so it can use the private key.
        if (t.getMode().isEnciphering())
            t.setCipheringKeys(kp != null ? new PublicKey[] { kp.getPublic() } : null);
        else
            t.setDecipheringKey(kp);
        t.setHandler(h);
        t.setSecureRandomProvider(CRYPTO);
        t.setMessageDigestProvider(CRYPTO);
        t.setKeyUtilitiesProvider(CRYPTO.keyUtils());
        // Each step may throw WzdException, which reaches the test uncaught; the keyless test in
        // this class depends on that.
        t.checkInputs();
        t.prepareDestinations();
        t.doSafetyChecks();
        t.doTransform();
        return t;
    }

    /**
     * The destination is null, and the tests then find the output beside the input, e.g. a.txt
     * becomes a.txt.wzd in dir.
     */
    private WzdTransformer encrypt(String name, WzdTransformer.Options o, String pass, KeyPair kp) throws WzdException {
        return run(WzdTransformer.getEncrypting(files(name), null, CRYPTO.keyUtils().getCurrentKeySize(),
                CRYPTO.getCiphers(WzdException.class), o), pass, kp);
    }

    private WzdTransformer decrypt(String name, Path to, WzdTransformer.Options o, String pass, KeyPair kp) throws Exception {
        // The folder is made beforehand so count() can list it even when decryption fails and
        // writes nothing; Files.list throws on a missing folder.
        Files.createDirectories(to);
        return run(WzdTransformer.getDecrypting(files(name), to.toString(), CRYPTO.getCiphers(WzdException.class), o), pass, kp);
    }

    private byte[] write(String name, byte[] data) throws IOException {
        Path p = dir.resolve(name);
        Files.createDirectories(p.getParent());
        Files.write(p, data);
        return data;
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        // Seeding with the length makes the same n always give the same bytes; such noise hardly
        // compresses, unlike text().
        new Random(n).nextBytes(b);
        return b;
    }

    private static byte[] text(int lines) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines; ++i)
            sb.append("line ").append(i).append(" of some rather repetitive text\n");
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static KeyPair rsa() throws Exception {
        // A new 2048-bit RSA pair on each call, so a second call yields a key unrelated to the
        // first.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        return g.generateKeyPair();
    }

    private static boolean contains(byte[] hay, byte[] needle) {
        // ISO-8859-1 maps each byte to exactly one char and back, so String.contains acts as a
        // byte-substring search.
        return new String(hay, StandardCharsets.ISO_8859_1).contains(new String(needle, StandardCharsets.ISO_8859_1));
    }

    private static long count(Path d) throws IOException {
        // try-with-resources closes the directory stream that Files.list holds open.
        try (Stream<Path> s = Files.list(d)) {
            return s.count();
        }
    }

    @Test
    void passphraseEncryptsAndDecryptsBackWithMetadataExport() throws Exception {
        byte[] plain = write("a.txt", text(3000));
        WzdTransformer.Options eo = opts();
        eo.meta = WzdMeta.newFromExpression("{T:Quarterly report; a:Ann Smith}");
        // With deleteInput and secureErase set, the plaintext must be gone once encryption
        // succeeds, which the next assertions check.
        eo.deleteInput = eo.secureErase = true;
        assertFalse(encrypt("a.txt", eo, "correct horse", null).isFailed());
        assertFalse(Files.exists(dir.resolve("a.txt")), "the input is erased once its encryption is saved");
        byte[] wzd = Files.readAllBytes(dir.resolve("a.txt.wzd"));
        // The first 40 plaintext bytes must not appear anywhere in the output.
        assertFalse(contains(wzd, Arrays.copyOf(plain, 40)), "output must be ciphertext");

        SysUtils.registerStartupData(null, dir); // as the program does at start: -m names are relative to it
        WzdTransformer.Options dopt = opts();
        // metaOutput receives the user metadata read back from the encrypted file; it is compared
        // below as a map.
        dopt.metaOutput = FileUtils.openOUTFILE("meta.txt");
        WzdTransformer d = decrypt("a.txt.wzd", dir.resolve("out"), dopt, "correct horse", null);
        assertFalse(d.isFailed(), () -> d.getErrors().toString());
        assertArrayEquals(plain, Files.readAllBytes(dir.resolve("out/a.txt")));
        // The expression's T and a keys must come back as TITLE and AUTHOR with the same values.
        assertEquals(Map.of(WzdMeta.UserMeta.TITLE, "Quarterly report", WzdMeta.UserMeta.AUTHOR, "Ann Smith"),
                WzdMeta.newFromFile(dir.resolve("meta.txt")).asMap());
    }

    @Test
    void filesAndFolderArchiveAndExpandWithAndWithoutCompression() throws Exception {
        byte[] a = write("a.txt", text(2000));
        byte[] b = write("b.bin", random(70_000));
        byte[] c = write("d/e/c.txt", text(10));
        // A fixed time far in the past cannot be confused with the time the expansion writes the
        // file.
        FileTime old = FileTime.fromMillis(1_500_000_000_000L);
        Files.setLastModifiedTime(dir.resolve("a.txt"), old);
        long[] sizes = new long[2];
        // Pass z=0 archives without compression and z=1 with it, from the same three inputs.
        for (int z = 0; z < 2; ++z) {
            WzdTransformer.Options ao = opts();
            ao.compress = z == 1;
            Path arc = dir.resolve("arc" + z + ".wza");
            WzdTransformer t = run(WzdTransformer.getArchiving(files("a.txt", "b.bin", "d"), arc.toString(),
                    CRYPTO.keyUtils().getCurrentKeySize(), CRYPTO.getCiphers(WzdException.class), ao), "pw", null);
            assertFalse(t.isFailed(), () -> t.getErrors().toString());
            sizes[z] = Files.size(arc);
            // b is noise, so its 40-byte prefix showing up would mean it was stored in the clear.
            assertFalse(contains(Files.readAllBytes(arc), Arrays.copyOf(b, 40)));

            Path out = dir.resolve("x" + z);
            // an existing folder of the archive is entered, not a reason to stop
            Files.createDirectories(out.resolve("d"));
            WzdTransformer.Options xo = opts();
            // restoreAttrs brings back the modification time, checked on a.txt below.
            xo.restoreAttrs = true;
            WzdTransformer x = run(WzdTransformer.getExpanding(files(arc.getFileName().toString()), out.toString(),
                    CRYPTO.getCiphers(WzdException.class), xo), "pw", null);
            assertFalse(x.isFailed(), () -> x.getErrors().toString());
            assertArrayEquals(a, Files.readAllBytes(out.resolve("a.txt")));
            assertArrayEquals(b, Files.readAllBytes(out.resolve("b.bin")));
            assertArrayEquals(c, Files.readAllBytes(out.resolve("d/e/c.txt")));
            assertEquals(old, Files.getLastModifiedTime(out.resolve("a.txt")));
        }
        // The text inputs (about 80,000 bytes for a.txt) must shrink the archive by more than
        // 50,000 bytes; the random b.bin contributes nothing to the saving.
        assertTrue(sizes[1] < sizes[0] - 50_000, "compression must shrink the text: " + sizes[0] + " vs " + sizes[1]);
    }

    @Test
    void archiveCancelledBetweenEntriesIsNotKept() throws Exception {
        write("a.txt", text(10));
        write("b.txt", text(10));
        Path arc = dir.resolve("arc.wza");
        WzdTransformer t = WzdTransformer.getArchiving(files("a.txt", "b.txt"), arc.toString(),
                CRYPTO.keyUtils().getCurrentKeySize(), CRYPTO.getCiphers(WzdException.class), opts());
        // the user presses Cancel once the first entry is written
        boolean[] cancelled = { false };
        // The first "file_processed" event sets the flag, and isCancelled then reports true to the
        // transformer before the next entry.
        t.addPropertyChangeListener("file_processed", e -> cancelled[0] = true);
        // Every question the handler can be asked is answered with a refusal.
        run(t, "pw", null, new WzdCallbackHandler() {
            @Override public UserChoice confirmOverwrite(Path dest) { return UserChoice.NEVER; }
            @Override public UserChoice ignorePossibleE17(Path output) { return UserChoice.NO; }
            @Override public UserChoice flattenAndRandom(String entryName, Path dest) { return UserChoice.NEVER; }
            @Override public boolean isCancelled() { return cancelled[0]; }
            @Override public boolean continueAfterNotOverwrite(int notOverwritten, int remaining) { return false; }
            @Override public void permWarning(String message) { }
        });
        assertTrue(cancelled[0]);
        // dir must hold just a.txt and b.txt: no archive and no temporary.
        assertEquals(2, count(dir), "only the inputs stay: a partly written archive must not be left as if it were whole");
    }

    @Test
    void filesInFoldersEncryptIntoADestinationFolderAndAKeylessRunLeavesNoFiles() throws Exception {
        write("a.txt", text(5));
        write("d/e/c.txt", text(5));
        Path enc = dir.resolve("enc");
        // With a destination folder, the relative layout d/e of the second input is rebuilt under
        // enc.
        WzdTransformer t = run(WzdTransformer.getEncrypting(files("a.txt", "d/e/c.txt"), enc.toString(),
                CRYPTO.keyUtils().getCurrentKeySize(), CRYPTO.getCiphers(WzdException.class), opts()), "pw", null);
        assertFalse(t.isFailed(), () -> t.getErrors().toString());
        assertTrue(Files.isRegularFile(enc.resolve("a.txt.wzd")) && Files.isRegularFile(enc.resolve("d/e/c.txt.wzd")));

        Path none = dir.resolve("none");
        // No passphrase and no key makes run throw; Files.walk below also throws if none is
        // missing, so the folder must exist, but may hold no regular file.
        assertThrows(WzdException.class, () -> run(WzdTransformer.getEncrypting(files("a.txt", "d/e/c.txt"), none.toString(),
                CRYPTO.keyUtils().getCurrentKeySize(), CRYPTO.getCiphers(WzdException.class), opts()), null, null));
        try (Stream<Path> s = Files.walk(none)) {
            assertTrue(s.noneMatch(Files::isRegularFile), "no output or temporary may be left");
        }
    }

    @Test
    void certificateRecipientDecryptsWithItsPrivateKey() throws Exception {
        KeyPair kp = rsa();
        byte[] plain = write("c.bin", random(5000));
        // Only the RSA public key is used here, with no passphrase.
        assertFalse(encrypt("c.bin", opts(), null, kp).isFailed());
        WzdTransformer d = decrypt("c.bin.wzd", dir.resolve("out"), opts(), null, kp);
        assertFalse(d.isFailed(), () -> d.getErrors().toString());
        assertArrayEquals(plain, Files.readAllBytes(dir.resolve("out/c.bin")));
    }

    @Test
    void wrongPassphraseOrKeyIsRefusedAsBadKeyLeavingNoOutput() throws Exception {
        KeyPair kp = rsa();
        write("s.txt", text(50));
        // The file is keyed to both the passphrase and the key pair; each decrypt below offers one
        // wrong credential of one kind.
        assertFalse(encrypt("s.txt", opts(), "right one", kp).isFailed());
        Path out = dir.resolve("out");
        WzdTransformer byPass = decrypt("s.txt.wzd", out, opts(), "wrong one", null);
        WzdTransformer byKey = decrypt("s.txt.wzd", out, opts(), null, rsa());
        for (WzdTransformer d : new WzdTransformer[] { byPass, byKey }) {
            assertTrue(d.isFailed());
            // Both failures must name "Lost Keys" among their errors.
            assertTrue(d.getErrors().stream().anyMatch(e -> e.contains("Lost Keys")), d.getErrors().toString());
        }
        // Both decrypts used the same out folder, which must still be empty.
        assertEquals(0, count(out), "no output or temporary may be left");
    }

    @Test
    void damagedFileIsRefusedByItsMacUnlessError17IsIgnored() throws Exception {
        byte[] plain = write("m.txt", text(400));
        assertFalse(encrypt("m.txt", opts(), "pw", null).isFailed());
        Path wzd = dir.resolve("m.txt.wzd");
        byte[] good = Files.readAllBytes(wzd);

        byte[] badMac = good.clone();
        // Only the lowest bit of the last byte is flipped; the test expects this to be reported as
        // a potential error 17.
        badMac[badMac.length - 1] ^= 1;
        Files.write(wzd, badMac);
        WzdTransformer.Options refuse = opts();
        // NEVER refuses the error 17 without asking, so the run fails and writes nothing.
        refuse.ignoreE17 = UserChoice.NEVER;
        WzdTransformer d = decrypt("m.txt.wzd", dir.resolve("o1"), refuse, "pw", null);
        assertTrue(d.isFailed());
        assertTrue(d.getWarnings().stream().anyMatch(w -> w.contains("potential error 17")), d.getWarnings().toString());
        assertTrue(d.getErrors().stream().anyMatch(e -> e.endsWith("Verification of file contents failed.")), d.getErrors().toString());
        assertEquals(0, count(dir.resolve("o1")));

        WzdTransformer.Options ignore = opts();
        // ALWAYS accepts it, and the output still matches since only that last byte changed.
        ignore.ignoreE17 = UserChoice.ALWAYS;
        assertFalse(decrypt("m.txt.wzd", dir.resolve("o2"), ignore, "pw", null).isFailed());
        assertArrayEquals(plain, Files.readAllBytes(dir.resolve("o2/m.txt")));

        // damage inside the encrypted body is never an error 17
        byte[] badBody = good.clone();
        badBody[good.length / 2] ^= 1;
        Files.write(wzd, badBody);
        // Even with ALWAYS, this run must fail and leave o3 empty.
        assertTrue(decrypt("m.txt.wzd", dir.resolve("o3"), ignore, "pw", null).isFailed());
        assertEquals(0, count(dir.resolve("o3")));
    }

    @Test
    void archiveEntryEscapingTheDestinationStopsTheExpansionOrIsFlattened() throws Exception {
        Path arc = dir.resolve("evil.wza");
        // The archive is written directly through WzdOutputStream so it can hold the entry name
        // "../escaped.txt", which points above the destination.
        StreamParams sp = new StreamParams() {
            @Override public CipherSource<WzdException> getCipherSource() { return CRYPTO.getCiphers(WzdException.class); }
            @Override public MessageDigestSource getMessageDigestSource() { return CRYPTO; }
            @Override public SecureRandomSource getSecureRandomSource() { return CRYPTO; }
            @Override public Hut8.Hut4 getKeyUtils() { return CRYPTO.keyUtils(); }
            @Override public WzdMeta getWzdMeta() { return null; }
            // random(32) is seeded by its length, so every call returns the same 32 bytes.
            @Override public byte[] getSalt() { return random(32); }
        };
        // One passphrase and no recipient keys, so the expansions below open it with "pw" alone.
        try (WzdOutputStream w = new WzdOutputStream(Files.newOutputStream(arc), 256, new Pass[] { Pass.mkpass("pw") }, null, sp)) {
            w.newEntry(WzdEntry.newEntry("../escaped.txt"));
            w.write("payload".getBytes(StandardCharsets.US_ASCII));
        }
        Path out = dir.resolve("out");
        // Default options stop the expansion; nothing may land in dir as escaped.txt.
        WzdTransformer stop = run(WzdTransformer.getExpanding(files("evil.wza"), out.toString(),
                CRYPTO.getCiphers(WzdException.class), opts()), "pw", null);
        assertTrue(stop.isFailed());
        assertFalse(Files.exists(dir.resolve("escaped.txt")));

        WzdTransformer.Options flatten = opts();
        // ALWAYS flattens the bad entry into out; the test checks only that one file there holds
        // the payload, not its name.
        flatten.flattenBadArchive = UserChoice.ALWAYS;
        assertFalse(run(WzdTransformer.getExpanding(files("evil.wza"), out.toString(),
                CRYPTO.getCiphers(WzdException.class), flatten), "pw", null).isFailed());
        assertFalse(Files.exists(dir.resolve("escaped.txt")));
        List<Path> got;
        try (Stream<Path> s = Files.list(out)) {
            got = s.collect(Collectors.toList());
        }
        assertEquals(1, got.size());
        assertEquals("payload", Files.readString(got.get(0)));
    }
}
