/*
 * Launches the program with the secure-delete option on one file and one folder, accepts the
 * confirmation prompt, and waits for the progress window to report completion. It then checks that
 * no file list window was opened and that both files are gone.
 */
package mivelia.wizard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import mivelia.testutil.Gui;

/** {@code --secure-delete=excl FILES}: asks, then erases in a progress window of its own. */
@Timeout(120)
class SecureDeleteOptionIT {
    @Test
    void eraseOnlyAfterConfirming() {
        Path dir = MainWin.dir("secdel/data");
        // The folder sub is passed on the command line, not b.txt itself, so b.txt is reached only
        // through its folder.
        Path a = MainWin.write(dir.resolve("a.txt"), "secret a\n"), b = MainWin.write(dir.resolve("sub/b.txt"), "secret b\n");
        MainWin.launch("secdel", "--secure-delete=excl", a.toString(), dir.resolve("sub").toString());
        MainWin.press(MainWin.dialogSaying("Delete these 3 files securely?"), "Delete");
        // The frame found here is taken as the progress window, since the main window is not
        // expected to open.
        Gui.waitFor(() -> Gui.mainFrame() != null && MainWin.text(Gui.mainFrame()).contains("*** All files removed."), 60);
        JFrame progress = Gui.mainFrame();
        // No JList anywhere means the program went straight from the prompt to erasing.
        assertTrue(Gui.all(javax.swing.JList.class, l -> true).isEmpty(), "a file list was shown");
        // The progress window's text becomes the failure message, so a leftover file is reported
        // together with the eraser's log.
        assertFalse(Files.exists(a) || Files.exists(b), MainWin.text(progress));
    }
}
