package mivelia.wizard;

import java.awt.Dialog;
import java.awt.Window;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import mivelia.testutil.Gui;
import mivelia.util.SysUtils;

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

    /** Runs the cleanup the program's shutdown hook runs to write the preferences at exit. */
    static void savePrefsAsAtExit() throws Exception {
        Field f = Class.forName(SysUtils.class.getName() + "$Cleaning").getDeclaredField("FUNCS");
        f.setAccessible(true);
        for (Object func : (List<?>) f.get(null)) {
            Field label = func.getClass().getDeclaredField("label"), fn = func.getClass().getDeclaredField("fn");
            label.setAccessible(true);
            fn.setAccessible(true);
            if ("save preferences".equals(label.get(func)))
                ((SysUtils.CleanupCallback) fn.get(func)).cleanup(new PrintStream(java.io.OutputStream.nullOutputStream()));
        }
    }
}
