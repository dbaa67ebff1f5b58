package mivelia.wizard.ii;

import mivelia.Log;
import mivelia.io.console.TextDevice;
import mivelia.io.console.TextDevices;
import mivelia.util.StringUtils;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.SplashScreen;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The single place for messages to the user and questions to the user: dialogs when windowed,
 * standard error and the text device in text mode, nothing at all when quiet. Messages may use
 * "##" as a paragraph break.
 */
public final class InformInquire {

    /** How the user is reached. */
    public enum Interactivity {
        WINDOWED, TEXTONLY, ATTIC
    }

    /** Not final: Log replaces this early fallback logger once logging is set up. */
    static org.slf4j.Logger LOGGER = Log.getFor(InformInquire.class);

    private static volatile Interactivity current = Interactivity.TEXTONLY;
    /** slot 0: the default parent frame for dialogs; slot 1: the verbose flag (Boolean) */
    private static final Object[] state = new Object[2];

    private InformInquire() {
    }

    public static void SET(Interactivity i) {
        current = i;
    }

    public static Interactivity CURRENT() {
        return current;
    }

    public static void STATE(int slot, Object value) {
        state[slot] = value;
    }

    public static void clearSplashScreen() {
        try {
            final SplashScreen s = SplashScreen.getSplashScreen();
            if (s != null) {
                s.close();
            }
        } catch (UnsupportedOperationException | IllegalStateException e) {
            // no splash screen to close (a HeadlessException is an UnsupportedOperationException)
        }
    }

    /**
     * Reports an error given as plain text; fmt is formatted only when args are given.
     *
     * @return the message
     */
    public static String informErrorText(String title, String fmt, Object... args) {
        final String text = args.length > 0 ? String.format(fmt, args) : String.valueOf(fmt);
        show(JOptionPane.ERROR_MESSAGE, null, title, text, false);
        return text;
    }

    /**
     * Reports an error given as HTML; htmlFmt is formatted only when args are given.
     *
     * @return the message without markup
     */
    public static String informErrorHTML(String title, String htmlFmt, Object... args) {
        final String text = args.length > 0 ? String.format(htmlFmt, args) : String.valueOf(htmlFmt);
        show(JOptionPane.ERROR_MESSAGE, null, title, text, true);
        return StringUtils.stripHTML(text);
    }

    /**
     * Shows a message (HTML allowed; a format when args are given) of a JOptionPane message type.
     * The cncl argument is accepted for the callers' sake and has no effect.
     *
     * @return the message text
     */
    public static String inform(int messageType, int cncl, Object parent, String title, Object message, Object... args) {
        final Object msg = message instanceof String && args.length > 0 ? String.format((String) message, args) : message;
        show(messageType, parent, title, msg, true);
        return String.valueOf(msg);
    }

