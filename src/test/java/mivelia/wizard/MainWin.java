package mivelia.wizard;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.TransferHandler;

import mivelia.io.EWFile;
import mivelia.testutil.Gui;
import mivelia.ui.filelist.FileListModel;

/** Reads and drives the program's main window for the window ITs. */
final class MainWin {
    private MainWin() { }

    /**
     * Starts the program's window as EncryptionWizard does, with its own fresh home folder
     * target/it-win1/NAME/home, so preferences don't leak between IT classes.
     */
    static javax.swing.JFrame start(String name, String... args) {
        home(name);
        return Gui.start(args);
    }

    /**
     * Gives the program a home and a temporary folder of its own. Files under the temporary
     * folder are "to relocate" and never written beside themselves, so the test data, under
     * target/, must not lie in it even when the checkout does (e.g. in /tmp).
     */
    private static void home(String name) {
        Gui.homeIn(dir(name + "/home"));
        System.setProperty("java.io.tmpdir", dir(name + "/tmp").toString());
    }

    /** As {@link #start} for start-ups that show no main window: returns at once. */
    static void launch(String name, String... args) {
        home(name);
        Thread t = new Thread(() -> EncryptionWizard.main(args), "test-launch");
        t.setDaemon(true);
        t.start();
    }

    /** A fresh, empty folder under target/ (files under the temp folder would always be relocated). */
    static Path dir(String name) {
        Path d = Paths.get("target", "it-win1", name).toAbsolutePath();
        try {
            if (Files.exists(d))
                try (Stream<Path> s = Files.walk(d)) {
                    s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            return Files.createDirectories(d);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Path write(Path p, String text) {
        try {
            Files.createDirectories(p.getParent());
            return Files.write(p, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A keychain file {@code wzk}: the XML document {@code xml}, encrypted with {@code pass} by the command line. */
    static Path keychainFile(Path wzk, String xml, String pass) throws Exception {
        write(wzk.resolveSibling("kc.xml"), xml);
        mivelia.testutil.Jar r = mivelia.testutil.Jar.run(wzk.getParent(), null, "-e", "-p", pass, "kc.xml");
        if (r.exit != 0)
            throw new AssertionError(r.toString());
        return Files.move(wzk.resolveSibling("kc.xml.wzd"), wzk);
    }

    static String read(Path p) {
        try {
            return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static JList<EWFile> list() {
        return Gui.all(JList.class, l -> l.getModel() instanceof FileListModel).get(0);
    }

    /** The full paths listed, in list order. */
    static List<Path> listed() {
        return Gui.onEdt(() -> {
            List<Path> out = new ArrayList<>();
            for (int i = 0; i < list().getModel().getSize(); ++i)
                out.add(list().getModel().getElementAt(i).getFullPath());
            return out;
        });
    }

    /** File names listed, sorted. */
    static List<String> names() {
        return listed().stream().map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
    }

    /** The names of the entries of folder {@code d}, sorted. */
    static List<String> names(Path d) {
        try (Stream<Path> s = Files.list(d)) {
            return s.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits until the list shows exactly {@code names} (sorted file names). */
    static void waitNames(String... names) {
        List<String> want = Arrays.stream(names).sorted().collect(Collectors.toList());
        try {
            Gui.waitFor(() -> names().equals(want), 60);
        } catch (AssertionError e) {
            throw new AssertionError("list shows " + names() + ", expected " + want);
        }
    }

    /** The status line under the buttons, e.g. "2 files (12 bytes),  1 selected (6 bytes)". */
    static String status() {
        return Gui.all(JLabel.class, l -> l.getText() != null && l.getText().matches("\\d+ (files?|selected).*"))
                .stream().map(JLabel::getText).collect(Collectors.joining(", "));
    }

    static void select(Path... paths) {
        Gui.onEdt(() -> {
            List<Path> all = listed();
            list().setSelectedIndices(Arrays.stream(paths).mapToInt(all::indexOf).toArray());
            return null;
        });
    }

    /** Hands {@code files} to the list as a drop or paste of a Java file list. */
    static boolean drop(File... files) {
        Transferable t = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
            public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
            public Object getTransferData(DataFlavor f) { return Arrays.asList(files); }
        };
        return Gui.onEdt(() -> list().getTransferHandler().importData(new TransferHandler.TransferSupport(list(), t)));
    }

    /** Adds {@code files} by drop and waits until the list holds {@code count} entries. */
    static void add(int count, File... files) {
        drop(files);
        Gui.waitFor(() -> listed().size() == count, 60);
    }

    /** Removes every entry from the list. */
    static void clear() {
        Gui.onEdt(() -> {
            list().setSelectionInterval(0, list().getModel().getSize() - 1);
            return null;
        });
        Gui.action("remFile");
        Gui.waitFor(() -> listed().isEmpty(), 30);
    }

    /** The showing dialog titled {@code title}, once it shows. */
    static javax.swing.JDialog dialog(String title) {
        Gui.waitFor(() -> Gui.dialog(title) != null, 60);
        return Gui.dialog(title);
    }

    /** All text a dialog shows in its labels and text components. */
    static String text(java.awt.Container c) {
        return Gui.onEdt(() -> {
            StringBuilder b = new StringBuilder();
            collectText(c, b);
            return b.toString();
        });
    }

    private static void collectText(java.awt.Component c, StringBuilder b) throws Exception {
        if (c instanceof JLabel && ((JLabel) c).getText() != null)
            b.append(((JLabel) c).getText()).append('\n');
        if (c instanceof javax.swing.text.JTextComponent) {
            javax.swing.text.Document d = ((javax.swing.text.JTextComponent) c).getDocument();
            b.append(d.getText(0, d.getLength())).append('\n');
        }
        if (c instanceof java.awt.Container)
            for (java.awt.Component k : ((java.awt.Container) c).getComponents())
                collectText(k, b);
    }

    /** Clicks {@code button} in the dialog titled {@code title} and waits for it to close. */
    static void answer(String title, String button) {
        press(dialog(title), button);
    }

    /** The showing dialog whose text contains {@code says}, once it shows. */
    static javax.swing.JDialog dialogSaying(String says) {
        Gui.waitFor(() -> findSaying(says) != null, 60);
        return findSaying(says);
    }

    private static javax.swing.JDialog findSaying(String says) {
        for (java.awt.Window w : java.awt.Window.getWindows())
            if (w instanceof javax.swing.JDialog && w.isShowing() && text(w).contains(says))
                return (javax.swing.JDialog) w;
        return null;
    }

    /** Clicks {@code button} in dialog {@code d} and waits for it to close. */
    static void press(javax.swing.JDialog d, String button) {
        Gui.waitFor(() -> !Gui.all(javax.swing.AbstractButton.class, x -> button.equals(x.getText())
                && javax.swing.SwingUtilities.getWindowAncestor(x) == d).isEmpty(), 30);
        javax.swing.AbstractButton b = Gui.all(javax.swing.AbstractButton.class, x -> button.equals(x.getText())
                && javax.swing.SwingUtilities.getWindowAncestor(x) == d).get(0);
        javax.swing.SwingUtilities.invokeLater(b::doClick);
        Gui.waitFor(() -> !d.isShowing(), 30);
    }

    /** Types {@code text} into the {@code index}-th editable text field of {@code type} in window {@code w}. */
    static <T extends javax.swing.text.JTextComponent> void fill(java.awt.Window w, Class<T> type, int index, String text) {
        Gui.waitFor(() -> Gui.all(type, f -> f.isEditable() && javax.swing.SwingUtilities.getWindowAncestor(f) == w).size() > index, 30);
        T f = Gui.all(type, x -> x.isEditable() && javax.swing.SwingUtilities.getWindowAncestor(x) == w).get(index);
        Gui.onEdt(() -> { f.setText(text); return null; });
    }
}
