/*
 * Starts the program in stages: it checks security permissions, sets a few system properties,
 * makes an owner-only temporary directory with a timestamped log file, sends stderr to that file,
 * checks the Java version, and then reflectively calls the static startup method of mivelia.Self
 * on a new non-daemon thread. startupChecks must run before a Launch is built, because the log
 * file it creates is passed to the constructor and on to Self. Failures before that point go into
 * a list that main prints to stderr before exiting with code 1. Later failures go through
 * dumpexit, which prints the cause chain, shows an error dialog unless headless, and exits.
 */
package mivelia;

import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

// Requires Java 8 (JRE 1.8) or newer.
public final class Launch {
    // contact address for error reports
    static final String EMAIL="bugreports@mail.example";

    // taken from the package manifest, or placeholders if the package carries none.
    static final String EW_VERSION;
    static final String EW_TITLE;

    static {
        // These defaults remain when getPackage returns null or the manifest lacks the attribute.
        String version = "(UNKNOWN_VERSION)";
        String title = "(UNKNOWN_IMPLEMENTATION)";
        try {
            Package pkg = Launch.class.getPackage();
            if (pkg != null) {
                String implVersion = pkg.getImplementationVersion();
                if (implVersion != null) {
                    version = implVersion;
                }
                String implTitle = pkg.getImplementationTitle();
                if (implTitle != null) {
                    title = implTitle;
                }
            }
        } finally {
            // The assignments sit in finally so both blank finals get a value on every path
            // through the try.
            EW_VERSION = version;
            EW_TITLE = title;
        }
    }

    /**
     * determineTemp stores the chosen temporary directory under this system property name.
     */
    public static final String TMPDIR_PROP="mivelia.load.tmpdir";

    /**
     * Exit status for every failure exit: main's delayed report, and dumpexit with or without a
     * cause.
     */
    private static final int BADEXITCODE = 1;

    /**
     * getOwnLoader fills this on first use; it writes under the Launch.class lock but reads
     * without it.
     */
    private static ClassLoader OWN_LOADER = null;
    
    /**
     * The constructor sets this to either a stderr stream that prefixes each line or the devnull
     * sink. The sink makes every debug call a no-op when launch diagnostics are off.
     */
    private final PrintStream debugLaunch;
    /**
     * This is the log file that startupChecks creates, or null when the noerrl debug clue deleted
     * it. A null value hides the "Open Location" button and skips the note file and screenshot in
     * dumpexit.
     */
    private final File emergencyLogfile;
    
    /**
     * Only startupChecks calls this; a SecurityException from setProperty is returned there rather
     * than thrown.
     */
    private static void presetSysProps() {
        System.setProperty("org.openjdk.java.util.stream.tripwire", "true");
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
    }

    /**
     * With no security manager installed this returns at once. Otherwise each check throws
     * SecurityException when the policy denies that permission, and startupChecks returns that
     * exception as the startup failure. "<<ALL FILES>>" is the FilePermission wildcard that covers
     * every file.
     */
    private static void checkSecurityManagerPermissions() {
        SecurityManager secman = System.getSecurityManager();
        if (secman == null) return;
        String what = "<<ALL FILES>>";
        secman.checkRead(what);
        secman.checkWrite(what);
        secman.checkExec(what);
        secman.checkDelete(what);
        secman.checkPermission(new FilePermission(what, "readlink"));
        secman.checkPermission(new RuntimePermission("*"));
        secman.checkPropertiesAccess(); // System.getProperties() (non-prefix-specific)
        secman.checkPermission(new java.security.SecurityPermission("clearProviderProperties.*"));
        secman.checkPermission(new java.security.SecurityPermission("putProviderProperty.*"));
        secman.checkPermission(new java.security.SecurityPermission("removeProviderProperty.*"));
        secman.checkPermission(new java.security.SecurityPermission("insertProvider.*"));
        secman.checkPermission(new java.security.SecurityPermission("removeProvider.*"));
        secman.checkPermission(new java.awt.AWTPermission("*"));
    }

