package mivelia.util.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mivelia.testutil.Jar;

/**
 * --run-platform on Linux through the desktop provider, called as EncryptionWizard.handleRunPlatform
 * calls it (in this JVM, whose program classes come from the built jar the script must name).
 */
class RunPlatformIT {
    @TempDir
    Path dir;

    @Test
    void helpListsGenscriptAndGenscriptWritesAWorkingWrapper() throws Exception {
        DesktopProvider oss = DesktopProvider.getInstance();
        assertEquals("Linux", oss.osLabel());
        List<String> opts = oss.getPlatformCLIOpts();
        assertEquals(0, opts.size() % 2, "flag/description pairs");
        assertTrue(opts.contains("genscript:FILE"), opts.toString());
        assertTrue(oss.isKnownPlatformOpt("genscript"));
        assertFalse(oss.isKnownPlatformOpt("install"));
        assertThrows(DesktopException.class, () -> oss.handlePlatformOpt("genscript", null));

        Path script = dir.resolve("ew");
        oss.handlePlatformOpt("genscript", script.toString());
        String text = Files.readString(script);
        assertTrue(text.startsWith("#!/bin/sh"), text);
        assertTrue(text.contains(Jar.JAR.toString()), text);
        assertTrue(Files.isExecutable(script));

        Process p = new ProcessBuilder(script.toString(), "--version").redirectErrorStream(true).start();
        p.getOutputStream().close();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.exitValue(), out);
        assertTrue(out.contains("3.5.7"), out);
    }
}
