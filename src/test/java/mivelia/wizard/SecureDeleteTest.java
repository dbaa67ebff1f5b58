/*
 * Calls the secure-delete routine directly. The first case passes a two-level folder tree and
 * checks that the files are overwritten before they are unlinked, that the folders go too, and
 * that the output reports completion. The second case passes a folder on its own, with its content
 * not listed. It checks that the folder stays, that it reaches the failure callback, and that the
 * output says why. Both calls share one crypto provider and one failure list.
 */
package mivelia.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mivelia.crypto.Hut8;
import mivelia.io.EWFile;

/** Secure deletion (-r excl) as CommandLineMode.doSecDelete runs it. */
class SecureDeleteTest {
    /**
     * The same provider is passed as both crypto arguments of each doSecDelete call.
     */
    static final Hut8 CRYPTO = Hut8.createCryptoProvider(null);

    @TempDir
    Path dir;

    @Test
    void filesAreOverwrittenThenRemovedBeforeTheirFolder() throws Exception {
        // 40,000 bytes of 'S' make any overwrite visible as a whole-array difference.
        byte[] secret = new byte[40_000];
        Arrays.fill(secret, (byte) 'S');
        Files.createDirectories(dir.resolve("d/e"));
        Files.write(dir.resolve("d/a.txt"), secret);
        Files.write(dir.resolve("d/e/b.txt"), secret);
        // a second name for a.txt's data shows what the eraser left in it
        Files.createLink(dir.resolve("seen"), dir.resolve("d/a.txt"));
        // The first element of the result is the list of EWFile built from "d" that doSecDelete
        // takes.
        List<EWFile> files = EWFile.newResolveNamesAgainstBase(dir, "d").getFirst();
        StringWriter out = new StringWriter();
        List<EWFile> failed = new ArrayList<>();
        // failed::add collects whatever the routine reports as not removed, and the output text
        // serves as the assertion message.
        assertTrue(CommandLineMode.doSecDelete(files, new PrintWriter(out), CRYPTO, CRYPTO, failed::add, true), out.toString());
        assertTrue(failed.isEmpty());
        assertFalse(Files.exists(dir.resolve("d")), out.toString());
        // The hard link still names a.txt's data after a.txt itself is gone, so equal length with
        // different bytes shows the data was overwritten in place rather than only unlinked.
        byte[] left = Files.readAllBytes(dir.resolve("seen"));
        assertEquals(secret.length, left.length);
        assertFalse(Arrays.equals(secret, left));
        assertTrue(out.toString().contains(" done"), out.toString());

        // a folder whose contents are not being erased stays, reported as failed
        Files.createDirectories(dir.resolve("k"));
        Files.write(dir.resolve("k/keep.txt"), secret);
        EWFile k = EWFile.newResolveNameAgainstBase(dir, "k");
        StringWriter out2 = new StringWriter();
        // The first call added nothing to failed, so afterwards it must hold exactly k: one entry
        // and nothing else.
        assertFalse(CommandLineMode.doSecDelete(List.of(k), new PrintWriter(out2), CRYPTO, CRYPTO, failed::add, true));
        assertEquals(List.of(k), failed);
        assertTrue(out2.toString().contains("(directory not empty)"), out2.toString());
        // keep.txt was not in the list, so its bytes must be untouched.
        assertTrue(Arrays.equals(secret, Files.readAllBytes(dir.resolve("k/keep.txt"))));
    }
}
