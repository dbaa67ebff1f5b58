/*
 * Drives the file split options in the program's real window on a 1000-byte temporary file. It
 * types into the size or count field and flips the splitting-rule radio buttons, then reads each
 * refusal from the Next button's tooltip. The helpers wait up to 30 seconds for Next to change
 * state rather than reading it at once. Cancel at the end closes the wizard, which is confirmed
 * once no Next button remains.
 */
package mivelia.ui.bits;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mivelia.testutil.Gui;

/** Option panels shown in the program's window: the split panel's refusals. */
class OptionPanelIT {
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // The file is written before Gui.start so its path can be the program's argument; its 1000
        // bytes make every size rule easy to cross.
        Gui.start(Files.write(dir.resolve("big.bin"), new byte[1000]).toString());
    }

    @Test
    void splitPanelRefusesPieceSizesAndCountsItCannotUse() {
        Gui.action("fileSplit");
        // the 8 MiB default is larger than this file allows (1000 - 128 bytes)
        refused("meaningfully smaller");
        Gui.type(JTextField.class, 0, "KiB");
        refused("valid byte size");
        Gui.type(JTextField.class, 0, "100");
        // 100 bytes is under the 128-byte minimum piece, so 500 is the first size accepted here.
        refused("at least 128 bytes");
        Gui.type(JTextField.class, 0, "500");
        accepted();

        rule("By file count");
        refused("should not reduce"); // 15 pieces of a 1000-byte file
        Gui.type(JTextField.class, 0, "1");
        // A count of 1 would not split the file at all; 3 is accepted.
        refused("at least 2");
        Gui.type(JTextField.class, 0, "3");
        accepted();
        rule("By piece size");
        // Returning to the size rule is accepted again, so the count refusal does not carry over.
        accepted();

        Gui.click("Cancel");
        // The wizard has closed once no Next button can be found.
        Gui.waitFor(() -> Gui.all(AbstractButton.class, b -> "Next".equals(b.getText())).isEmpty(), 30);
    }

    private static void rule(String name) {
        // The click runs on the event thread and fires the radio button's listeners as a user's
        // click would.
        JRadioButton b = Gui.all(JRadioButton.class, r -> r.getText().contains(name)).get(0);
        Gui.onEdt(() -> { b.doClick(); return null; });
    }

    private static AbstractButton next() {
        return Gui.all(AbstractButton.class, b -> "Next".equals(b.getText())).get(0);
    }

    private static void refused(String why) {
        AbstractButton next = next();
        Gui.waitFor(() -> !next.isEnabled(), 30);
        assertTrue(next.getToolTipText().contains(why), next.getToolTipText());
    }

    private static void accepted() {
        AbstractButton next = next();
        Gui.waitFor(next::isEnabled, 30);
    }
}
