package mivelia.testutil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * A softhsm2 token, the software PKCS#11 token that stands in for a smart card. SOFTHSM2_CONF
 * (set by the pom) names DIR/softhsm2.conf; SunPKCS11 reads it when it first loads the library,
 * so a test makes its token before the program's first card probe in its JVM.
 */
public final class SoftHsm {
    public static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so", PIN = "123456";
    public static final Path DIR = Paths.get("target", "softhsm").toAbsolutePath();

    private SoftHsm() { }

    /** Writes the configuration with an emptied token folder {@code tokens}: no token yet. */
    public static void conf(String tokens) throws Exception {
        Path dir = DIR.resolve(tokens);
        if (Files.exists(dir))
            try (Stream<Path> s = Files.walk(dir)) {
                s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        Files.createDirectories(dir);
        Files.write(DIR.resolve("softhsm2.conf"),
                ("directories.tokendir = " + dir + "\nobjectstore.backend = file\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Makes a token in folder {@code tokens} holding an RSA key "Key Management Key" and its
     * certificate "Key Management Cert" (CN=Test Key Management, DER in DIR/cert.der); PIN is PIN.
     */
    public static void token(String tokens) throws Exception {
        conf(tokens);
        run("softhsm2-util", "--init-token", "--free", "--label", "EWTEST", "--so-pin", "87654321", "--pin", PIN);
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365", "-subj",
                "/CN=Test Key Management", "-keyout", "key.pem", "-out", "cert.pem");
        run("openssl", "pkcs8", "-topk8", "-nocrypt", "-in", "key.pem", "-outform", "DER", "-out", "key.der");
        run("openssl", "x509", "-in", "cert.pem", "-outform", "DER", "-out", "cert.der");
        run("pkcs11-tool", "--module", MODULE, "--login", "--pin", PIN, "--write-object", "key.der",
                "--type", "privkey", "--id", "01", "--label", "Key Management Key", "--usage-decrypt");
        run("pkcs11-tool", "--module", MODULE, "--login", "--pin", PIN, "--write-object", "cert.der",
                "--type", "cert", "--id", "01", "--label", "Key Management Cert");
    }

    private static void run(String... cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(DIR.toFile()).redirectErrorStream(true);
        pb.environment().put("SOFTHSM2_CONF", DIR.resolve("softhsm2.conf").toString());
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), String.join(" ", cmd) + "\n" + out);
    }
}
