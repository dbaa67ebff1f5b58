package mivelia.util;

import mivelia.Constants;
import mivelia.Launch;
import mivelia.Log;
import mivelia.Self;
import mivelia.crypto.Hut8;
import mivelia.io.jaxb.SmartCardLibraries;
import mivelia.io.jaxb.SmartCardLibrary;
import mivelia.util.desktop.Command;
import mivelia.util.desktop.DesktopProvider;
import mivelia.wizard.prefs.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Scanner;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** Convenience methods used in multiple files */
@SuppressWarnings("deprecation")
public final class SysUtils {

    /** Minimal immutable two-element tuple. */
    public static interface Pair<T1, T2> {
        static <U, V> Pair<U, V> mkpair(U first, V second) {
            return new PairImmutableEntry<U, V>(first, second);
        }
        T1 getFirst();
        T2 getSecond();
    }
    /**
     * equals and hashCode come from SimpleImmutableEntry, so a Pair equals any Map.Entry with
     * equal key and value.
     */
    private static class PairImmutableEntry<T1, T2> extends AbstractMap.SimpleImmutableEntry<T1, T2> implements Pair<T1,T2> {
        private static final long serialVersionUID = -743918126234914731L;
        public PairImmutableEntry(T1 first, T2 second) {
            super(first, second);
        }
        @Override public T1 getFirst() {
            return super.getKey();
        }
        @Override public T2 getSecond() {
            return super.getValue();
        }
        @Override public String toString() {
            return "("+super.getKey()+","+super.getValue()+")";
        }

    }

    /** A version of {@link Callable} that accepts N arguments, of any type. */
    public static interface CallableN<V> {
        public V call(Object... args) throws Exception;
    }
    public static interface CleanupCallback extends LambdaExceptionUtil.Function_WithExceptions<PrintStream, Integer, Exception> {
        /**
         * Since apply is a default method, cleanup is the single abstract method a lambda
         * implements. A zero return means success.
         */
        @Override
        public default Integer apply(PrintStream printer) throws Exception {
            return cleanup(printer);
        }
        public Integer cleanup(PrintStream printer) throws Exception;
    }
    private static class CleanupFunc {
        public final String label;
        /**
         * Not final, so cancelCleanup can null it to mark the cleanup skipped.
         */
        public CleanupCallback fn;
        public CleanupFunc(final String label, final CleanupCallback fn) {
            this.label = label;
            this.fn = fn;
        }
    }
    private static String[] ORIG_ARGS = null;
    private static Path USER_BASE_DIR;
    private static final Map<Class<?>,PrintStream> CLMAP;
    static {
        // give a heads-up with an early print of some indication that this has
        // begun; note that throwing here would be BAD because nobody will ever
        // see the exception!
        final PrintStream cl = Constants.debugLaunch("<SysUtils>");
        cl.println("INIT BEGINS");
        cl.println("INIT COMPLETE");
        // CLMAP must exist before any CLNote call, and Cleaning's initializer makes such a call.
        CLMAP = new HashMap<>();
    }

