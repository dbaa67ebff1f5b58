/*
 * Runs the split/concatenate worker and the MIME wrap worker directly as SwingWorkers, with no
 * window, on random files in a temporary folder. Each round trip must give back the original
 * bytes. run starts a worker and waits at most 60 seconds for its result, so a worker failure
 * surfaces as an exception from get. split names its pieces after the source with a .part suffix,
 * and join feeds them back, in list order, into one output file.
 */
package mivelia.ui.bits;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mivelia.io.EWFile;
import mivelia.ui.FileSplitParameters.SplittingRule;
import mivelia.ui.FileSplitParameters.SuffixStyle;

/** Split, concatenate and MIME wrap/unwrap as GuiMode drives their workers, without a window. */
class SplitAndWrapTest {
    @TempDir
    Path dir;

    private byte[] source(String name, int n) throws Exception {
        byte[] b = new byte[n];
        // Seeding with the size makes each file's content the same on every run.
        new Random(n).nextBytes(b);
        Files.write(dir.resolve(name), b);
        return b;
    }

    /**
     * get rethrows any failure of the worker wrapped in ExecutionException, and a timeout as
     * TimeoutException, either of which fails the test.
     */
    private static <T> T run(javax.swing.SwingWorker<T, ?> w) throws Exception {
        w.execute();
        return w.get(60, TimeUnit.SECONDS);
    }

    private List<EWFile> split(String name, SuffixStyle style, Object start, SplittingRule rule, Number n) throws Exception {
        // The list collects the pieces written; the prefix is the source name plus a dot, giving
        // names such as big.bin.1.part.
        return run(new FileSplitConcatSW(new ArrayList<>(), EWFile.newResolveNameAgainstBase(dir, name),
                dir.resolve(name + "."), ".part", style, start, rule, n));
    }

    private byte[] join(List<EWFile> pieces, String out) throws Exception {
        // This three-argument form concatenates the pieces, in array order, into out.
        run(new FileSplitConcatSW(null, pieces.toArray(EWFile.EMPTYARRAY), dir.resolve(out)));
        return Files.readAllBytes(dir.resolve(out));
    }

    private static List<Long> sizes(List<EWFile> pieces) {
        return pieces.stream().map(EWFile::getFileSize).collect(Collectors.toList());
    }

    @Test
    void splitByCountOrSizeAndConcatenateGiveTheOriginalBack() throws Exception {
        byte[] big = source("big.bin", 100_000);
        List<EWFile> three = split("big.bin", SuffixStyle.NUMERIC, 1, SplittingRule.FIXED_OUTPUT_COUNT, 3);
        assertEquals(List.of("big.bin.1.part", "big.bin.2.part", "big.bin.3.part"),
                three.stream().map(f -> f.getFullPath().getFileName().toString()).collect(Collectors.toList()));
        // 100000 / 3 is 33333 with 1 byte left over, which goes to the last piece: 33333 + 33333 +
        // 33334.
        assertEquals(List.of(33_333L, 33_333L, 33_334L), sizes(three));
        assertArrayEquals(big, join(three, "joined3"));

        List<EWFile> bySize = split("big.bin", SuffixStyle.ALPHA, "", SplittingRule.BY_PIECE_SIZE, 30_000L);
        // Three pieces of 30000 take 90000 bytes and leave a 10000-byte fourth; with alphabetic
        // suffixes started from an empty value, the fourth piece is named d.
        assertEquals(List.of(30_000L, 30_000L, 30_000L, 10_000L), sizes(bySize));
        assertTrue(Files.exists(dir.resolve("big.bin.d.part")));
        assertArrayEquals(big, join(bySize, "joined4"));
    }

    @Test
    void mimeWrapAndUnwrapRoundTripAndADamagedWrapIsRefused() throws Exception {
        byte[] data = source("data.bin", 50_000);
        Path wrapped = dir.resolve("data.txt"), back = dir.resolve("back.bin");
        // The worker returns the path it wrote; true selects wrapping and false unwrapping.
        assertEquals(wrapped, run(new EEEncodeSW(dir.resolve("data.bin"), "my data.bin", wrapped, true)));
        List<String> lines = Files.readAllLines(wrapped, StandardCharsets.US_ASCII);
        assertEquals("##### MIME BEGINS", lines.get(0));
        // The stored name has its space replaced by an underscore.
        assertTrue(lines.get(1).startsWith("##### my_data.bin "), lines.get(1));
        assertEquals("##### MIME ENDS", lines.get(lines.size() - 1));
        // No line is longer than 76 characters, the MIME limit for encoded lines.
        assertTrue(lines.stream().allMatch(l -> l.length() <= 76), "MIME lines");

        assertEquals(back, run(new EEEncodeSW(wrapped, "data.txt", back, false)));
        assertArrayEquals(data, Files.readAllBytes(back));

        // Swapping A and B keeps the line valid Base64 but changes the decoded bytes, so only the
        // stored checksum can catch it.
        char[] body = lines.get(10).toCharArray();
        body[5] = body[5] == 'A' ? 'B' : 'A';
        lines.set(10, new String(body));
        Files.write(wrapped, lines, StandardCharsets.US_ASCII);
        // A refused unwrap returns null instead of a path.
        assertNull(run(new EEEncodeSW(wrapped, "data.txt", dir.resolve("bad.bin"), false)), "the stored CRC must catch it");
    }
}
