/*
 * Runs the built jar in a child JVM inside a given folder and collects its exit code, standard
 * output and standard error, and runs the JDK's keytool, each with a timeout. Both use the
 * java.home of the test JVM to find their binaries.
 */
package mivelia.testutil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the built jar in a child JVM, as a user runs it, in a given folder; and the JDK's keytool. */
public final class Jar {
    /**
     * Resolved against the test JVM's working directory when the class loads.
     */
    public static final Path JAR = Paths.get("target", "security.jar").toAbsolutePath();

    public final int exit;
    public final String out, err;

    private Jar(int exit, String out, String err) {
        this.exit = exit;
        this.out = out;
        this.err = err;
    }

    /** Runs {@code java -jar security.jar args} in {@code dir} with {@code stdin} as input (may be null). */
    public static Jar run(Path dir, String stdin, String... args) throws IOException, InterruptedException {
        // user.home is pointed at dir/home so the child's preferences and files stay inside the
        // test folder, and headless mode keeps it from opening windows.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + dir.resolve("home"), "-Djava.awt.headless=true",
                "-jar", JAR.toString()));
        cmd.addAll(Arrays.asList(args));
        // Output goes to temporary files instead of pipes, so a child writing a lot cannot block
        // on a full pipe while this thread waits for it.
        Path o = Files.createTempFile("jar", ".out"), e = Files.createTempFile("jar", ".err");
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile())
                .redirectOutput(o.toFile()).redirectError(e.toFile());
        if (stdin == null)
            pb.redirectInput(new File("/dev/null"));
        Process p = pb.start();
        if (stdin != null) {
            p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
            // Closing the stream signals end of input after the given text.
            p.getOutputStream().close();
        }
        // After 120 seconds the child is killed and an IOException is thrown naming the command.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IOException("timed out: " + cmd);
        }
        Jar r = new Jar(p.exitValue(), new String(Files.readAllBytes(o), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(e), StandardCharsets.UTF_8));
        Files.delete(o);
        Files.delete(e);
        return r;
    }

    /** Runs the JDK's keytool with {@code args} in {@code dir}; fails unless it succeeds. */
    public static void keytool(Path dir, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(Arrays.asList(args));
        // keytool's standard error is merged into its output and both are discarded; only the exit
        // code is checked.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The || short-circuits, so exitValue is read only after the process has ended within 60
        // seconds.
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
            throw new AssertionError("keytool failed: " + cmd);
    }

    @Override
    public String toString() {
        return "exit " + exit + "\n--- stdout\n" + out + "--- stderr\n" + err;
    }
}
