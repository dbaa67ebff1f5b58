package mivelia.testutil;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;

import mivelia.util.SysUtils;

/** Runs what the program's shutdown hook runs at exit, without ending the test's JVM. */
public final class AtExit {
    private AtExit() { }

    /** Runs the registered cleanup of that label (e.g. "save preferences") and returns its result. */
    public static int run(String label) throws Exception {
        Field funcs = Class.forName(SysUtils.class.getName() + "$Cleaning").getDeclaredField("FUNCS");
        funcs.setAccessible(true);
        int rc = -1;
        for (Object f : (List<?>) funcs.get(null)) {
            Field l = f.getClass().getDeclaredField("label"), fn = f.getClass().getDeclaredField("fn");
            l.setAccessible(true);
            fn.setAccessible(true);
            if (label.equals(l.get(f)))
                rc = ((SysUtils.CleanupCallback) fn.get(f)).cleanup(new PrintStream(System.err));
        }
        return rc;
    }
}