    /**
     * Asks a question. The choices are either (int id, String label) pairs, and the chosen id is
     * returned, or a single List of labels, and the chosen 1-based index is returned.
     * defaultChoice is the preselected id (-1: none), and is the answer when quiet or at end of
     * input. A dismissed dialog gives -1.
     *
     * @param parent a Component (null: the main frame), or a TextDevice to ask on
     * @param message HTML text, or a Component in a dialog
     */
    public static int inquire(Object parent, String title, int defaultChoice, Object message, Object... choices) {
        final int[] ids;
        final String[] labels;
        if (choices.length == 1 && choices[0] instanceof List) {
            final List<?> l = (List<?>) choices[0];
            ids = new int[l.size()];
            labels = new String[l.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = i + 1;
                labels[i] = String.valueOf(l.get(i));
            }
        } else {
            ids = new int[choices.length / 2];
            labels = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = (Integer) choices[2 * i];
                labels[i] = String.valueOf(choices[2 * i + 1]);
            }
        }
        note("Question", title, message);
        final int answer;
        if (current == Interactivity.ATTIC) {
            answer = defaultChoice;
        } else if (parent instanceof TextDevice) {
            answer = askText((TextDevice) parent, title, defaultChoice, message, ids, labels);
        } else if (windowed()) {
            String initial = null;
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == defaultChoice) {
                    initial = labels[i];
                }
            }
            final Object shown = initial;
            final Integer idx = onEDT(() -> JOptionPane.showOptionDialog(parentOf(parent), forWindow(message, true), title,
                    JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, labels, shown));
            answer = idx == null || idx < 0 ? -1 : ids[idx];
        } else {
            answer = askText(TextDevices.defaultTextDevice(), title, defaultChoice, message, ids, labels);
        }
        note("Answer", title, answer);
        return answer;
    }

    /** Asks a question with (int id, String label) pairs, no title and no default. */
    public static int inquireSimple(String message, Object... idLabelPairs) {
        return inquire(null, null, -1, message, idLabelPairs);
    }

    private static void show(int messageType, Object parent, String title, Object message, boolean html) {
        note("Message", title, message);
        if (current == Interactivity.ATTIC) {
            return;
        }
        if (windowed()) {
            onEDT(() -> {
                JOptionPane.showMessageDialog(parentOf(parent), forWindow(message, html), title, messageType);
                return null;
            });
        } else {
            System.err.print(forText(title, message, html));
            System.err.flush();
        }
    }

    private static int askText(TextDevice io, String title, int defaultChoice, Object message, int[] ids, String[] labels) {
        io.printf("%s", forText(title, message, true));
        for (int i = 0; i < ids.length; i++) {
            io.printf("  %d) %s%s%n", ids[i], labels[i], ids[i] == defaultChoice ? "  (default)" : "");
        }
        while (true) {
            final String line = io.readLine("Choice: ");
            if (line == null || line.trim().isEmpty()) {
                return defaultChoice;
            }
            try {
                final int pick = Integer.parseInt(line.trim());
                for (int id : ids) {
                    if (id == pick) {
                        return pick;
                    }
                }
            } catch (NumberFormatException e) {
                // asked again below
            }
            io.printf("Please enter one of the numbers listed.%n");
        }
    }

    private static boolean windowed() {
        return current == Interactivity.WINDOWED && !GraphicsEnvironment.isHeadless();
    }

    private static Component parentOf(Object parent) {
        if (parent instanceof Component) {
            return (Component) parent;
        }
        return state[0] instanceof Component ? (Component) state[0] : null;
    }

    /** Dialog content: a Component as is, text as wrapped HTML (plain text escaped first). */
    private static Object forWindow(Object message, boolean html) {
        if (!(message instanceof String)) {
            return message;
        }
        final String s = html ? (String) message : StringUtils.encodeHTML((String) message);
        return "<html>" + StringUtils.wrapHTML(s) + "</html>";
    }

    /** Console text: "title:  message", markup removed and wrapped to the terminal width. */
    private static String forText(String title, Object message, boolean html) {
        String s = String.valueOf(message);
        if (html) {
            s = StringUtils.stripHTML(s);
        }
        return StringUtils.wrap(title == null || title.isEmpty() ? s : title + ":  " + s);
    }

    /** Runs a dialog on the event thread and waits for it; null if that failed. */
    private static <T> T onEDT(Supplier<T> dialog) {
        if (SwingUtilities.isEventDispatchThread()) {
            return dialog.get();
        }
        final Object[] box = new Object[1];
        try {
            SwingUtilities.invokeAndWait(() -> box[0] = dialog.get());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.warn("Interrupted while showing a dialog");
        } catch (InvocationTargetException e) {
            LOGGER.error("Failed to show a dialog", e.getCause());
        }
        @SuppressWarnings("unchecked")
        final T result = (T) box[0];
        return result;
    }

    /** Every message and answer goes to the log, at INFO when verbose. */
    private static void note(String what, String title, Object text) {
        if (text instanceof Component) {
            text = "(panel)";
        }
        if (Boolean.TRUE.equals(state[1])) {
            LOGGER.info("{} '{}': {}", what, title, text);
        } else {
            LOGGER.debug("{} '{}': {}", what, title, text);
        }
    }
}