    /** Class for doing shutdown cleanup. */
    private static class Cleaning {
        /**
         * Static fields initialize in textual order. FUNCS, DBGPRINT and STDERR must be assigned
         * before the static block below, which logs and builds a hook that reads all three.
         */
        private static final List<CleanupFunc> FUNCS = new LinkedList<>(); //must be first!
        private static final PrintStream DBGPRINT = Constants.debugLaunch("##SUDC"); //must be next!
        private static final PrintStream STDERR = System.err; //must be next!
        static {
            CLNote(Cleaning.class).println("INIT BEGINS");
            // Register the shutdown handler
            java.lang.Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                // The array is sized with cancelled entries included, so only the first tcl slots
                // get used. That is why the message says "<=".
                final Thread[] cl = new Thread[FUNCS.size()];
                int tcl = 0;
                DBGPRINT.format("running <=%d shutdown action(s)...%n", cl.length);
                // Keep in mind, NO ORDERING is guaranteed on the execution of these threads.  Our
                // task is to run all these cleanup tasks as close to simultaneously as possible so
                // most of the waiting is in parallel rather than sequential.
                for (CleanupFunc func : FUNCS) {
                    if (func.fn == null) {
                        continue; // skip cancelled cleanups
                    }
                    // Only non-cancelled cleanups take a slot, so tid stays dense from 0 and
                    // matches the indexes joined below.
                    final int tid = tcl++; // get own local thread number for dumb Thread constructor
                    final Thread t = new Thread(() -> {
                        final ByteArrayOutputStream errout = new ByteArrayOutputStream(2048);
                        boolean clean = true;
                        try {
                            DBGPRINT.format("  %s running cleanup <<%s>>%n", Thread.currentThread().getName(), func.label);
                            // STDERR is the System.err captured when Cleaning was initialized, so
                            // a later System.setErr does not redirect cleanup output.
                            final Integer exit = func.fn.cleanup(STDERR);
                            // Zero means success. A null return throws here and is reported
                            // through the Throwable branch like any other failure.
                            clean = (exit.intValue() == 0);
                            if (!clean) {
                                errout.write(("return code was " + exit.toString()).getBytes());
                            }
                        } catch (Throwable err) {
                            clean = false;
                            try (PrintStream pstr = new PrintStream(errout, true, "UTF-8")) {
                                pstr.println(Log.d(err));
                                err.printStackTrace(pstr);
                            } catch (UnsupportedEncodingException usee) {
                                // nothing more can be reported
                            }
                        } finally {
                            if (!clean) {
                                DBGPRINT.format("  %s shutdown error during <<%s>>; %s%n",
                                                Thread.currentThread().getName(),
                                                func.label,
                                                new String(errout.toByteArray(),
                                                           StandardCharsets.UTF_8));
                            }
                        }
                    }, "EW_Shutdown_Task-"+tid);
                    cl[tid] = t;
                    t.start();
                }
                // Barrier join for completion
                while (--tcl >= 0) {
                    try {
                        cl[tcl].join();
                    } catch (InterruptedException intr) {
                    }
                }
                tcl = 0;
                DBGPRINT.println("all shutdown hooks complete");
                DBGPRINT.flush();
            }, "EW_Shutdown"));
            CLNote(Cleaning.class).println("INIT COMPLETE");
        }
    }
    /**
     * Register a cleanup function to be run by our shutdown hook code.  Cleanups registered later
     * are queued ahead of earlier ones, but all of them are started in parallel threads on shutdown.
     * Cleanups whose function has been cancelled are skipped.
     *
     * @param label String giving a name to the cleanup function for diagnostics
     * @param cleaner Function to run to cleanup the critical object
     * @return Cancellation object to pass to {@link #cancelCleanup(Object)}
     */
    public static synchronized Object registerCleanup(final String label,
                                                      final CleanupCallback cleaner) {
        final CleanupFunc cln = new CleanupFunc(label, cleaner);
        // Inserting at the head means later registrations come earlier in FUNCS and start first.
        // Start order still gives no ordering of completion.
        Cleaning.FUNCS.add(0, cln);
        return cln;
    }
    /**
     * Cancels a pending cleanup action previously installed to the shutdown queue.  In general
     * this should only be done in very specific situations where WE may close the objects which
     * are being referenced or simply done to prevent the excess task from running on shutdown.
     *
     * @param cancellationToken Token obtained in call to {@link #registerCleanup(String, CleanupCallback)};
     * any other object is ignored.
     */
    public static synchronized void cancelCleanup(final Object cancellationToken) {
        // The token stays in FUNCS with a null fn, and the hook skips it. Cancelling twice, or
        // passing an unrelated object, does nothing.
        if (cancellationToken instanceof CleanupFunc) (((CleanupFunc)cancellationToken).fn) = null;
    }

    /** No-op. */
    public static void dumpObj(Object obj, String lab, PrintStream... pss) {
    }
    /** No-op. */
    private static void dumpObjAux(final PrintStream str,
                                   final int depth,
                                   final String lab,
                                   final Class<?> klazz,
                                   final Object obj) {
    }

    /**
     * Bootstrap version of notifying function for a given class key.
     */
    public static PrintStream CLNote(final Class<?> klass) {
        PrintStream op = CLMAP.get(klass);
        if (op == null) {
            // This turns, for example, "mivelia.util.SysUtils.Cleaning" into
            // "util.SysUtils.Cleaning". A class with no canonical name gets the tag "<>".
            final String n = stripClassPrefix(klass.getCanonicalName(), "mivelia.");
            op = Constants.debugLaunch("<"+n+">");
            CLMAP.put(klass, op);
        }
        return op;
    }

    /**
     * Check if the given Class is one of our own, i.e. whether its package lies under "mivelia.".
     */
    public static boolean isEWClass(Class<?> klazz) {
        // A null package yields "" and false. A class directly in package "mivelia" is also false,
        // because the dot is required.
        return (klazz != null
                && String.valueOf(Optional.ofNullable(klazz.getPackage())
                                  .map(pkg -> pkg.getName())
                                  .orElse(""))
                .startsWith("mivelia."));
    }

    /**
     * Obtain an URL to a shipped resource.  "res/" will be prepended to the provided path.
     */
    public static URL getEWResource(String resource) {
        // Unlike getEWStream, this prepends "res/".
        return Launch.getOwnLoader().getResource("res/"+resource);
    }

    /**
     * Obtain an InputStream to a shipped resource.  The path is used as given.
     */
    public static InputStream getEWStream(String resource) {
        return Launch.getOwnLoader().getResourceAsStream(resource);
    }

    /**
     * Try to read an entire text resource into memory and return it as a new {@link String}.  NOTE
     * the resource is decoded with the platform default charset, else the text data read by this
     * method may not be correct.
     */
    public static String loadTextResource(String resource) throws IOException {
        try (Scanner sc = new Scanner(getEWStream("res/"+resource))) {
            // "\A" makes the whole stream one token. An empty resource returns null, and a missing
            // one gives a null stream, which Scanner rejects with NullPointerException.
            return sc.useDelimiter("\\A").hasNext() ? sc.next() : null;
        }
    }

    /** Elides a prefix from a class name or similar - BOTH if they must be given as Strings. */
    public static String stripClassPrefix(String klass, String prefix) {
        String q;
        if (klass == null) {
            q = "";
        } else {
            // For example, ("mivelia.util", "mivelia") gives "util", dropping the '.' or '$'
            // separator, and ("mivelia.util", "mivelia.") also gives "util". A name equal to the
            // prefix, a non-matching prefix or a null prefix returns the name unchanged, and a
            // null name gives "".
            if (prefix != null && klass.startsWith(prefix)) {
                final int ie = prefix.length();
                if (ie < klass.length()) {
                    switch (klass.charAt(ie)) {
                        case '.' :
                        case '$' :
                            q = klass.substring(1+ie);
                            break;
                        default  :
                            q = klass.substring(ie);
                    }
                } else {
                    q = klass;
                }
            } else {
                q = klass;
            }
        }
        return q;
    }

    /**
     * Relaunch the program with the currently-running JRE, appending the original program
     * arguments and any additional ones given.
     *
     * @param args Additional arguments for the new process.  Should NOT include either the
     *             class name or jar file-name to be executed.
     * @param preparation A runnable job to execute before the relaunch.  May be {@code null}.
     * @throws IllegalStateException if the currently-running Java launcher is no longer an
     * executable regular file
     */
    public static void relaunchProgram(final Collection<String> args, final Runnable preparation) throws IllegalStateException {
        final org.slf4j.Logger logger = mivelia.Log.getFor(mivelia.wizard.EncryptionWizard.class);
        List<String> pb;
        final String jrt;
        {
            List<String> cmd = mivelia.Self.getRunningJREComponents();
            // The first component is the launcher path. The rest of the list is kept and extended,
            // so it must be a mutable list.
            jrt = cmd.remove(0);
            boolean safe = false;
            try {
	        // verify the launcher that started us is still usable
	        final java.nio.file.Path fjr = java.nio.file.Paths.get(jrt);
	        safe = (java.nio.file.Files.isRegularFile(fjr) &&
		        java.nio.file.Files.isExecutable(fjr));
            } catch (Exception e) {
	        logger.error("Restart safety check failure:  {}", e);
	        safe = false;
            } finally {
	        // Throwing from finally means a failed check, whether a false result or an exception,
	        // always aborts with IllegalStateException before anything is launched.
	        if (!safe) {
	            throw new IllegalStateException("Restart failed:  "
					    +jrt
					    +" is no longer a valid Java launcher, even though it started this program!");
	        }
            }
            pb = cmd;
        }
        if (Constants.JAR_FILE_PATH == null) {
            pb.add("-cp");
            pb.add(System.getProperty("java.class.path"));
            pb.add("mivelia.wizard.EncryptionWizard");
        } else {
            pb.add("-jar");
            pb.add(Constants.JAR_FILE_PATH.toString());
        }
        // Original arguments go first and the extra ones after them. ORIG_ARGS stays null if
        // registerStartupData never received any.
        if (ORIG_ARGS != null) for (String s : ORIG_ARGS) pb.add(s);
        if (args != null) for (String s : args) pb.add(s);
        final Command launcher = new Command("restart JRE launch", jrt, pb);
        // The new process is only started from the shutdown hook, so it launches while this JVM
        // exits and runs in parallel with the other cleanups. Registering before the preparation
        // step is why a failed preparation must cancel it.
        final Object cancellationToken = registerCleanup("JRE relaunch",
                (llce) -> {
                        launcher.makePB().redirectError(ProcessBuilder.Redirect.INHERIT).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
                        return 0;
                       });
        if (preparation != null) {
            try {
                logger.info("Pre-restart routine firing");
                preparation.run();
                logger.info("Pre-restart routine finished");
            } catch (Throwable t) {
                // A RuntimeException that only wraps a cause is unwrapped, so the log shows the
                // underlying error.
                if (t instanceof RuntimeException && t.getCause() != null) {
                    t = t.getCause();
                }
                logger.error("Restart aborted due to pre-restart error:  "+Log.d(t), t);
                // On failure nothing is relaunched and the program keeps running; the method
                // returns without exiting.
                cancelCleanup(cancellationToken);
                return;
            }
        }
        logger.info("RESTARTING WITH {}", launcher);
        // This exit triggers the shutdown hook that starts the relaunched process.
        mivelia.wizard.EncryptionWizard.exit(mivelia.wizard.EncryptionWizard.EXIT.SUCCESS);
    }

    /**
     * Sets startupparameters as name says during startup.  MUST be called
     * before any attempt is made to do anything user-related.
     */
    public static void registerStartupData(final String[] origArgs,
                                           java.nio.file.Path baseDir) {
        // A null or empty array leaves any earlier ORIG_ARGS in place.
        if (origArgs != null && origArgs.length > 0) {
            ORIG_ARGS = Arrays.copyOf(origArgs, origArgs.length);
        }
        java.nio.file.Path absBase;
        Objects.requireNonNull(baseDir);
        int cl = 0;
        // The loop runs at most twice. A path outside the default file system fails toFile, is
        // replaced by the working directory, and that absolute path always converts.
        do {
            absBase = baseDir.toAbsolutePath();
            try {
                absBase.toFile(); // fails for paths not on the default file system
                ++cl;
            } catch (java.lang.UnsupportedOperationException uoe) {
                baseDir = java.nio.file.Paths.get(""); // fall back to the working directory
            }
        } while (cl==0);
        SysUtils.USER_BASE_DIR = absBase;
        // Touching Cleaning here forces its static initialization, which registers the shutdown
        // hook during startup.
        Cleaning.DBGPRINT.checkError();
    }
    public static java.nio.file.Path getUserBaseDir() {
        return USER_BASE_DIR;
    }

    /** Snapshot of system information, grouped into sections of printable lines. */
    public static class SI {
        public List<String> general;
        public List<String> allprefs;
        public List<String> env;
        public List<String> sysprops;
        public List<String> sclibs;
        public List<String> scprovs;
        /**
         * This uses the pattern "yyyy-MM-dd'T'HH:mm:ssZ", taken when the SI is constructed.
         */
        public final String gathered = SysUtils.nowString(true, false, false);
        private SI() { /*will be filled in by SysUtils private code below*/ }
        /**
         * Each section list must be non-null. Only gatherSystemInfo creates SI and it fills all
         * six.
         */
        public void dump(final PrintStream o,
                         final String beg,
                         final String end,
                         final String mdl,
                         final String mdm) {
            o.format("Gathered %s\n", gathered);
            o.println();
            o.print(beg); o.print("Encryption Wizard"); o.println(end);
            for (String s : general) {
                o.println(mdl + s + mdm);
            }
            o.print(beg); o.print("Program State");   o.println(end);
            for (String s : allprefs) {
                o.println(mdl + s + mdm);
            }
            o.print(beg); o.print("Environment Variables"); o.println(end);
            for (String s : env) {
                o.println(mdl + s + mdm);
            }
            o.print(beg); o.print("System Properties"); o.println(end);
            for (String s : sysprops) {
                    o.println(mdl + s + mdm);
            }
            o.print(beg); o.print("Smartcard Library Configuration"); o.println(end);
            for (String s : sclibs) {
                        o.println(mdl + s + mdm);
            }
            o.print(beg); o.print("Smartcard Providers"); o.println(end);
            for (String s : scprovs) {
                        o.println(mdl + s + mdm);
            }
            o.print(beg); o.print("End of system information"); o.println(end);
        }
    }
    // WRITE ASSUMING WHITESPACE SEPARATION BETWEEN FIELDS!!
    private static void addLine(final List<String> l, String... fields) {
        // Nothing is added for a null or empty field list, while a null field inside the list
        // becomes "|null|".
        if (fields == null || fields.length == 0) return;
        final StringBuilder s = new StringBuilder(100);
        for (String q : fields) {
            if (q == null) {
                q = "|null|";
            }
            // Newlines and carriage returns become the two characters backslash-n and backslash-r,
            // so each entry stays one line. Every field gets a trailing space; for example,
            // ("Version:", "1.0") gives "Version: 1.0 ".
            s.append(q.replaceAll("\\n", "\\\\n").replaceAll("\\r", "\\\\r")).append(' ');
        }
        l.add(s.toString());
    }
    public static SI gatherSystemInfo(boolean escXML) {
        SI i = new SI();
        // Escape the angle brackets of the config source when XML output is requested
        String cfg = ">3.5:m85:=RELEASE-3.5.7-pkg:^1:@40e7c72b9fe9:0-0bb319dbceb4";
        if (escXML) {
            cfg = cfg.replaceAll("\\<", "&lt;").replaceAll("\\>", "&gt;");
        }
        { // General information snapshot
            final ArrayList<String> c = new ArrayList<>();
            addLine(c, "Version:",             Constants.VERSION);
            addLine(c, "Implementation:",       Constants.IMPLEMENTATION);
            addLine(c, "Configuration Short Name:",  Constants.CONFIG_TAG);
            addLine(c, "Configuration Source:",    cfg);
            addLine(c, "Java Runtime:",      Integer.toString(Constants.JRE_VERSION[0]),
                                          Integer.toString(Constants.JRE_VERSION[1]),
                                          Integer.toString(Constants.JRE_VERSION[2]));
        final DesktopProvider dtp = DesktopProvider.getInstance();
            addLine(c, "OS Family:",       dtp.osFamily());
            addLine(c, "Data Path:",     dtp.getApplicationDataPath(false).toString());
            addLine(c, "Desktop Path:",  dtp.getDesktopPathString());
            final Hut8 cry = Hut8.getActive();
            addLine(c, "Crypto:", "fisloaded", Boolean.toString(cry.isFIPSLoaded()),
                             "high",      Boolean.toString(Hut8.unlimitedKeys()),
                             cry.getName(),
                             "ekeys#",    Integer.toString(EscrowKeyManager.getManager().size()));
            i.general = c;
        }
        // Prefs state
        {
            final ConfigManager p = ConfigManager.getPreferences();
            final SortedMap<String,String> m = new TreeMap<>();
            for (String s : p.validPreferenceNames()) {
                // enumerate and sort valid keys
                String tg = null;
                final int cat = p.prefStatusCategoryNum(s);
                switch (cat) {
                    case 0:
                        tg = "";
                    break;
                    case 1:
                        tg = "*";
                    break;
                    case 2:
                        tg = "^";
                    break;
                    default:
                        // An unknown category propagates out of gatherSystemInfo, unlike the smart
                        // card sections, which turn any failure into a line.
                        throw new IllegalStateException("category "+cat+" makes no sense for "+s);
                }
                // The marker ("", "*" or "^") is prefixed to the value, not the name. The TreeMap
                // sorts the lines by preference name.
                m.put(s, tg+p.getAsString(s));
            }
            final ArrayList<String> can = new ArrayList<>(m.size());
            for (String s : m.keySet()) {
                addLine(can, s, "=", m.get(s));
            }
            i.allprefs = can;
        }
        { // Get environment variables
            final SortedMap<String,String> env = new TreeMap<>(System.getenv());
            final ArrayList<String>       envl= new ArrayList<>(env.size());
            for (String k : env.keySet()) {
                addLine(envl, k, "=", env.get(k));
            }
            i.env = envl;
        }
        { // System properties, sorted by name
            final Properties props = System.getProperties();
            final SortedMap<String,String> sorted = new java.util.TreeMap<>();
            // Only properties whose key and value are both Strings are listed.
            for (String key : props.stringPropertyNames()) {
                sorted.put(key, props.getProperty(key));
            }
            final ArrayList<String> lines = new ArrayList<>(sorted.size());
            for (String key : sorted.keySet()) {
                addLine(lines, key, "=", sorted.get(key));
            }
            i.sysprops = lines;
        }
        {
            final ArrayList<String> libLines = new ArrayList<>(); // sclibs    <---
            try {
                // Any Throwable, including a failed cast, ends the section with one malfunction
                // line. Lines added before the failure are kept.
                final SmartCardImpl scimpl = (SmartCardImpl)SmartCard.getSmartCard();
                final SmartCardLibraries scil = scimpl.getSmartCardLibs();
                if (scil != null) {
                    for (SmartCardLibrary cl : scil.getLibrary()) {
                        addLine(libLines, "Name:", cl.getName(), "OS:",  cl.getOs(), "Path:", cl.getPath());
                    }
                }
            } catch (Throwable t) {
                addLine(libLines, "Smart card library data malfunction");
            }
            i.sclibs = libLines;
        }
        {
            final ArrayList<String> provLines = new ArrayList<>(); // scprovs <---
            try {
                final SmartCardImpl scimpl = (SmartCardImpl)SmartCard.getSmartCard();
                final java.util.List<Pkcs11EWProvider> scil = scimpl.getProviders();
                if (scil != null) for (Pkcs11EWProvider cl : scil) {
                    addLine(provLines, "Name:", cl.getProvider().getName(), "Path:",  cl.getLibraryPath(),
                                            cl.getProvider().getInfo());
                }
            } catch (Throwable t) {
                addLine(provLines, "Smart card provider data malfunction");
            }
            i.scprovs = provLines;
        }
        return i;
    }

    private static final class SelfishLoader extends URLClassLoader {
        private static volatile int COUNT = 0;
        private static final PrintStream DBG;
        private ClassLoader system;
        static {
            PrintStream fdebug = Constants.nullsinkprinter();
            if (Constants.isDebug("selfish")) {
                try { fdebug = Constants.toggledPrefixed(
                    "selfish",
                    java.nio.file.Files.newOutputStream(FileUtils.Temp.dir.resolve("selfish.log")),
                    "!!<Selfish>"
                ); } catch (IOException ieio) { }
            }
            DBG = fdebug;
            DBG.println("INIT");
        }
        private SelfishLoader(URL[] urls, boolean withcl) {
            // The parent is the thread context loader when withcl is set and that loader is
            // non-null, else Launch's own loader.
            super(urls,
                  SysUtils.getFirst(withcl ? Thread.currentThread().getContextClassLoader() : null,
                                    Launch.getOwnLoader()));
            system = ClassLoader.getSystemClassLoader();
            DBG.format("ready #%d with %d URL(s), system classloader is %s%n",
                       ++COUNT,
                       urls.length,
                       (system != null ? "stored" : "null"));
        }
        @Override
        public void close() throws IOException {
            try {
                super.close();
            } finally {
                // COUNT tracks open instances, and the shared debug stream closes when the last
                // one closes.
                if (--COUNT == 0) DBG.close();
            }
        }
        @Override
        protected Class<?> loadClass(String class_name, boolean resolve)
            throws ClassNotFoundException {
            // This loader is child-first: its own URLs are searched before the parent's, the
            // reverse of the usual delegation.
            Class<?> k = findLoadedClass(class_name);
            DBG.format("previously loaded %s is %s, ", class_name, k);
            if (k == null) {
                // java.* names go to the system loader first, since a custom loader may not define
                // classes in java.* packages.
                if (system != null && class_name.startsWith("java.")) {
                    // we'll go first on java. names
                    try {
                        DBG.print("trying system loader, ");
                        k = system.loadClass(class_name);
                    } catch (ClassNotFoundException cnuh) {}
                }
                if (k == null) {
                    try {
                        DBG.print("checking our own paths, ");
                        k = findClass(class_name);
                    } catch (ClassNotFoundException cnf) {
                        DBG.print("delegating to parent, ");
                        // Parent delegation happens only when our own paths lack the class.
                        k = super.loadClass(class_name, resolve);
                    } catch (SecurityException x) {
                        x.printStackTrace(DBG);
                        throw x;
                    }
                }
            }
            if (resolve) resolveClass(k);
            DBG.format(java.util.Locale.ROOT, "returning %s%n", k);
            return k;
        }
        @Override
        public URL getResource(String resource) {
            DBG.format("getResource on %s: ", resource);
            URL url = null;
            if (url == null) {
                url = findResource(resource);
                DBG.format(java.util.Locale.ROOT, "our own loader found %s, ", url);
                if (url == null) {
                    DBG.print("delegating to parent, ");
                    url = super.getResource(resource);
                }
            }
            DBG.format(java.util.Locale.ROOT, "returning %s%n", url);
            return url;
        }
        @Override
        public java.util.Enumeration<URL> getResources(String resource)
            throws IOException {
            // own resources first, then the parent's
            List<URL> urls = new ArrayList<>();
            urls.addAll(java.util.Collections.list(findResources(resource)));
            // Own resources are listed before the parent's. With no parent, only our own URLs are
            // searched.
            if (getParent() != null) urls.addAll(java.util.Collections.list(getParent().getResources(resource)));
            return java.util.Collections.enumeration(urls);
        }
    }
    public static URLClassLoader selfishLoader(URL[] urls, boolean withcl) {
        return new SelfishLoader(urls, withcl);
    }
    public static URLClassLoader ownJARLoader() {
        // On JRE 8 and older, the plain URLClassLoader delegates parent-first to the system
        // loader. Newer runtimes get the child-first loader with the context loader as parent.
        if (Constants.JRE_VERSION[0] <= 8) {
            return new URLClassLoader(new URL[] { Self.getSourceProbe().url });
        } else {
            return selfishLoader(new URL[] { Self.getSourceProbe().url }, true);
        }
    }

    /**
     * Version-agnostic, supplier-oriented approach to timing.
     */
    public static final class Stopwatch {
        /**
         * pause() returns this for try-with-resources. Closing it always leaves the stopwatch
         * running, even if it was stopped before pause().
         */
        public class T implements AutoCloseable {
            private final Stopwatch that = Stopwatch.this;
            @Override
            public final void close() {
                if (!that.running) that.start();
            }
        }
        public static Stopwatch GO() { return new Stopwatch().start(); }
        private static final TimeZone UTC = TimeZone.getTimeZone("GMT+0");
        private long elapsed = 0L, lastzero = 0L;
        private boolean running = false;
        private Callable<Long> timefn;
        public Stopwatch(Callable<Long> timefn) {
            this.timefn = Objects.requireNonNull(timefn);
        }
        public Stopwatch() { this(() -> System.nanoTime()); }
        private final long time() {
            long now = 0L;
            try {
                now = timefn.call().longValue();
            } catch (Exception e) {
                throw new RuntimeException("Stopwatch timer callback exception", e);
            }
            return now;
        }
        public final Stopwatch start()   {
            if (!running) {
                lastzero = time();
                running = true;
            }
            return this;
        }
        public final Stopwatch  stop()   {
            if ( running) {
                // Elapsed time is accumulated only on stop, so elapsedNanos excludes the current
                // run while running.
                elapsed += time() - lastzero;
                running = false;
            }
            return this;
        }
        public final T      pause()      {
            if ( running) stop();
            return new T();
        }
        public final Stopwatch reset()   {
            stop();
            lastzero = elapsed = 0L;
            return this;
        }
        public final long elapsedNanos() {
            return elapsed;
        }
        public String format() {
            long elans = elapsedNanos();
            long days = 0L;
            long nms = 0L, ns, nm, nh, nd;
            // Whole days are removed on the first pass, so the loop runs at most twice and the
            // later fields describe the remainder. For example, 90,061,500 ms gives days=1 and a
            // remainder of 3,661,500 ms, formatted as "1 day(s) 01:01:01.500".
            while (true) {
                nms = TimeUnit.NANOSECONDS.toMillis    (  elans  );
                ns  = TimeUnit.MILLISECONDS.toSeconds  (  nms    );
                nm  = TimeUnit.SECONDS.toMinutes       (  ns     );
                nh  = TimeUnit.MINUTES.toHours         (  nm     );
                nd  = TimeUnit.HOURS.toDays            (  nh     );
                if (nd > 0L) {
                    days = nd;
                    elans -= TimeUnit.DAYS.toNanos        (nd);
                } else {
                    break;
                }
            }
            SimpleDateFormat dtf;
            // The largest non-zero unit picks the pattern. For example, 1,500 ms gives "01.500"
            // and 250 ms gives "250ms".
            if      (days > 0L) dtf = new SimpleDateFormat(String.format("'%s day(s)' HH:mm:ss.S",Long.toString(days)));
            else if (nh > 0L) dtf = new SimpleDateFormat("HH:mm:ss.S");
            else if (nm > 0L) dtf = new SimpleDateFormat("mm:ss.S");
            else if (ns > 0L) dtf = new SimpleDateFormat("ss.SSS");
            else              dtf = new SimpleDateFormat("SSS'ms'");
            // The remaining milliseconds are formatted as an offset from the epoch. UTC keeps the
            // local zone from shifting the hour fields.
            dtf.setTimeZone(UTC);
            return dtf.format(new Date(nms));
        }
        @Override public String toString() { return String.format("Stopwatch[%d -> %s]", elapsed, format()); }
    }

    public static String nowString(boolean seconds, boolean relative, boolean timeZone) {
        // Locale.ROOT only affects building the pattern. With relative set this yields "yyyy-MM-dd
        // 'at' HH:mm", otherwise "yyyy-MM-dd'T'HH:mm". The zone is a name after a space when
        // timeZone is set, otherwise a numeric offset with no space.
        final String fmt = String.format(Locale.ROOT, "yyyy-MM-dd%1$sHH:mm%2$s%3$s",
                                         relative ? " 'at' " : "'T'",
                                         seconds ? ":ss" : "",
                                         timeZone ? " z" : "Z");
        return (new SimpleDateFormat(fmt)).format(new Date());
    }

    /**
     * Java 8 does not have APIs which handle these situations simply (i.e. returning the single
     * item between several of the see {@link Supplier}s or other possibly {@code null} objects
     * which is non-{@code null}).  So here we fulfill the "second item" in the previous statement.
     *
     * @param items An set of external suppliers to get the first non-null item from
     * @return The first non-null item found in the list
     */
    @SafeVarargs
    public static <T> T getFirst(Supplier<T>... items) {
        T q = null;
        {
            Objects.requireNonNull(items);
            for (final Supplier<T> supplier : items) {
                final T tq;
                // Suppliers after the first non-null result are never called, and null suppliers
                // are skipped. The result is null if all yield null.
                if (supplier != null && ((tq = supplier.get()) != null)) {
                    q = tq;
                    break;
                }
            }
        }
        return q;
    }

    /**
     * All arguments are evaluated before the call. Returns null if every item is null, and throws
     * if the array itself is null.
     */
    @SafeVarargs
    public static <T> T getFirst(T... items) {
        T q = null;
        {
            Objects.requireNonNull(items);
            for (final T tq : items) {
                if (tq != null) {
                    q = tq;
                    break;
                }
            }
        }
        return q;
    }
    public static <T> T[] copyStripNulls(T[] clAr) {
        T[] q = null;
        if (clAr != null) {
            @SuppressWarnings("unchecked")
            final T[] ar = (T[])Arrays.stream(clAr)
                .filter(Objects::nonNull)
                .toArray(n -> (Object[]) Array.newInstance(clAr.getClass().getComponentType(), n));
            q = ar;
        }
        return q;
    }
}
