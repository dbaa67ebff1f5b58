package mivelia.wizard.prefs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mivelia.Constants;
import mivelia.testutil.AtExit;
import mivelia.testutil.Jar;
import mivelia.ui.bits.OutputLocation;
import mivelia.util.FileUtils;
import mivelia.wizard.CommandLine;

/** Stored preferences: defaults, migration, listeners, saving at exit and the -C forms. */
class PrefsIT {
    /** A stored preferences file of the given serial holding one setting. */
    private static byte[] prefsFile(int serial, String key, String value) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE preferences SYSTEM \"http://java.sun.com/dtd/preferences.dtd\">\n"
                + "<preferences EXTERNAL_XML_VERSION=\"1.0\"><root type=\"user\"><map/><node name=\"AFRL\"><map/>"
                + "<node name=\"EncryptionWizard\"><map><entry key=\"_pmgr_ser\" value=\"" + serial + "\"/>"
                + "<entry key=\"" + key + "\" value=\"" + value + "\"/></map></node></node></root></preferences>\n")
                .getBytes(UTF_8);
    }

    private static String read(Path p) throws Exception {
        return new String(Files.readAllBytes(p), UTF_8);
    }

    @Test
    void oldFileMigratedChangeHeardSavedAtExitAndReadBack(@TempDir Path dir) throws Exception {
        // the program's own file (no -C): a serial-2 file from an older version
        Path prefs = FileUtils.getConfigFile("prefs.xml");
        Files.createDirectories(prefs.getParent());
        Files.write(prefs, prefsFile(2, "files_ask_save", "true"));
        ConfigManager cfg = ConfigManager.createPreferences(Constants.CONFIG_TAG,
                new String[] { "config/basepref.properties" }, prefs, CommandLine.Results.emptyCommandLine(), false);

        assertEquals(OutputLocation.ASK, cfg.get_file_output());
        assertEquals("MD5,SHA-1,SHA-256", cfg.get_hash_defaults());
        assertEquals(0, cfg.prefStatusCategoryNum("hash_defaults"));

        BlockingQueue<Integer> heard = new LinkedBlockingQueue<>();
        cfg.addListener("aes", "test", (Integer v) -> heard.add(v));
        cfg.set_aes(128);
        assertEquals(128, heard.poll(30, TimeUnit.SECONDS));

        cfg.possiblySaveAtExit();
        assertEquals(0, AtExit.run("save preferences"));
        String saved = read(prefs);
        assertTrue(saved.contains("<entry key=\"_pmgr_ser\" value=\"4\"/>"), saved);
        assertTrue(saved.contains("<entry key=\"aes\" value=\"128\"/>"), saved);
        assertTrue(saved.contains("<entry key=\"file_output\" value=\"ASK\"/>"), saved);
        assertFalse(saved.contains("files_ask_save") || saved.contains("hash_defaults"), saved);

        // a new ConfigManager: the program reading that file through -C FILE
        Files.copy(prefs, dir.resolve("p.xml"));
        Jar r = Jar.run(dir, null, "-C", "p.xml", "--sys-info");
        assertTrue(r.out.contains("aes = ^128 ") && r.out.contains("file_output = ^ASK ")
                && r.out.contains("hash_defaults = MD5,SHA-1,SHA-256 "), r.toString());
    }

    @Test
    void configOptionFormsAndSessionOverrides(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("a.txt"), "a".getBytes(UTF_8));
        Path confDir = dir.resolve("home/.EncryptionWizard/config-" + Constants.CONFIG_TAG);

        // command-line overrides hold for the session only (marked '*')
        Jar r = Jar.run(dir, null, "-C", "p.xml", "-K128", "--hash-case=upper", "--hash-sep=:", "-D", "--sys-info");
        assertTrue(r.out.contains("aes = *128 ") && r.out.contains("hash_upper = *true ")
                && r.out.contains("hash_separator = *: ") && r.out.contains("post_proc_inputs = *DELETE "), r.toString());
        // -C FILE (relative to the working folder) is written at exit, without the overrides
        r = Jar.run(dir, null, "-C", "p.xml", "-K128", "--list-inputs=-", "a.txt");
        assertEquals(0, r.exit, r.toString());
        String saved = read(dir.resolve("p.xml"));
        assertTrue(saved.contains("<entry key=\"_pmgr_ser\" value=\"4\"/>") && !saved.contains("aes"), saved);
        // an older version's -C FILE is not migrated: -C turns conversion off
        Files.write(dir.resolve("old.xml"), prefsFile(2, "files_ask_save", "true"));
        r = Jar.run(dir, null, "-C", "old.xml", "--sys-info");
        assertTrue(r.out.contains("file_output = SAME "), r.toString());

        // empty -C: nothing saved...
        r = Jar.run(dir, null, "--config=", "--list-inputs=-", "a.txt");
        assertEquals(0, r.exit, r.toString());
        assertFalse(Files.exists(confDir.resolve("prefs.xml")));
        // ...and nothing loaded
        Files.createDirectories(confDir);
        Files.write(confDir.resolve("prefs.xml"), prefsFile(4, "aes", "128"));
        r = Jar.run(dir, null, "--config=", "--sys-info");
        assertTrue(r.out.contains("aes = 256 "), r.toString());
        // a stored choice that is not one of the setting's values is ignored, not fatal
        Files.write(confDir.resolve("prefs.xml"), prefsFile(4, "file_output", "SOMEWHERE"));
        r = Jar.run(dir, null, "--sys-info");
        assertTrue(r.exit == 0 && r.out.contains("file_output = SAME "), r.toString());

        // -C @@name: a file in the configuration folder; only the last name part is kept
        r = Jar.run(dir, null, "-C", "@@sub/my.xml", "--list-inputs=-", "a.txt");
        assertEquals(0, r.exit, r.toString());
        assertTrue(read(confDir.resolve("my.xml")).contains("_pmgr_ser"));
    }
}
