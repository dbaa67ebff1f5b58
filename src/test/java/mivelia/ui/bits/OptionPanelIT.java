package mivelia.ui.bits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mivelia.Constants.LocalStatus;
import mivelia.testutil.Gui;

/** Option panels shown in the program's window: conclusion and veto, and the split panel's refusals. */
class OptionPanelIT {
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        Gui.start(Files.write(dir.resolve("big.bin"), new byte[1000]).toString());
    }

    @Test
    void panelWaitsUntilAConclusionNoConsumerVetoes() throws Exception {
        List<OptionPanel.OptPanelStatus> seen = new ArrayList<>();
        JFrame f = Gui.mainFrame();
        Component oldGlass = f.getGlassPane();
        FileOptionPanel p = Gui.onEdt(() -> {
            FileOptionPanel fp = new FileOptionPanel("Save where?", JFileChooser.FILES_ONLY, null, null, 1, false);
            fp.addStatusConsumer(c -> {
                seen.add(c.status());
                if (seen.size() == 1)
                    c.dontCloseSourcePanel();
            });
            f.setGlassPane(fp);
            return fp;
        });
        CompletableFuture<LocalStatus> wait = CompletableFuture.supplyAsync(p::showPanelWait);
        Gui.waitFor(p::isShowing, 30);
        Gui.onEdt(() -> { p.setFilename(dir.resolve("out.bin")); return null; });
        click(p, OptionPanel.OptPanelStatus.ADVANCE);
        assertEquals(List.of(OptionPanel.OptPanelStatus.ADVANCE), seen);
        assertTrue(p.isShowing(), "a vetoed conclusion closed the panel");
        assertFalse(wait.isDone());

        // a message set off the event thread shows (as "Cancelling..." does on a progress panel)
        new Thread(() -> p.setMessage("Working on it")).start();
        Gui.waitFor(() -> !Gui.all(JLabel.class, l -> String.valueOf(l.getText()).contains("Working on it")).isEmpty(), 30);

        click(p, OptionPanel.OptPanelStatus.ADVANCE);
        assertEquals(LocalStatus.OKAY, wait.get());
        assertFalse(p.isShowing());
        assertEquals(dir.resolve("out.bin"), p.getPath());

        wait = CompletableFuture.supplyAsync(p::showPanelWait);
        Gui.waitFor(p::isShowing, 30);
        click(p, OptionPanel.OptPanelStatus.CANCEL);
        assertEquals(LocalStatus.CANCEL, wait.get());
        assertEquals("", Gui.onEdt(() -> p.filePanel.getTextField().getText()));
        Gui.onEdt(() -> { f.setGlassPane(oldGlass); return null; });
    }

    private static void click(OptionPanel p, OptionPanel.OptPanelStatus s) {
        JButton b = p.getStatusButtonMap().get(s);
        Gui.waitFor(b::isEnabled, 30);
        Gui.onEdt(() -> { b.doClick(); return null; });
    }

    @Test
    void splitPanelRefusesPieceSizesAndCountsItCannotUse() {
        Gui.action("fileSplit");
        // the 8 MiB default is larger than this file allows (1000 - 128 bytes)
        refused("meaningfully smaller");
        Gui.type(JTextField.class, 0, "KiB");
        refused("valid byte size");
        Gui.type(JTextField.class, 0, "100");
        refused("at least 128 bytes");
        Gui.type(JTextField.class, 0, "500");
        accepted();

        rule("By file count");
        refused("should not reduce"); // 15 pieces of a 1000-byte file
        Gui.type(JTextField.class, 0, "1");
        refused("at least 2");
        Gui.type(JTextField.class, 0, "3");
        accepted();
        rule("By piece size");
        accepted();

        Gui.click("Cancel");
        Gui.waitFor(() -> Gui.all(AbstractButton.class, b -> "Next".equals(b.getText())).isEmpty(), 30);
    }

    private static void rule(String name) {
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
