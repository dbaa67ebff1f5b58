package mivelia.testutil;

import java.awt.Component;
import java.awt.Container;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import mivelia.Constants;
import mivelia.wizard.ActionManager;
import mivelia.wizard.EncryptionWizard;

/**
 * Starts the program's window in this JVM as EncryptionWizard.main starts it, and finds and
 * drives its components the way a user would: by their visible text.
 */
public final class Gui {
    private Gui() { }

    /** Starts the program with {@code args} and returns its main window once it shows. */
    public static JFrame start(String... args) {
        Thread t = new Thread(() -> EncryptionWizard.main(args), "test-start");
        t.setDaemon(true);
        t.start();
        waitFor(() -> mainFrame() != null, 60);
        return mainFrame();
    }

    public static JFrame mainFrame() {
        for (java.awt.Frame f : java.awt.Frame.getFrames())
            if (f instanceof JFrame && f.isShowing() && String.valueOf(f.getTitle()).startsWith(Constants.EW))
                return (JFrame) f;
        return null;
    }

    /** Waits until {@code cond} holds, or fails after {@code seconds}. */
    public static void waitFor(BooleanSupplier cond, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!onEdt(cond::getAsBoolean)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Every showing component of {@code type} matching {@code p}, in all windows. */
    public static <T extends Component> List<T> all(Class<T> type, Predicate<? super T> p) {
        List<T> out = new ArrayList<>();
        onEdt(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w.isShowing())
                    collect(w, type, p, out);
            return null;
        });
        return out;
    }

    private static <T extends Component> void collect(Component c, Class<T> type, Predicate<? super T> p, List<T> out) {
        if (type.isInstance(c) && c.isShowing() && p.test(type.cast(c)))
            out.add(type.cast(c));
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents())
                collect(k, type, p, out);
    }

    /** Waits for a showing, enabled button whose text is {@code text}, then clicks it. */
    public static void click(String text) {
        waitFor(() -> !buttons(text).isEmpty(), 30);
        AbstractButton b = buttons(text).get(0);
        SwingUtilities.invokeLater(b::doClick);
    }

    private static List<AbstractButton> buttons(String text) {
        List<AbstractButton> out = new ArrayList<>();
        for (java.awt.Window w : java.awt.Window.getWindows())
            if (w.isShowing())
                collect(w, AbstractButton.class, b -> b.isEnabled() && text.equals(b.getText()), out);
        return out;
    }

    /** Types {@code text} into the {@code index}-th showing, editable text field of {@code type}. */
    public static <T extends JTextComponent> void type(Class<T> type, int index, String text) {
        waitFor(() -> all(type, JTextComponent::isEditable).size() > index, 30);
        T f = all(type, JTextComponent::isEditable).get(index);
        onEdt(() -> { f.setText(text); return null; });
    }

    /** Runs the main window's action {@code name} as its menu item does. */
    public static void action(String name) {
        SwingUtilities.invokeLater(() -> ActionManager.<Object>getManager("GuiMode").getAction(name)
                .actionPerformed(new ActionEvent(mainFrame(), ActionEvent.ACTION_PERFORMED, name)));
    }

    /** The main window's menu item at {@code path}: each menu or item text, matched by its start. */
    public static JMenuItem menuItem(String... path) {
        return onEdt(() -> {
            JMenuItem at = null;
            for (String step : path) {
                Component[] kids = at == null ? mainFrame().getJMenuBar().getComponents()
                        : ((JMenu) at).getMenuComponents();
                at = null;
                for (Component k : kids)
                    if (at == null && k instanceof JMenuItem && ((JMenuItem) k).getText().startsWith(step))
                        at = (JMenuItem) k;
                if (at == null)
                    throw new AssertionError("no menu item " + step + " in " + String.join(" > ", path));
            }
            return at;
        });
    }

    /** Clicks the main window's menu item at {@code path} (see {@link #menuItem}), as a user does. */
    public static void menu(String... path) {
        JMenuItem item = menuItem(path);
        if (!onEdt(item::isEnabled))
            throw new AssertionError("disabled: " + String.join(" > ", path));
        SwingUtilities.invokeLater(item::doClick);
    }

    /** Whether a showing label's text contains {@code text} (markup included). */
    public static boolean shows(String text) {
        return !all(javax.swing.JLabel.class, l -> String.valueOf(l.getText()).contains(text)).isEmpty();
    }

    /** Waits for a showing file chooser, picks {@code files} in it and approves them, as its button does. */
    public static void choose(java.io.File... files) {
        waitFor(() -> !all(JFileChooser.class, c -> true).isEmpty(), 30);
        JFileChooser c = all(JFileChooser.class, x -> true).get(0);
        SwingUtilities.invokeLater(() -> {
            if (c.isMultiSelectionEnabled())
                c.setSelectedFiles(files);
            else
                c.setSelectedFile(files[0]);
            c.approveSelection();
        });
    }

    /** The showing dialog titled {@code title}, or null. */
    public static JDialog dialog(String title) {
        return onEdt(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
                    return (JDialog) w;
            return null;
        });
    }

    /** Makes {@code home} this JVM's home before the program starts, so its preferences and files stay apart. */
    public static void homeIn(java.nio.file.Path home) {
        System.setProperty("user.home", home.toString());
    }

    /** Runs {@code s} on the event thread and returns its result. */
    public static <T> T onEdt(java.util.concurrent.Callable<T> s) {
        if (SwingUtilities.isEventDispatchThread()) {
            try { return s.call(); } catch (Exception e) { throw new AssertionError(e); }
        }
        Object[] r = new Object[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                try { r[0] = s.call(); } catch (Exception e) { throw new RuntimeException(e); }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        @SuppressWarnings("unchecked") T t = (T) r[0];
        return t;
    }
}