    /** This pulls JRE version info, and does NOT do presets or other
        major side-effect mutations..
    */
    private boolean isValidJava() {
        // Java 7 is not usable; Java 8 is; Java 9 is.
       String jrever = System.getProperty("java.version");
        // Examples: "1.8.0_292" is cut at '_' to "1.8.0", giving major 1 and minor 8, which is
        // accepted. "11.0.2" gives major 11 and "17-ea" becomes "17", both accepted. "1.7.0_80" is
        // rejected.
        debugLaunch.format("currently running JRE %s%n", jrever);
        char[] jreverChars = jrever.toCharArray();
        int end=0;
        // Keeps only the leading run of digits and dots, dropping suffixes such as "_292" or
        // "-ea".
        for (; end<jreverChars.length; end++) {
            char one = jreverChars[end];
            if (Character.isDigit(one) || one == '.') continue;
            break;
        }
        jrever = jrever.substring(0, end);
        debugLaunch.format("stripped down to %s%n", jrever);
        String[] jreverParts = jrever.split("\\.");
        int major;
        int minor;
        try {
            // A version that starts with no digit strips to "", and parsing "" throws
            // NumberFormatException, so the version is rejected.
            major = Integer.parseInt(jreverParts[0]);
            if (jreverParts.length > 1) {
                minor = Integer.parseInt(jreverParts[1]);
            } else {
                minor = 0;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        // Versions from 9 on lead with the major number; older ones lead with "1." followed by the
        // feature number.
        if (major >= 9) return true; // good enough!
        if (major == 1) {
            if (minor >= 8) return true; // good enough!
        }
        return false;
    }
    /**
     * mainImpl shows this text in the popup when checkVersion fails; it quotes the raw
     * java.version value, not the stripped one.
     */
    private String outdatedMessage() {
        return "This version of Encryption Wizard requires\nJava 8 (JRE 1.8) or newer.  You seem to be\nusing " +
            System.getProperty("java.version") +
            ".  If this observation is in error, please\nreport it to\n" + EMAIL;
    }

    /**
     * Static no-op streams. sinkprint also overrides format and println(String), so calls on it
     * produce no output at all, and source reports end of stream (-1) on every read.
     */
    static class devnull {
        public static final OutputStream sink = new OutputStream(){
                public void write(int a) throws IOException {}
                public void write(byte[] a) throws IOException {}
                public void write(byte[] a, int b, int c) throws IOException {}
            };
        public static final PrintStream sinkprint = new PrintStream(sink) {
                public PrintStream format(String f, Object... a) { return this; }
                public PrintStream format(Locale l, String f, Object... a) { return this; }
                public void println(String f) { return; }
            };

        public static final InputStream source = new InputStream(){
                public int read() throws IOException { return -1; }
                public int read(byte[] arr) throws IOException { return -1; }
                public int read(byte[] arr, int offs, int len) throws IOException { return -1; }
            };
    }

    /** The class loader through which our classes are loaded;
     * determined once and then cached.
     */
    public static java.lang.ClassLoader getOwnLoader() {
        // Once the loader is cached, every call returns it without looking it up again.
        if (OWN_LOADER != null) return OWN_LOADER;
        ClassLoader me = null;
        try {
            me = Launch.class.getClassLoader();

            // Classes loaded by the bootstrap loader report a null class loader, hence the
            // fallback.
            if (me == null) {
                // Loaded by the bootstrap loader; fall back to the system one.
                me = java.lang.ClassLoader.getSystemClassLoader();
            }

            if (me == null) {
                throw new IllegalStateException("no system classloader available!");
            }
            return me;
        } finally {
            // The finally block caches whatever loader was found, under the class lock.
            synchronized (Launch.class) {
                OWN_LOADER = me;
            }
        }
    }

    // These run before we have the errlog, popups, etc; failures are
    // returned rather than thrown.
    public static Exception startupChecks(Boolean makePrivateDir, String[] out_debug, File[] out_logFile) {
        // Each step has its own try, so the first SecurityException is returned and the later
        // steps are skipped.
        try { 
            checkSecurityManagerPermissions();
        } catch (SecurityException se) {
            return se;
        }
        try { 
            presetSysProps();
        } catch (SecurityException se) {
            return se;
        }
        String debug;
        try { 
            debug = System.getProperty("mivelia.debug");
        } catch (SecurityException se) {
            return se;
        }
        try { 
            String envdebug = System.getenv("AFRL_EW_DEBUG");
            if (envdebug != null) {
                // Example: the property "a" and the environment value "b" merge to "a,b". The
                // merged value is written back to the property so later readers see both.
                debug = (debug != null ? debug + ',' : "") + envdebug;
                System.setProperty("mivelia.debug", debug);
            }
        } catch (SecurityException se) {
            return se;
        }
        // The value is stored only when the caller passed a non-null array with at least one slot.
        if (debug != null) if (out_debug != null) if (out_debug.length > 0) {
            out_debug[0] = debug;
        }

        // Side effects of this: a TMPDIR_PROP property and a new
        // temporary directory at $TMPDIR.
        File tmpdir;
        try {
            // A null makePrivateDir throws NullPointerException when it is unboxed in
            // determineTemp, and the catch below returns it.
            tmpdir = determineTemp(makePrivateDir);
        } catch (Exception e) {
            return e;
        }
        try {
            File fpath;
            // The name has one-second resolution. If another launch already made that file,
            // createNewFile returns false and the loop retries until the clock reaches a fresh
            // second.
            do {
                String datestamp = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date());
                fpath = new File(tmpdir, "Launch."+datestamp+".txt");
            } while (!fpath.createNewFile());
            if (out_logFile != null && out_logFile.length > 0) {
                out_logFile[0] = fpath;
            } else {
                // With no slot to hand the log file back, the file is removed; the directory and
                // property side effects remain.
                fpath.delete();
            }
        } catch (SecurityException se) {
            return se;
        } catch (IOException e) {
            return e;
        }
        return null;
    }
    
    private static File determineTemp(Boolean makePrivateDir) throws Exception {
        File tmpdir = null;
        try {
            File base = new File(System.getProperty("java.io.tmpdir"));
            if (makePrivateDir) {
                // Create a new temporary directory.
                if (!base.isDirectory()) {
                    // If java.io.tmpdir does not name a directory, the user's home directory
                    // becomes the parent instead.
                    base = new File(System.getProperty("user.home"));
                }
                if (!base.isDirectory()) {
                    throw new IOException("neither temporary nor home directories exist");
                }
                // Up to 20 total tries
                int maxTries = 20;
                Random r = new SecureRandom();
                while (true) {
                    // Math.abs(Integer.MIN_VALUE) is still negative, so that one value is redrawn
                    // without using up a try. Example: -123 gives "ewzd.123.d".
                    int msi = r.nextInt();
                    if (msi != Integer.MIN_VALUE) {
                        int s32 = Math.abs(msi);
                        tmpdir = new File(base, "ewzd."+Integer.toString(s32)+".d").getCanonicalFile();
                        if (!tmpdir.exists()) {
                            if (tmpdir.mkdir()) {
                                // and success stops this loop
                                break;
                            }
                        }
                        // An existing name or a failed mkdir uses up one try; after 20 failures
                        // maxTries reaches 0.
                        if (--maxTries > 0) {
                            continue;
                        }
                        break;
                    }
                }
                // maxTries is 0 only when all 20 tries failed, because a successful mkdir breaks
                // before the decrement.
                if (maxTries == 0) {
                    throw new IOException("cannot create a temporary directory");
                }
                // Read and write are first cleared for everyone and then granted to the owner
                // only. Where the filesystem supports it, this leaves the directory private; the
                // boolean results are ignored.
                tmpdir.setReadable(false, false);
                tmpdir.setWritable(false, false);
                tmpdir.setReadable(true, true);
                tmpdir.setWritable(true, true);
            } else {
                tmpdir = base;
            }
        } finally {
            // The property is set whenever a directory was chosen, including the shared temporary
            // directory when makePrivateDir is false.
            if (tmpdir != null) {
                System.setProperty(TMPDIR_PROP, tmpdir.getPath());
            }
        }
        return tmpdir;
    }


    private Launch(boolean debug, File emergencyLogfile) {
        // When debug is set, this stream wraps System.err with autoflush and prefixes "**lch " to
        // format and println(String) output; close only flushes, so System.err stays open.
        // System.err is read here, and mainImpl builds Launch after redirecting it, so these lines
        // go to the log file unless noerrl was given.
        this.debugLaunch = debug ? new PrintStream(System.err, true) {
                private final String fmt = "**lch ";
                public PrintStream format(String f, Object... a) { return super.format((Locale)null,fmt+f, a); }
                public void println(String f) { super.println(fmt+f); }
                public void close() { super.flush(); }
            } : devnull.sinkprint;
        this.emergencyLogfile = emergencyLogfile;
    }



    /**
     * The dialog later compares the chosen value with okText to tell whether the user pressed this
     * button.
     */
    private final String okText = "Open Location";
    private final String cancelText = "Exit";
    
    // tried once only, even if it fails
    private boolean gui_laf_tried = false;
    
    private void prettifyPrintAndPopup(String text, File screenshotFile) {
        // Newlines are converted to the platform separator. The text always goes to stderr first,
        // which may be the log file, so it is recorded even when no dialog can be shown.
        final String message = String.format((Locale)null,"Encryption Wizard %s %s%n%n%s%n", EW_TITLE, EW_VERSION, text.replace("\n",
            System.getProperty("line.separator")));
        System.err.println(message);
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
                // The look and feel is attempted once per Launch, even when several popups are
                // shown.
                if (!gui_laf_tried) {
                    try { 
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    } catch (Throwable t) {
                        // the default look and feel is good enough
                    } finally {
                        gui_laf_tried = true;
                    }
                }
                try {
                    // The "Open Location" button is offered only when there is a log file whose
                    // folder can be opened and Desktop is supported.
                    final String[] options = 
                        (emergencyLogfile == null
                         || !Desktop.isDesktopSupported())
                        ? 
                        new String[]{cancelText} 
                        : 
                        new String[]{okText, cancelText};
                    final JOptionPane jop = new JOptionPane(message, JOptionPane.ERROR_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, options, cancelText);
                    final JDialog dialog = jop.createDialog(null, "Java Runtime Failure");
                    
                    // saves a picture of the dialog once it is shown
                    Runnable screenshotThread = new Runnable() {
                            // The thread polls every 100 ms until the dialog is visible, paints it
                            // into an ARGB image the size of its bounds, and writes that image as
                            // a PNG.
                            public void run() {
                                while (!dialog.isVisible()) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException ie) {
                                        return;
                                    }
                                }
                                Rectangle clip = dialog.getBounds();
                                BufferedImage img = new BufferedImage(clip.width, clip.height, BufferedImage.TYPE_INT_ARGB);
                                try {
                                    Graphics g = img.getGraphics();
                                    dialog.paint(g);
                                    screenshotFile.createNewFile();
                                    ImageIO.write(img, "png", screenshotFile);
                                } catch (IOException ie) {
                                    ie.printStackTrace(System.err);;
                                }
                            }
                        };
                    if (screenshotFile != null) {
                        // The screenshot needs its own thread because setVisible on the modal
                        // dialog blocks this thread until the dialog closes.
                        new java.lang.Thread(screenshotThread).start();
                    }
                    try {
                        while (true) {
                            // "Open Location" opens a file browser on the log file's folder and
                            // shows the dialog again; Exit or closing the window ends the loop.
                            dialog.setVisible(true);
                            if (okText.equals(jop.getValue())) {
                                System.err.format("%n<user has requested file browser>%n");
                                Desktop.getDesktop().open(emergencyLogfile.getParentFile());
                                continue;
                            }
                            break;
                        }
                    } finally {
                        dialog.dispose();
                    }
                } catch (Throwable t) {
                    // the message has already been printed to stderr
                }
    }

    /**
     * Never returns normally, because System.exit ends the process. The AssertionError return type
     * lets callers write "throw dumpexit(t)" so the compiler sees the path end there.
     */
    private AssertionError dumpexit(Throwable cause) {
        // A null cause exits with BADEXITCODE at once, with no report and no popup.
        if (cause == null) {
            System.exit(BADEXITCODE);
        }
        System.err.println("**<starting chained stack trace>");
        Throwable link = cause;
        while (link != null) {
            link.printStackTrace(System.err);
            System.err.println("**<caused by>");
            link = link.getCause();
        }
        System.err.println("**<end of chain>");
        File screenshotFile = null;
        StringBuilder message = new StringBuilder();
        message.append("** An unexpected error was encountered during EW startup.  This really should\n");
        message.append("** not happen on a normal computer.  Please report this as a possible bug via\n");
        message.append("** email to ").append(EMAIL).append(" with both\n");
        message.append("** (1) a description of how you launched Encryption Wizard and (2) this text:\n");
        String cname = cause.getClass().getName();
        // String.valueOf turns a null message into "null". Spaces become underscores so the class
        // name and message stay one whitespace-free token on the report line.
        String cmsg = String.valueOf(cause.getMessage()).replace(' ','_');
        message.append("**\n");
        message.append("** 40e7c72b9fe9::").append(cname).append("::").append(cmsg).append(" \n");
        message.append("**\n");
        if (emergencyLogfile != null) {
            String bareName = emergencyLogfile.getName();
            {
                // Example: "Launch.stamp.txt" becomes "Launch.stamp", which gives the note file
                // "Launch.stamp._SEND_EMAIL_HERE_.txt" and the screenshot "Launch.stamp.png" in
                // the same folder.
                int dotIdx = bareName.lastIndexOf('.');
                if (dotIdx != -1) {
                    bareName = bareName.substring(0, dotIdx);
                }
            }
            File origDir = emergencyLogfile.getParentFile();
            if (origDir != null) {
                try {
                    // A failure to write the note file is printed and ignored, so the report and
                    // popup still happen.
                    PrintStream puts = new PrintStream(new File(origDir, bareName+"._SEND_EMAIL_HERE_.txt"));
                    puts.println("The error report along with the files requested should be sent to:");
                    puts.print("       ");
                    puts.println(EMAIL);
                    puts.close();
                } catch (IOException e) {
                    // Ignorable
                    e.printStackTrace();
                }
                screenshotFile = new File(origDir, bareName + ".png");
            }
            message.append("**  Please also attach these files:\n**\n");
            message.append("** ").append(emergencyLogfile.getPath()).append("\n");
            message.append("** ").append(screenshotFile != null ? screenshotFile.getPath() : "").append("\n**\n");
            message.append("** These files should be deleted afterwards.");
            // The button is mentioned only when Desktop is supported; prettifyPrintAndPopup uses
            // the same test when deciding whether to show it.
            if (Desktop.isDesktopSupported()) {
                message.append("  The \"").append(okText).append("\" button will\n");
                message.append("** prompt your computer to open a file browser at these files' location.\n");
                message.append("\n");
            } else {
                message.append('\n');
            }
        } else {
            message.append('\n');
        }
        prettifyPrintAndPopup(message.toString(), screenshotFile);
        System.exit(BADEXITCODE);
        throw new AssertionError(cause);
    }

    private boolean checkVersion() {
        {
        // comma-separated key:value pairs replacing system properties
        String overprop = System.getenv("AFRL_EW_OVERPROP");
        // The format is "key:value,key:value". Splitting at the first colon lets values contain
        // colons, and entries without a colon are skipped. The new Properties keeps the current
        // ones as defaults, so keys that are not overridden still resolve. This runs before
        // isValidJava, so java.version itself can be overridden.
        if (overprop != null) {
            Properties props = new Properties(System.getProperties());
            String[] dups = overprop.split(",");
            for (int i = 0; i < dups.length; i++) {
                String[] kv = dups[i].split(":", 2);
                if (kv.length < 2) continue;
                debugLaunch.format("overriding property <<%s>> with <<%s>>%n", kv[0], kv[1]);
                props.setProperty(kv[0], kv[1]);
            }
            System.setProperties(props);
        }
        }
        try { 
            if (!isValidJava()) {
                return false;
            }
        } catch (Throwable t) {
            // Any Throwable from the version check, such as a NullPointerException when
            // java.version is absent, ends the process through dumpexit.
            throw dumpexit(t);
        }
        return true;
    }

    private void loadSelfAndSpawnStartup(final String[] args, final PrintStream origErr) 
        throws Exception, SecurityException {
        debugLaunch.println("loadClass mivelia.Self");
        Class main_class = getOwnLoader().loadClass("mivelia.Self");
        debugLaunch.println("getMethod main()");
        // Self.startup(String[] args, PrintStream origErr, File emergencyLogfile,
        //              PrintStream debugLaunch, Boolean forked)
        final java.lang.reflect.Method startup;
        // The method is looked up by its exact parameter types, and invoke uses a null receiver,
        // so startup must be static with this signature.
        startup = main_class.getDeclaredMethod("startup",
                                               new java.lang.Class[]{
                                                   java.lang.String[].class, java.io.PrintStream.class,
                                                       java.io.File.class, java.io.PrintStream.class,
                                                       java.lang.Boolean.class
                                                       });
        Thread stater = new java.lang.Thread("EW_Self"){
                public void run() {
                    try {
                        Object ret_obj = startup.invoke(null, args, origErr, emergencyLogfile, debugLaunch, true);
                        // An Integer result becomes the process exit code. Any other result just
                        // lets the thread end.
                        if (ret_obj instanceof Integer) {
                            final int ret = (Integer)ret_obj;
                            System.exit(ret);
                        }
                    } catch (java.lang.reflect.InvocationTargetException ite) {
                        // The reflective wrapper is unwrapped so the report names the exception
                        // that startup itself threw.
                        throw Launch.this.dumpexit(ite.getCause());
                    } catch (Throwable t) {
                        throw Launch.this.dumpexit(t);
                    }
                }
            };
        // A non-daemon thread keeps the JVM running after main returns. Its context class loader
        // is the same one that loaded Self.
        stater.setDaemon(false);
        stater.setContextClassLoader(getOwnLoader());
        debugLaunch.format("thread '%s' invoking EW_Self%n", Thread.currentThread().getName());
        stater.start();
        debugLaunch.println("thread launch finished");
    }

    /**
     * The one-element arrays act as out-parameters that startupChecks fills with the debug string
     * and the log file.
     */
    private static void mainImpl(String[] args, java.util.ArrayList<Throwable> delayedReport) {
        java.io.PrintStream origErr = null;

        String[] debug = new String[]{null};
        File[] emergencyLogfile = new File[]{null};
        {
            Exception err;
            if ((err=startupChecks(true, debug, emergencyLogfile)) != null) {
                delayedReport.add(err);
                return;
            }
        }
        {
            boolean haveLogfile = emergencyLogfile[0] != null;
            boolean noerrl = false;
            boolean diagLaunch = false;
            // "noerrl" keeps stderr on the console and drops the log file, and "launch" turns on
            // debugLaunch. Other tokens are ignored here.
            for (String clue : debug[0] != null ? debug[0].split(",") : new String[]{}) {
                if (clue.equals("noerrl")) {
                    noerrl = true;
                    continue;
                }
                if (clue.equals("launch")) {
                    diagLaunch = true;
                    continue;
                }
            }

            // The console stream is saved before any redirection and passed on to Self.
            origErr = System.err;
            if (haveLogfile) {
                if (!noerrl) {
                    try { 
                        System.setErr(new java.io.PrintStream(new java.io.FileOutputStream(emergencyLogfile[0]), true));
                    } catch (SecurityException se) {
                        // A redirect failure is recorded but the launch goes on. Because the list
                        // is then non-empty, main prints it and exits with BADEXITCODE after
                        // mainImpl returns.
                        delayedReport.add(se);
                    } catch (IOException ioe) {
                        delayedReport.add(ioe);
                    }
                } else {
                    // The noerrl clue deletes the log file and clears the slot, so Launch gets
                    // null: no "Open Location" button, and no note file or screenshot in dumpexit.
                    emergencyLogfile[0].delete();
                    emergencyLogfile[0] = null;
                }
            }
            {
                Launch launch = new Launch(diagLaunch, emergencyLogfile[0]);
                if (!launch.checkVersion()) {
                    // main turns this entry into the printed report and the exit code 1 once
                    // mainImpl returns.
                    delayedReport.add(new Throwable("Java runtime not recent enough."));
                    launch.prettifyPrintAndPopup(launch.outdatedMessage(), null);
                    return;
                }
                if (!haveLogfile) {
                    String msg = "This platform apparently does not permit the creation\n"+
                        "of temporary files, which inhibits the use of most of\nthe rest of this software.";
                    launch.prettifyPrintAndPopup(msg, null);
                    return;
                }
                try {
                    launch.loadSelfAndSpawnStartup(args, origErr);
                } catch (SecurityException se) {
                    // dumpexit ends the process here, so neither catch falls through.
                    launch.dumpexit(se);
                } catch (Exception ie) {
                    launch.dumpexit(ie);
                }
            }
        }

    }
    /**
     * Entry point. mainImpl runs inside try/finally so the collected failures are printed even if
     * it throws. An empty list lets main return, leaving the EW_Self thread to keep the JVM alive.
     */
    public static void main(String[] args) {
        // collects startup failures, reported before exiting
        java.util.ArrayList<Throwable> delayedReport = new java.util.ArrayList<Throwable>(5);

        try { 
            mainImpl(args, delayedReport);
        } finally {
            if (!delayedReport.isEmpty()) {
                System.err.println("Errors during startup:");
                for (Throwable t : delayedReport) {
                     t.printStackTrace(System.err);;
                }
                System.err.println("End of startup errors list.");
                System.exit(BADEXITCODE);
            }
        }
    }
}
