/*
 * Runs the built jar as a separate process in a fresh temporary directory for each test. Inputs
 * are written with file(), the jar's exit code, stdout and stderr are checked, and the files the
 * jar leaves behind are read back. The tests rely on exit code 0 for success, 2 for a failed
 * decryption and 3 for a bad command line. Relative names in the arguments must resolve against
 * that same directory, because file() and read() both resolve against dir.
 */
package mivelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mivelia.testutil.Jar;

/** Command-line jobs run from the built jar, as a user runs them (headless, so text mode). */
class CliIT {
    @TempDir
    Path dir;

    private Jar run(String stdin, String... args) throws Exception {
        return Jar.run(dir, stdin, args);
    }

    /** Runs the jar and checks its exit code. */
    private Jar exits(int exit, String... args) throws Exception {
        Jar r = run(null, args);
        // The message supplier prints the whole run, and it is built only when the assertion
        // fails.
        assertEquals(exit, r.exit, r::toString);
        return r;
    }

    private Path file(String name, String text) throws IOException {
        Path p = dir.resolve(name);
        // Creates the folders for nested names such as "dir/sub/c.txt"; for a plain name the
        // parent is dir itself. Files.write returns the path.
        Files.createDirectories(p.getParent());
        return Files.write(p, text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
    }

    @Test
    void informationOptionsPrintAndExitZero() throws Exception {
        assertTrue(exits(0, "--version").out.contains("Version "));
        Jar help = exits(0, "--help");
        // Plain --help must leave out --log=CONTROL, which only the verbose form -hv below shows.
        assertTrue(help.out.startsWith("Usage:") && help.out.contains("--encrypt") && !help.out.contains("--log=CONTROL"), help::toString);
        assertTrue(exits(0, "-hv").out.contains("--log=CONTROL"));
        assertTrue(exits(0, "--help-explain").out.contains("3\tproblem with the contents of the command line"));
        assertTrue(exits(0, "--sys-info").out.contains("== " + Constants.EW + " =="));
        assertTrue(exits(0, "--cryptotest").out.startsWith("AES/CBC/PKCS5Padding from "));
        Jar gui = exits(0, "-ugui", "-G");
        assertTrue(gui.err.contains("falling back to text") && gui.out.trim().split("\n").length == 1, gui::toString);
    }

    @Test
    void badCommandLinesPrintHelpOnStderrAndExit3() throws Exception {
        Jar bad = exits(3, "--bogus");
        assertTrue(bad.out.isEmpty() && bad.err.contains("Unknown option '--bogus'") && bad.err.contains("Usage:"), bad::toString);
        assertTrue(exits(3, "-e", "-d", "x").err.contains("both primary actions"));
    }

    @Test
    void encryptDecryptWithSeveralPassphrasesMetadataCompressionAndLog() throws Exception {
        // Makes 2000 copies of "line\n", or 10000 characters. The text repeats, so compression
        // must bring the encrypted file below that size.
        String big = String.join("", Collections.nCopies(2000, "line\n"));
        file("a.txt", big);
        file("b.txt", "bee");
        // Gives three passphrases in three spellings (separate argument, attached, long option).
        // Either passphrase must then open the files, and the log file must redact each spelling.
        exits(0, "-e", "-p", "alpha1", "-pbravo2", "--pass", "charlie3", "-c", "-m", "{T:My Title}", "-t", "enc", "-L", "f:run.log", "a.txt", "b.txt");
        assertTrue(Files.size(dir.resolve("enc/a.txt.wzd")) < big.length(), "compressed");
        assertTrue(read("run.log").contains("-p [REDACTED] -p[REDACTED] --pass [REDACTED]") && !read("run.log").contains("alpha1")
                && !read("run.log").contains("charlie3"));
        // Decrypts with the second passphrase. -D deletes the input and -m writes the metadata to
        // meta.txt; both are checked below.
        exits(0, "-d", "-p", "bravo2", "-D", "-m", "meta.txt", "enc/a.txt.wzd");
        exits(0, "-d", "--pass=alpha1", "enc/b.txt.wzd");
        assertEquals(big, read("enc/a.txt"));
        assertEquals("bee", read("enc/b.txt"));
        assertFalse(Files.exists(dir.resolve("enc/a.txt.wzd")), "-D deletes the input");
        assertTrue(read("meta.txt").contains("T:My Title"));
    }

    @Test
    void wrongPassphraseFailsWithExit2AndNoOutput() throws Exception {
        file("a.txt", "secret");
        exits(0, "-q", "-e", "-p", "right", "a.txt");
        assertTrue(exits(2, "-d", "-p", "wrong", "-t", "out.txt", "a.txt.wzd").out.contains("passphrase does not open"));
        // With -q the same failure must print nothing on stdout or stderr.
        Jar quiet = exits(2, "-q", "-d", "-p", "wrong", "-t", "out.txt", "a.txt.wzd");
        assertTrue(quiet.out.isEmpty() && quiet.err.isEmpty(), quiet::toString);
        assertFalse(Files.exists(dir.resolve("out.txt")));
    }

    @Test
    void damagedFileLeavesItsOutputOnlyWithNofaildelete() throws Exception {
        file("a.txt", String.join("", Collections.nCopies(2000, "line\n")));
        exits(0, "-q", "-e", "-p", "pw", "a.txt");
        byte[] d = Files.readAllBytes(dir.resolve("a.txt.wzd"));
        // Flips bits in the middle byte, so decryption fails partway through the file.
        d[d.length / 2] ^= 0x55;
        Files.write(dir.resolve("a.txt.wzd"), d);
        exits(2, "-q", "-d", "-p", "pw", "-t", "out.txt", "a.txt.wzd");
        exits(2, "-q", "-d", "-p", "pw", "--nofaildelete", "-t", "kept.txt", "a.txt.wzd");
        try (Stream<Path> s = Files.list(dir)) {
            // Without --nofaildelete the failed output out.txt is removed, so only kept.txt
            // remains from the two runs.
            assertEquals(List.of("a.txt", "a.txt.wzd", "home", "kept.txt"),
                    s.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList()));
        }
    }

