/*
 * Tests the main window's file list in the fixed order of their annotations. All tests share one
 * window, and each starts from the list the previous test left. Setup writes two folders of small
 * text files, turns e.txt into e.txt.wzd with the jar, and starts the window. The tests drive the
 * window through named actions, the file chooser, a drop, a clipboard paste and a synthetic double
 * click. They read results through the MainWin helpers, the status line, the actions' enabled
 * state and the file info window. The byte counts asserted below are the sums of the exact strings
 * written here.
 */
package mivelia.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.MenuElement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.TestMethodOrder;

import mivelia.testutil.Gui;
import mivelia.testutil.Jar;
import mivelia.ui.bits.DecoratedPanel;
import mivelia.wizard.ActionManager;

/** The main window's list: start-up state, adding, removing, refreshing, selecting, file info. */
@Timeout(120)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowIT {
    /**
     * Static because the window and its list persist from one ordered test to the next.
     */
    static JFrame frame;
    static Path data, more, enc;

    @BeforeAll
    static void start() throws Exception {
        // The data folder holds a.txt ("hello\n", 6 bytes) and sub/b.txt ("world\n", 6 bytes); the
        // more folder holds c.txt (6), d.txt (7) and e.txt.
        data = MainWin.dir("mainwindow/data");
        MainWin.write(data.resolve("a.txt"), "hello\n");
        MainWin.write(data.resolve("sub/b.txt"), "world\n");
        more = MainWin.dir("mainwindow/more");
        MainWin.write(more.resolve("c.txt"), "third\n");
        MainWin.write(more.resolve("d.txt"), "fourth\n");
        MainWin.write(more.resolve("e.txt"), "fifth\n");
        // Encrypting in place leaves e.txt beside e.txt.wzd; only the .wzd file is ever added to
        // the list.
        Jar r = Jar.run(more, null, "-e", "-p", "Blue-Canary-41-Meadow", "e.txt");
        assertEquals(0, r.exit, r.toString());
        enc = more.resolve("e.txt.wzd");
        frame = MainWin.start("mainwindow");
    }

    /** The label the list's backdrop and empty-list note are painted from. */
    static JLabel backdrop() throws Exception {
        // The label sits in the private field _plabel, which is reached by reflection, read from
        // the DecoratedPanel that contains the file list.
        java.lang.reflect.Field f = DecoratedPanel.class.getDeclaredField("_plabel");
        f.setAccessible(true);
        DecoratedPanel p = Gui.all(DecoratedPanel.class, x -> x.isAncestorOf(MainWin.list())).get(0);
        return (JLabel) f.get(p);
    }

    @Test @Order(1)
    void opensWithIconBackdropAndEmptyListNote() throws Exception {
        assertTrue(frame.getTitle().startsWith(mivelia.Constants.EW));
        // The icon images may be set after the frame shows, hence the wait before checking them.
        Gui.waitFor(() -> !frame.getIconImages().isEmpty(), 30);
        assertNotNull(backdrop().getIcon());
        assertTrue(backdrop().getText().contains("drag them into"), backdrop().getText());
        assertEquals("0 files (0 bytes), 0 selected", MainWin.status());
        assertFalse(ActionManager.getManager("GuiMode").getAction("encrypt").isEnabled());
    }

    @Test @Order(2)
    void addByDialogExpandsAFolder() throws Exception {
        // Choosing the data folder adds the folder, its sub folder and both files, 4 entries; "12
        // bytes" is 6 + 6 from the two files, so folders count as 0 bytes.
        Gui.action("addFile");
        Gui.choose(data.toFile());
        MainWin.waitNames("a.txt", "b.txt", "data", "sub");
        assertEquals("4 files (12 bytes), 0 selected", MainWin.status());
        // Once the list has entries, the backdrop's note text is null and encrypt becomes enabled.
        assertNull(backdrop().getText());
        assertTrue(ActionManager.getManager("GuiMode").getAction("encrypt").isEnabled());
    }

    @Test @Order(3)
    void dropAndPasteAddFiles() throws Exception {
        // drop returns the transfer handler's importData result, so true means the file list was
        // accepted.
        assertTrue(MainWin.drop(more.resolve("c.txt").toFile()));
        MainWin.waitNames("a.txt", "b.txt", "c.txt", "data", "sub");

        // A file manager's copy: a text/uri-list on the clipboard, pasted from the File menu.
        DataFlavor uris = new DataFlavor("text/uri-list;class=java.lang.String");
        // Builds a text/uri-list payload with CRLF line ends and a leading "#" comment line that
        // the paste has to skip; it carries d.txt and the encrypted e.txt.wzd.
        String text = "# copied\r\n" + more.resolve("d.txt").toUri() + "\r\n" + enc.toUri() + "\r\n";
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { uris }; }
            public boolean isDataFlavorSupported(DataFlavor f) { return uris.equals(f); }
            public Object getTransferData(DataFlavor f) { return text; }
        }, null);
        // The menu item is found by a recursive walk of the menu bar and clicked on the event
        // thread.
        Gui.onEdt(() -> { menuItem(frame.getJMenuBar(), "Paste files").doClick(); return null; });
        MainWin.waitNames("a.txt", "b.txt", "c.txt", "d.txt", "data", "e.txt.wzd", "sub");
        // Only the first 9 characters, "7 files (", are compared, since the byte total includes
        // the .wzd file, whose size comes from the encryption.
        assertEquals("7 files (", MainWin.status().substring(0, 9));
    }

    @Test @Order(4)
    void selectByKindAndStatusLine() {
        Gui.action("selectEncrypted");
        // The expected byte count is read from the .wzd file's real size on disk.
        Gui.waitFor(() -> MainWin.status().endsWith("1 selected (" + enc.toFile().length() + " bytes)"), 30);
        assertEquals(Arrays.asList(enc), selected());
        assertTrue(ActionManager.getManager("GuiMode").getAction("decrypt").isEnabled());

        Gui.action("selectUnencrypted");
        // The four plain files are a.txt, b.txt, c.txt and d.txt: 6 + 6 + 6 + 7 = 25 bytes. The
        // folders are not selected, since every selected path ends in ".txt".
        Gui.waitFor(() -> selected().size() == 4, 30);
        assertTrue(selected().stream().allMatch(p -> p.toString().endsWith(".txt")), selected().toString());
        assertTrue(MainWin.status().endsWith("4 selected (25 bytes)"), MainWin.status());
        assertFalse(ActionManager.getManager("GuiMode").getAction("decrypt").isEnabled());

        Gui.action("clearSelection");
        Gui.waitFor(() -> selected().isEmpty(), 30);
        assertTrue(MainWin.status().endsWith(", 0 selected"), MainWin.status());
    }

    @Test @Order(5)
    void removeAndRefresh() throws Exception {
        // Removing c.txt from the list must leave the file on disk. Deleting d.txt on disk and
        // refreshing must then drop it from the list.
        MainWin.select(more.resolve("c.txt"));
        Gui.action("remFile");
        MainWin.waitNames("a.txt", "b.txt", "d.txt", "data", "e.txt.wzd", "sub");
        assertTrue(Files.exists(more.resolve("c.txt")), "removing an entry must not touch the file");

        Files.delete(more.resolve("d.txt"));
        Gui.action("refresh");
        MainWin.waitNames("a.txt", "b.txt", "data", "e.txt.wzd", "sub");
    }

    @Test @Order(6)
    void doubleClickShowsFileInfoWithHashes() throws Exception {
        Path a = data.resolve("a.txt");
        MainWin.select(a);
        Gui.onEdt(() -> {
            // The event is placed 5 pixels inside the cell of a.txt, with a click count of 2, so
            // the list's double-click handling opens the info window.
            java.awt.Rectangle r = MainWin.list().getCellBounds(MainWin.listed().indexOf(a), MainWin.listed().indexOf(a));
            MainWin.list().dispatchEvent(new MouseEvent(MainWin.list(), MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, r.x + 5, r.y + 5, 2, false, MouseEvent.BUTTON1));
            return null;
        });
        // Hash fields show text starting with "Calc" while hashing runs; the wait ends once every
        // field has a result.
        Gui.waitFor(() -> !hashFields().isEmpty() && hashFields().stream().noneMatch(f -> f.getText().startsWith("Calc")), 60);
        JDialog info = (JDialog) javax.swing.SwingUtilities.getWindowAncestor(hashFields().get(0));
        assertEquals("File Info:  a.txt", info.getTitle());
        // Only fields whose label is MD5 or starts with SHA are checked. For each, MessageDigest
        // hashes the same "hello\n" bytes, and the result is compared as lowercase hex with every
        // non-hex character stripped from the shown text.
        int checked = 0;
        for (JTextField f : hashFields()) {
            String alg = labelBefore(f);
            if (!alg.startsWith("SHA") && !alg.equals("MD5"))
                continue;
            byte[] d = MessageDigest.getInstance(alg).digest("hello\n".getBytes(StandardCharsets.US_ASCII));
            StringBuilder hex = new StringBuilder();
            for (byte b : d)
                hex.append(String.format("%02x", b));
            assertEquals(hex.toString(), f.getText().replaceAll("[^0-9A-Fa-f]", "").toLowerCase(Locale.ROOT), alg);
            ++checked;
        }
        assertTrue(checked > 0, "no SHA/MD5 hash shown");

        // The gear's display options reformat the hashes of the open info window.
        javax.swing.AbstractButton gear = Gui.all(javax.swing.AbstractButton.class,
                b -> "Hash display options".equals(b.getToolTipText())).get(0);
        // Clicked through invokeLater, so this thread is not blocked if the gear opens a modal
        // dialog.
        javax.swing.SwingUtilities.invokeLater(gear::doClick);
        Gui.click("Uppercase");
        Gui.click("Close");
        // A field counts as upper case when it equals its upper-case form and differs from its
        // lower-case form, which also requires at least one letter.
        Gui.waitFor(() -> hashFields().stream().allMatch(f -> f.getText().equals(f.getText().toUpperCase(Locale.ROOT))
                && !f.getText().equals(f.getText().toLowerCase(Locale.ROOT))), 30);
        // The info window is disposed on the event thread so it is gone before any later test
        // runs.
        Gui.onEdt(() -> { info.dispose(); return null; });
    }

    /**
     * Returns the full paths of the selected entries, read on the event thread.
     */
    static List<Path> selected() {
        return Gui.onEdt(() -> {
            List<Path> out = new java.util.ArrayList<>();
            for (mivelia.io.EWFile f : MainWin.list().getSelectedValuesList())
                out.add(f.getFullPath());
            return out;
        });
    }

    static List<JTextField> hashFields() {
        // Hash fields are recognised as read-only text fields whose font family is Monospaced.
        return Gui.all(JTextField.class, f -> !f.isEditable() && f.getFont().getFamily().equals("Monospaced"));
    }

    /** The "ALG:" label on the field's row. */
    static String labelBefore(JTextField f) {
        java.awt.Container p = f.getParent();
        List<java.awt.Component> cs = Arrays.asList(p.getComponents());
        // The label is the component just before the field in its parent; the last character is
        // dropped, so "SHA-256:" gives "SHA-256".
        String t = ((JLabel) cs.get(cs.indexOf(f) - 1)).getText();
        return t.substring(0, t.length() - 1);
    }

    /**
     * Depth-first search through the menu's sub-elements; it returns the first JMenuItem whose
     * text equals text exactly, or null if none matches.
     */
    static JMenuItem menuItem(MenuElement m, String text) {
        for (MenuElement e : m.getSubElements()) {
            if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText()))
                return (JMenuItem) e;
            JMenuItem r = menuItem(e, text);
            if (r != null)
                return r;
        }
        return null;
    }
}
