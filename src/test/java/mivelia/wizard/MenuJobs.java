package mivelia.wizard;

import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Path;

import mivelia.testutil.Gui;

/** Set-up shared by the Options, Tools and Help menu tests. */
final class MenuJobs {
    private MenuJobs() { }

    /**
     * Makes {@code dir/home} this JVM's home before the program starts, so its preferences and
     * files stay apart from other test classes, and a child run with {@code Jar.run(dir, ...)}
     * reads the same ones.
     */
    static void homeIn(Path dir) {
        System.setProperty("user.home", dir.resolve("home").toString());
    }

    /** Whether a dialog titled {@code title} shows. */
    static boolean dialog(String title) {
        return Gui.onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
                    return true;
            return false;
        });
    }
}