    @Test
    void passphrasePromptOnStdinAndSecureDeleteOfInput() throws Exception {
        file("a.txt", "typed");
        // Stdin answers the passphrase prompt and its verification. -D erases the input, as shown
        // by "erasing" in the output.
        Jar enc = run("sec\nsec\n", "-e", "-D", "-r", "a.txt");
        assertTrue(enc.exit == 0 && enc.out.contains("Enter password: Verify password: ") && enc.out.contains("erasing"), enc::toString);
        assertFalse(Files.exists(dir.resolve("a.txt")));
        // Decryption prompts only once, so one line on stdin is enough.
        assertEquals(0, run("sec\n", "-d", "a.txt.wzd").exit);
        assertEquals("typed", read("a.txt"));
    }

    @Test
    void certificateEncryptionAndKeyStoreDecryption() throws Exception {
        // Creates a PKCS12 key store with an RSA key pair under pin123. The next command exports
        // its certificate for encryption.
        Jar.keytool(dir, "-genkeypair", "-alias", "me", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=me",
                "-storetype", "PKCS12", "-keystore", "me.p12", "-storepass", "pin123", "-validity", "30");
        Jar.keytool(dir, "-exportcert", "-alias", "me", "-keystore", "me.p12", "-storepass", "pin123", "-file", "me.crt");
        file("a.txt", "for me");
        exits(0, "-e", "-k", "me.crt", "-K", "128", "a.txt");
        // The header report must show the 128-bit key size requested with -K and a single
        // certificate slot.
        assertTrue(exits(0, "--file", "a.txt.wzd").out.contains("128-bit AES key, 0 passphrase and 1 certificate key slots"));
        // Overwrites the plaintext, so the check below shows that -o replaced it with the
        // decrypted content.
        file("a.txt", "stale");
        exits(0, "-d", "-k", "me.p12", "-P", "pin123", "--hmac-e17=ignore", "-o", "a.txt.wzd");
        assertEquals("for me", read("a.txt"));
    }

    @Test
    void archiveFilesAndFolderThenExpand() throws Exception {
        file("a.txt", "A");
        file("b.txt", "B");
        file("dir/sub/c.txt", "C");
        exits(0, "-aarc", "-p", "x", "a.txt", "b.txt", "dir");
        // Expanding into out must rebuild the folder's relative paths.
        exits(0, "-xout", "-p", "x", "arc.wza");
        assertEquals("A" + "B" + "C", read("out/a.txt") + read("out/b.txt") + read("out/dir/sub/c.txt"));
    }

