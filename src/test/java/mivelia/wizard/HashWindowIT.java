/*
 * Launches the program with two --hash options and two files in windowed mode, and waits until
 * both file info windows have finished. Each window's SHA-1 and SHA-256 lines are compared with
 * digests computed here by MessageDigest, and no main frame may appear.
 */
package mivelia.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import mivelia.testutil.Gui;
import mivelia.ui.FileInfoDialog;

/** {@code --hash} in the windowed mode: one file info window per file, no main window. */
@Timeout(120)
class HashWindowIT {
    /**
     * Lowercase hex, two digits per byte, the form the windows show.
     */
    static String hex(String alg, String text) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance(alg).digest(text.getBytes(StandardCharsets.UTF_8)))
            b.append(String.format("%02x", x));
        return b.toString();
    }

    @Test
    void hashOptionOpensFileInfoWindows() throws Exception {
        Path dir = MainWin.dir("hash/data");
        Path one = MainWin.write(dir.resolve("one.txt"), "first\n"), two = MainWin.write(dir.resolve("two.txt"), "second\n");
        MainWin.launch("hash", "--usermode=gui", "--hash=sha1", "--hash=sha256", one.toString(), two.toString());
        Gui.waitFor(() -> FileInfoDialog.getActiveDialogs().size() == 2 && FileInfoDialog.getActiveDialogs().stream()
                .allMatch(d -> d.isShowing() && !MainWin.text(d).contains("Calculating")), 60);
        assertNull(Gui.mainFrame());
        for (JDialog d : FileInfoDialog.getActiveDialogs()) {
            // The file name is the window title after its prefix, and it selects which content to
            // expect.
            String name = d.getTitle().replace("File Info:  ", ""), text = MainWin.text(d);
            String content = name.equals("one.txt") ? "first\n" : "second\n";
            List<String> lines = java.util.Arrays.asList(text.split("\n"));
            // Each digest sits on the line after its algorithm's label.
            assertEquals(hex("SHA-1", content), lines.get(lines.indexOf("SHA-1:") + 1), text);
            assertEquals(hex("SHA-256", content), lines.get(lines.indexOf("SHA-256:") + 1), text);
        }
    }
}
