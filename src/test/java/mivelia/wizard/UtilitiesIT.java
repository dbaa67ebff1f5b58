/*
 * Runs the program's own window through its menu actions to check split, concatenate, MIME wrap
 * and unwrap, and secure delete against a seeded 1000-byte file. The data folder and blob are made
 * once before any test, and the tests run in their declared order. The second and third tests
 * clear the file list before adding their own inputs. Each test fills wizard fields, presses
 * buttons, closes the confirmation dialog, then compares bytes on disk and the names in the list.
 */
package mivelia.wizard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.TestMethodOrder;

import mivelia.testutil.Gui;

/** The File menu's utilities (split, concatenate, MIME wrap and unwrap) and secure delete. */
@Timeout(120)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UtilitiesIT {
    static Path dir, blob;
    static byte[] bytes = new byte[1000];

    @BeforeAll
    static void start() throws Exception {
        dir = MainWin.dir("utilities/data");
        // The fixed seed gives the same content on every run, so a failure repeats.
        new Random(7).nextBytes(bytes);
        blob = Files.write(dir.resolve("blob.bin"), bytes);
        MainWin.start("utilities");
    }

    /** Waits for the result dialog saying {@code says} and closes it. */
    static void result(String says) {
        MainWin.press(MainWin.dialogSaying(says), "OK");
    }

    @Test @Order(1)
    void splitBySizeThenConcatenate() throws Exception {
        MainWin.add(1, blob.toFile());
        Gui.action("fileSplit");
        Gui.type(JTextField.class, 0, "300");
        Gui.click("Next");
        Gui.type(JTextField.class, 0, dir.resolve("piece_").toString());
        Gui.click("Next");
        Gui.click("Split");
        result("File was split into 4 pieces successfully.");
        // Splitting 1000 bytes at 300 gives three full pieces and a 100-byte remainder, since 3 ×
        // 300 + 100 = 1000.
        long[] sizes = { 300, 300, 300, 100 };
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < 4; ++i) {
            // Pieces carry letter suffixes, so i = 0..3 maps to piece_a through piece_d.
            Path p = dir.resolve("piece_" + (char) ('a' + i));
            assertEquals(sizes[i], Files.size(p), p.toString());
            joined.write(Files.readAllBytes(p));
        }
        // Joining the pieces in letter order must give back the original bytes exactly.
        assertArrayEquals(bytes, joined.toByteArray());
        MainWin.waitNames("piece_a", "piece_b", "piece_c", "piece_d");

        Path whole = dir.resolve("whole.bin");
        // Swing needs the selection change on the event thread, and the null return only satisfies
        // the callable.
        Gui.onEdt(() -> { MainWin.list().setSelectionInterval(0, 3); return null; });
        Gui.action("fileConcat");
        Gui.click("Next");
        Gui.type(JTextField.class, 0, whole.toString());
        Gui.click("Join");
        // Only part of the join message is matched.
        result("successfully");
        assertArrayEquals(bytes, Files.readAllBytes(whole));
    }

    @Test @Order(2)
    void mimeWrapThenUnwrap() throws Exception {
        Path wrapped = dir.resolve("blob.b64"), back = dir.resolve("back.bin");
        MainWin.clear();
        MainWin.add(1, blob.toFile());
        Gui.action("mimeWrap");
        Gui.type(JTextField.class, 0, wrapped.toString());
        Gui.click("OK");
        result("File was wrapped successfully.");
        String text = MainWin.read(wrapped);
        // The text itself is passed as the failure message, so a bad header shows the whole
        // output.
        assertTrue(text.startsWith("##### MIME BEGINS"), text);
        MainWin.waitNames("blob.b64");

        Gui.action("mimeUnwrap");
        Gui.type(JTextField.class, 0, back.toString());
        Gui.click("OK");
        result("File was unwrapped successfully.");
        assertArrayEquals(bytes, Files.readAllBytes(back));
        MainWin.waitNames("back.bin");
    }

    @Test @Order(3)
    void secureDelete() throws Exception {
        Path keep = MainWin.write(dir.resolve("keep.txt"), "keep\n"), doomed = MainWin.write(dir.resolve("doomed.txt"), "secret\n");
        MainWin.clear();
        MainWin.add(2, keep.toFile(), doomed.toFile());

        MainWin.select(doomed);
        Gui.action("scrubFile");
        MainWin.press(MainWin.dialogSaying("securely?"), "Cancel");
        // a cancelled erase ends by refreshing the list, which clears the selection
        Gui.waitFor(() -> MainWin.list().isSelectionEmpty(), 30);
        // A cancelled erase must leave the file on disk.
        assertTrue(Files.exists(doomed));

        MainWin.select(doomed);
        Gui.action("scrubFile");
        MainWin.press(MainWin.dialogSaying("securely?"), "Delete");
        // Once the delete finishes, only keep.txt remains listed, and the untouched file must
        // still exist.
        MainWin.waitNames("keep.txt");
        assertFalse(Files.exists(doomed));
        assertTrue(Files.exists(keep));
    }
}