    @Test
    void generatedPasswordsFollowTheirParameters() throws Exception {
        List<String> pw = exits(0, "-G3", "--genpass-param={12,2,2,0,1}").out.lines().collect(Collectors.toList());
        assertTrue(pw.size() == 3 && pw.stream().allMatch(p -> p.matches("[A-Za-z0-9]{12}")), pw::toString);
        String safe = exits(0, "-S20").out.trim();
        // The result must be 20 characters with at least one of the listed symbols, and none of o,
        // l, O, I, 1 or 0.
        assertTrue(safe.length() == 20 && safe.matches("[^olOI10]*[%_+:~@*$][^olOI10]*"), safe);
        file("a.txt", "A");
        file("b.txt", "B");
        exits(0, "-e", "-g", "pw.txt", "a.txt", "b.txt");
        // Each pw.txt line holds a passphrase, a tab and the file name, so line[0] is the
        // passphrase that was generated for b.txt.
        String[] line = read("pw.txt").lines().filter(l -> l.endsWith("\tb.txt")).findFirst().get().split("\t");
        Files.delete(dir.resolve("b.txt"));
        exits(0, "-d", "-p", line[0], "b.txt.wzd");
        assertEquals("B", read("b.txt"));
    }

    @Test
    void hashesWithCaseSeparatorVerboseAndOutfile() throws Exception {
        file("a.txt", "abc");
        // Defaults to SHA-256 printed as "name: hex" in lower case with no separator.
        assertEquals("a.txt: " + hex("SHA-256", "", false) + "\n", exits(0, "-H", "a.txt").out);
        // "-t h.txt" quoted as one word, as --help-explain allows; --verb abbreviates --verbose
        Jar r = exits(0, "-u", "--verb", "-H", "-Hmd5", "--hash-case=upper", "--hash-sep=:", "-t h.txt", "a.txt");
        // In verbose mode each line carries the algorithm in brackets. The output goes to h.txt,
        // which is why stdout holds no file name.
        assertEquals("a.txt [SHA-256]: " + hex("SHA-256", ":", true) + "\na.txt [MD5]: " + hex("MD5", ":", true) + "\n", read("h.txt"));
        assertFalse(r.out.contains("a.txt"));
    }

    @Test
    void configFileSetsHashFormat() throws Exception {
        file("a.txt", "abc");
        // Written in the java.util.prefs export format. The entry keys match PrCnf names, so -C
        // loads upper case and the "-" separator.
        file("c.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE preferences SYSTEM \"http://java.sun.com/dtd/preferences.dtd\">"
                + "<preferences><root type=\"user\"><map/><node name=\"AFRL\"><map/><node name=\"EncryptionWizard\"><map>"
                + "<entry key=\"hash_upper\" value=\"true\"/><entry key=\"hash_separator\" value=\"-\"/></map></node></node></root></preferences>");
        assertEquals("a.txt: " + hex("MD5", "-", true) + "\n", exits(0, "-C", "c.xml", "-Hmd5", "a.txt").out);
    }

    private static String hex(String alg, String sep, boolean upper) throws Exception {
        byte[] d = MessageDigest.getInstance(alg).digest("abc".getBytes(StandardCharsets.US_ASCII));
        // Formats each digest byte as two hex digits; a negative byte prints as its unsigned
        // value, so -1 gives "ff". The digits are joined with sep.
        return IntStream.range(0, d.length).mapToObj(i -> String.format(upper ? "%02X" : "%02x", d[i])).collect(Collectors.joining(sep));
    }

    @Test
    void inputNamesFromArgumentFilesMatchesAndAfterDoubleDash() throws Exception {
        file("sp ace.txt", "1");
        file("-dash.txt", "2");
        file("d/z.dat", "3");
        file("d/y.txt", "4");
        // The argument file quotes a name that contains a space and pulls in the nested file more.
        file("args", "--list-inputs \"sp ace.txt\" @more\n");
        file("more", "-M glob:*.dat:d\n");
        // The glob matches only d/z.dat and not d/y.txt. "-dash.txt" counts as a name only because
        // it comes after --.
        assertEquals("sp ace.txt\n-dash.txt\nd/z.dat\n", exits(0, "@args", "--", "-dash.txt").out);
    }

    @Test
    void runPlatformHelpAndWrapperScript() throws Exception {
        assertTrue(exits(0, "--run-platform=help").out.contains("genscript:FILE"));
        exits(0, "--run-platform=genscript:ew.sh");
        Path out = dir.resolve("ew.out");
        // Runs the generated script through sh. Stdout goes to ew.out and stderr is discarded.
        Process p = new ProcessBuilder("sh", "ew.sh", "--version").directory(dir.toFile()).redirectOutput(out.toFile())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Waits for the script for at most 60 seconds, then requires exit code 0.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0);
        assertTrue(read("ew.out").contains("Version "));
    }
}
