/*
 * Finds where this code was loaded from, either a packaged JAR or a directory of class files. It
 * copies resources from that source into temporary files, then either runs the wizard on a new
 * in-process thread or relaunches a second JVM with extra libraries on its classpath. A static
 * SELF instance holds the shared state. The default instance, built during class initialisation,
 * carries only the OS name pieces and a best-effort source probe. startup() replaces it with a
 * full instance that owns the temp directory, the stderr tee, argv and the launch debug stream.
 * The source probe comes from getJarInfo, which caches its first success in _successful, so later
 * probes reuse the same opened JarFile.
 */
package mivelia;

import mivelia.io.NonClosingOutputStream;
import mivelia.io.RepeaterOutputStream;
import mivelia.io.StreamPiper;
import mivelia.util.FileUtils;
import mivelia.util.SysUtils;
import mivelia.wizard.CommandLine;
import mivelia.wizard.EncryptionWizard;
import mivelia.wizard.ii.InformInquire;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

/**
 * Launch-time facilities: locating our own code source, extracting
 * contained resources and relaunching the JVM.
 */
public final class Self
{
    /**
     * Built while the class initialises, so the default constructor runs before any static
     * initialisers declared below it. startup() reassigns it, and every static accessor reads
     * whichever instance is current at the call.
     */
    private static Self SELF = new Self();

    /**
     * Null in the default instance. In the full instance it comes from mivelia.load.tmpdir and has
     * been checked to be a writable directory. It becomes the relaunched JVM's working directory
     * and java.io.tmpdir, and handleCleanup deletes its whole tree.
     */
    private final Path own_temp_dir;
    /**
     * Path of the error log passed to startup, or null. handleCleanup wipes the temp directory
     * only when this is null, the file is empty, or the run succeeded.
     */
    private final Path emergency_logfile;
    /**
     * Not final because startup and handleCleanup switch it to different Constants.debugLaunch
     * channels as launch progresses.
     */
    private PrintStream dlaunch;
    /**
     * The stream handed to startup as olderr. handleCleanup restores both System.err and
     * System.out to it.
     */
    private final PrintStream stderr_orig;
    /**
     * The repeater installed as System.err, or null when none was installed. handleCleanup flushes
     * and closes it before restoring stderr_orig.
     */
    private final PrintStream stderr_tee;

    /**
     * Always two elements: [0] is the first lower-case word of the OS name, and [1] is the rest,
     * null, or the mivelia.os.special override.
     */
    private final String[] os_pieces;
    /**
     * Appends four option/value pairs that export or open internal security packages to the
     * unnamed module. These module options exist only on JRE 9 and later, so unpackAndSpawn calls
     * this only when the major version exceeds 8.
     */
    private static final void add9PlusJVMArguments(List<String> extant)
    {
        extant.add("--add-exports");
        extant.add("java.base/sun.security.jca=ALL-UNNAMED");
        extant.add("--add-opens");
        extant.add("java.base/sun.security.jca=ALL-UNNAMED");
        extant.add("--add-opens");
        extant.add("java.base/sun.security.provider=ALL-UNNAMED");
        extant.add("--add-opens");
        extant.add("jdk.crypto.mscapi/sun.security.mscapi=ALL-UNNAMED");
    }
    /**
     * Builds the command prefix for a child JVM: the java binary under java.home, then this JVM's
     * own options. For example, java.home /opt/jre on Linux gives /opt/jre/bin/java, and on
     * Windows the name gains .exe. The list is a mutable LinkedList because unpackAndSpawn appends
     * to it.
     */
    public static List<String> getRunningJREComponents()
    {
        String jname = System.getProperty("java.home") +
            File.separatorChar + "bin" + File.separatorChar + "java";

        if (getOSName().equals("windows"))
        {
            jname += ".exe";
        }

        List<String> components = new LinkedList<> ();
        components.add(jname);

        // These are JVM options only; the main class and program arguments are not included, so
        // the caller adds them.
        List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
        for (String arg : args)
        {
            // Any option containing -agentlib is dropped, so the child starts without those agent
            // options.
            if (arg.contains("-agentlib")) continue;
            components.add(arg);
        }

        return components;
    }

    /**
     * NEVER MODIFY RETURNED ARRAY CONTENTS
     */
    public static String[] getOS() { return SELF.os_pieces; }

    /**
     * The first word only, so "Windows 10" yields "windows", which is the exact string compared
     * elsewhere.
     */
    public static String getOSName() { return getOS()[0]; }

    /**
     * Synchronized wrapper around SELF.extract; jarpath must not be null. extract tunnels
     * IOException through UncheckedIOException, and this method unwraps it back into a checked
     * exception. FileNotFoundException is rethrown with its own type, so callers can handle a
     * missing resource separately.
     */
    public static synchronized Path extractToTemp(String jarpath, String pfx, FileUtils.TempCallback destroy_callback)
        throws IOException, RuntimeException, FileNotFoundException
    {
        try
        {
            return SELF.extract(Objects.requireNonNull(jarpath), pfx, destroy_callback);
        }
        catch (UncheckedIOException e)
        {
            IOException cause = e.getCause();
            if (cause instanceof FileNotFoundException)
            {
                throw (FileNotFoundException) cause;
            }
            throw cause;
        }
    }

    /**
     * Built during class initialisation, before startup() has run. It must not fail, so an
     * unlocatable source only leaves sourceProbe null.
     */
    private Self()
    {
        // default instance, in place until startup() replaces it

        this.own_temp_dir = null;
        this.emergency_logfile = null;
        this.stderr_tee = this.stderr_orig = null;
        // Until startup installs a real stream, launch tracing goes to a discarding sink.
        this.dlaunch = Launch.devnull.sinkprint;

        // mivelia.os.name, when set, takes precedence over the JVM's os.name.
        String os_name = System.getProperty("mivelia.os.name");
        if (os_name == null) os_name = System.getProperty("os.name");
        // Locale.ENGLISH keeps case conversion independent of the default locale, so "Windows"
        // always becomes "windows".
        os_name = os_name.toLowerCase(Locale.ENGLISH);

        // Limit 2 splits "windows 10" into ["windows", "10"]. copyOf pads "linux" to ["linux",
        // null], so index 1 may be null unless mivelia.os.special sets it.
        this.os_pieces = Arrays.copyOf(os_name.split("\\s+", 2), 2);
        String _os_spec = System.getProperty("mivelia.os.special");
        // An override replaces only the second piece; the family word in [0] still comes from the
        // OS name.
        if (_os_spec != null) this.os_pieces[1] = _os_spec;

        GetSourceResults probe = null;

        try
        {
            // Diagnostics go to a discarding sink, though errf still prints its messages to
            // System.err before the exception is caught here.
            probe = getJarInfo(Launch.devnull.sinkprint);
        }
        // No MalformedURLException by construction of source URL from URI.
        catch (IllegalArgumentException e)
        {
            // A failed probe is tolerated here; the finally block still stores the null probe.
            return;
        }
        finally
        {
            // Runs on both the normal and the failure path, so the final field is assigned whether
            // getJarInfo returned or threw.
            sourceProbe = probe;
        }
    }
    /**
     * Uses os_pieces from the default SELF, so that instance must already exist. Requires
     * mivelia.load.tmpdir to name a writable directory. debug must not be null, because it is
     * unboxed.
     */
    private Self(String[] _argv, PrintStream olderr, File errlogfile, PrintStream _dlaunch, Boolean debug)
    {
        // SELF still refers to the default instance here, because startup assigns SELF only after
        // this constructor returns. The array reference is shared, not copied.
        this.os_pieces = Objects.requireNonNull(SELF.os_pieces);

        if (errlogfile != null)
        {
            this.emergency_logfile = errlogfile.toPath();
        }
        else
        {
            this.emergency_logfile = null;
        }

        this.stderr_orig = olderr;
        this.dlaunch = _dlaunch;

        String td = null;
        // The property must be set before startup; without it construction stops at once.
        if ((td = System.getProperty("mivelia.load.tmpdir")) == null)
        {
            throw new IllegalStateException("Property mivelia.load.tmpdir still unset!");
        }

        this.own_temp_dir = Paths.get(td);
        if ((! Files.isDirectory(this.own_temp_dir)) || (! Files.isWritable(this.own_temp_dir)))
        {
            throw new IllegalStateException("EW-specific temporary directory unusable!");
        }

        // Stored as given. incorporateExtraArgs may later replace it with a longer array that has
        // the ADDFLAGS lines in front.
        this.argv = _argv;

        GetSourceResults pr = null;

        PrintStream repeater = null;
        // A tee is considered only when an error log file was given. When debug is false, sink
        // stays null, no repeater is installed and the message below is printed instead.
        if (this.emergency_logfile != null)
        {
            PrintStream sink = null;

            if (debug)
            {
                sink = System.err;
            }

            if (sink != null)
            {
                // Writes go both to the original stderr and to sink, with autoflush on. The
                // original stream is wrapped in NonClosingOutputStream, and handleCleanup later
                // closes this tee and then reinstalls stderr_orig.
                repeater = new PrintStream(new RepeaterOutputStream(new NonClosingOutputStream(this.stderr_orig), sink), true);
                System.setErr(repeater);
            }
            else
            {
                System.err.format((Locale) null, "Could not open emergency logfile %s%n", this.emergency_logfile);
            }
        }
        this.stderr_tee = repeater;

        // Returns null instead of throwing when probing fails, after printing the stack to the
        // given stream.
        Function<PrintStream, GetSourceResults> fnSource = ps ->
        {
            GetSourceResults rv = null;

            try
            {
                rv = getJarInfo(ps);
            }
            // No MalformedURLException by construction of source URL from URI.
            catch (IllegalArgumentException e)
            {
                ps.println("Self constructor getJarInfo failure, stack follows");
                e.printStackTrace(ps);
            }

            return rv;
        };

        // The first attempt logs to the quiet launch stream. When it fails or gives only status 0
        // or 1, the probe runs again on System.err so the diagnostics are visible. getJarInfo
        // caches only successes, so the retry probes again rather than replaying the failure.
        pr = fnSource.apply(this.dlaunch);
        if (pr == null || pr.status < 2)
        {
            pr = fnSource.apply(System.err);
        }
        // Only status 2 (class directory) or 3 (JAR file) is accepted; anything else aborts
        // startup.
        if (pr != null && pr.status >= 2)
        {
            this.sourceProbe = pr;
        }
        else
        {
            throw new IllegalStateException("EW JAR location cannot be found!");
        }
    }

    /**
     * Formats with no locale, prints the message to System.err and returns, rather than throws, an
     * IllegalArgumentException. Callers therefore write "throw errf(...)", which also lets the
     * compiler see that the branch ends.
     */
    private static RuntimeException errf(String fmt, Object... args)
    {
        String msg = String.format((Locale) null, fmt, args);
        System.err.println(msg);
        RuntimeException e = new IllegalArgumentException(msg);
        e.fillInStackTrace();
        return e;
    }

    /**
     * Status codes: 0 means unset, 1 means a URL is known, 2 means a class directory with path
     * set, and 3 means a JAR file with path set and url rewritten to a jar: URL. For status 3,
     * getJarInfo also fills jar. The same mutable object passes through getSourceUrl,
     * getSourceUrlAsJar and getJarInfo.
     */
    public static class GetSourceResults { public int status = 0; public URL url = null; public Path path = null; public JarFile jar = null; }

    /**
     * Accepts only classes whose top-level package is "mivelia". A null package or code source
     * surfaces as NullPointerException. A null code source falls back to the class's own resource
     * URL.
     */
    private static GetSourceResults getSourceUrl(PrintStream ps, Class<?> ewcBase)
    {
        GetSourceResults rv = new GetSourceResults ();

        try
        {
            // Compares only the first dotted segment, so "mivelia.wizard" passes as "mivelia".
            if (! ewcBase.getPackage().getName().split("\\.")[0].equals("mivelia"))
            {
                throw errf("Self.gSU not an class from EW tree " + ewcBase.getPackage().getName());
            }
        }
        catch (NullPointerException e)
        {
            throw errf("Self.gSU internal stupidity");
        }

        try
        {
            // A null code source makes this chain throw NullPointerException, which leads into the
            // resource fallback below.
            URL cs = ewcBase.getProtectionDomain().getCodeSource().getLocation();
            ps.format("Self.gSU code source returning %s%n", cs);
            rv.url = cs;
            rv.status = 1;
        }
        catch (SecurityException e)
        {
            throw errf("Self.gSU sec " + e.getClass().getName() + ": " + e.getMessage());
        }
        catch (NullPointerException e)
        {
            ps.format("Self.gSU gCS was null, trying fallback%n");
            // The class's own resource URL is a jar: URL when running from a JAR. getJarFileURL
            // strips the entry part, so jar:file:/opt/ew.jar!/mivelia/Self.class becomes
            // file:/opt/ew.jar.
            URL r = ewcBase.getResource(ewcBase.getSimpleName() + ".class");
            ps.format("Self.gSU own resource returned %s%n", r);

            try
            {
                JarURLConnection connection = (JarURLConnection) r.openConnection();
                connection.setUseCaches(false);
                r = connection.getJarFileURL();
                ps.format("Self.gSU connection extracted %s%n", r);
            }
            catch (IOException e2)
            {
                // On I/O failure r keeps the class resource URL, and status is still set to 1.
                ps.format("Self.gSU had a starting JAR ('%s') but could not extract the contents:  %s%n", r, e2.getClass().getName() + ": " + e2.getMessage());
            }

            rv.url = r;
            rv.status = 1;
        }

        return rv;
    }
    /**
     * Refines a status-1 result. A file: URL naming a regular file becomes status 3, and one
     * naming a directory returns at once as status 2. For any other non-jar scheme the URL is
     * rewritten to jar:<url>!/ so that getJarInfo can open a JarURLConnection on it; for example,
     * file:/opt/ew/ew.jar becomes jar:file:/opt/ew/ew.jar!/.
     */
    private static GetSourceResults getSourceUrlAsJar(PrintStream ps, Class<?> ewcBase)
    {
        GetSourceResults intermed = getSourceUrl(ps, ewcBase);

        if (intermed.status != 1)
        {
            return intermed;
        }

        URI jarUri = null;

        try
        {
            jarUri = intermed.url.toURI();
            ps.format("Self.gSUAJ converted URL to URI:  %s%n", jarUri);
        }
        catch (URISyntaxException e)
        {
            throw errf("Self.gSUAJ shouldn't happen syntax " + e.getClass().getName() + ": " + e.getMessage());
        }

        try
        {
            // Authority or user-info parts are only logged, not rejected.
            String authpart = jarUri.getAuthority();
            String userpart = jarUri.getUserInfo();
            if (authpart != null || userpart != null)
            {
                ps.format("JAR for class '%s' contains auth/userinfo data (%s/%s)%n", ewcBase.getName(), authpart, userpart);
            }
        }
        catch (Exception e)
        {
            throw errf("Self.gSUAJ authority check failure " + e.getClass().getName() + ": " + e.getMessage());
        }

        String scheme;
        if ((scheme = jarUri.getScheme()) != null)
        {
            if (scheme.equals("file"))
            {
                ps.format("Self.gSUAJ file scheme has '%s' path%n", jarUri.getPath());

                try
                {
                    // Paths.get(URI) is valid only for the file scheme, which is why this sits
                    // inside the scheme check.
                    Path jar_path = Paths.get(jarUri);
                    intermed.path = jar_path;

                    if (Files.isRegularFile(jar_path))
                    {
                        ps.format("Self.gSUAJ file scheme ('%s') points to a JAR file; normal case.%n", jar_path);
                        intermed.status = 3;
                    }
                    else if (Files.isDirectory(jar_path))
                    {
                        // The message is suppressed under mivelia.freestanding, but the status is
                        // 2 either way.
                        if (! Boolean.getBoolean("mivelia.freestanding"))
                        {
                            ps.format("Self.gSUAJ file scheme ('%s') points to a directory; looks like running from class files.%n", jar_path);
                        }
                        intermed.status = 2;
                        // A directory is returned before the jar: rewrite below, so the status-2
                        // url stays a plain file: URL.
                        return intermed;
                    }
                }
                // IllegalArgumentException if jarUri was improperly constructed.  We did it ourselves
                // via .toURI() from a proper URL, so I guess it should not happen.
                // Catch IllegalArgumentException, 'cause sanity checks are mandatory.
                catch (IllegalArgumentException | FileSystemNotFoundException X)
                {
                    throw errf("Self.gSUAJ file scheme ('%s') can't do Path tests!", jarUri);
                }
            }
        }
        else
        {
            throw errf("Self.gSUAJ null scheme!");
        }

        // A URL that already uses the jar scheme is left as it is; wrapping it again would nest
        // jar: prefixes.
        if (! scheme.equals("jar"))
        {
            try
            {
                intermed.url = new URL("jar:" + intermed.url.toString() + "!/");
            }
            catch (MalformedURLException e)
            {
                throw errf("Self.gSUAJ malformed URL " + e.getClass().getName() + ": " + e.getMessage());
            }
        }

        // Logs the URI as first converted, not the rewritten jar: URL now held in intermed.url.
        ps.format("Self.gSUAJ returning %s%n", jarUri);
        return intermed;
    }
    // No initializer: SELF, built earlier in class initialisation, may already have filled it.
    private static GetSourceResults _successful;
    /**
     * Synchronized so that concurrent callers see a single cached success. Status 2 is accepted
     * only if the parent of the class directory has a config directory; for example,
     * /work/build/classes requires /work/build/config. Status 3 opens the JarFile. Every other
     * status throws, and a failure is never cached, so the next call probes again.
     */
    private static synchronized GetSourceResults getJarInfo(PrintStream ps) throws IllegalArgumentException
    {
        if (_successful != null && _successful.status > 1)
        {
            return _successful;
        }

        GetSourceResults intermed = getSourceUrlAsJar(ps, Self.class);

        switch (intermed.status)
        {
            case 0:
                throw errf("Self.gJI sees gSUAJ bundle never set status code!");
            case 1:
                throw errf("Self.gJI sees gSUAJ indeterminate results, source unreliable!");

            case 2:     // -- running from class files
                try
                {
                    Path possible_root = Objects.requireNonNull(intermed.path.getParent(), "EW class file path parent is null");
                    if (! Files.isDirectory(possible_root.resolve("config")))
                    {
                        // This errf is thrown inside the try, so the catch below catches it and
                        // wraps it again; both messages reach System.err.
                        throw errf("Self.gJI path ('%s') does not include proper resources!", possible_root);
                    }
                }
                catch (Exception e)
                {
                    throw errf("Self.gJI had a starting path ('%s') but I/O failed when accessing it:  %s", intermed.url, e.getClass().getName() + ": " + e.getMessage());
                }

                ps.format("Self.gJI running class files %s%n", intermed.path);

                break;


            case 3:     // -- running from packaged JAR
                try
                {
                    JarURLConnection connection = (JarURLConnection) intermed.url.openConnection();
                    // With caching turned off, the connection hands back its own JarFile instead
                    // of the shared cached one, and the result object keeps it.
                    connection.setUseCaches(false);
                    intermed.jar = connection.getJarFile();
                }
                catch (IOException e)
                {
                    throw errf("Self.gJI had a starting JAR ('%s') but I/O failed when accessing it:  %s", intermed.url, e.getClass().getName() + ": " + e.getMessage());
                }

                ps.format("Self.gJI running open JAR %s%n", intermed.jar.getName());

                break;

            default:
                throw errf("Self.gJI sees unknown gSUAJ status code %d", intermed.status);
        }

        // Reached only for status 2 or 3, which is what lets the early return above reuse it.
        _successful = intermed;
        return _successful;
    }

    /**
     * Prefers the probe stored on the current SELF. If the default instance failed to probe, this
     * probes again and may throw IllegalArgumentException.
     */
    public static GetSourceResults getSourceProbe()
    {
        if (SELF.sourceProbe != null)
        {
            return SELF.sourceProbe;
        }

        return getJarInfo(Launch.devnull.sinkprint);
    }
    /**
     * Returns null unless running from a JAR (status 3). A null prefix keeps every entry. Entries
     * stay in JAR order, so the prefix "config/" would match "config/extraLibs.txt".
     */
    public static List<JarEntry> filterEntries(String prefix)
    {
        if (SELF.sourceProbe == null || SELF.sourceProbe.status < 3) return null;

        Stream<JarEntry> sf = SELF.sourceProbe.jar.stream();
        if (prefix != null)
        {
            sf = sf.filter((JarEntry e) -> e.getName().startsWith(prefix));
        }

        return sf.collect(LinkedList::new, List::add, List::addAll);
    }
    /**
     * Set only by the full constructor, so it stays null in the default instance.
     */
    private String[] argv;

    public static Integer startup(
        final String[] argv,
        final PrintStream olderr,
        final File errlogfile,
        final PrintStream _dlaunch,
        final Boolean debug) throws Exception
    {
        // Every later SELF reference in this method means the new full instance.
        SELF = new Self(argv, olderr, errlogfile, _dlaunch, debug);

        int newchildexit = -1;

        final Thread child;

        List<String> libs = null;
        List<String> addflags = null;
        final CommandLine.Results parsed;
        final String[] getoptcmd;
        final int marker;

        // debug is unboxed, so it must not be null. The constants check logs to the stream passed
        // in, before dlaunch is switched to the "launch" channel.
        if (debug)
        {
            SELF.dlaunch.println("about to sanity check Constants");
            SELF.sanityCheckConstants();
        }
        SELF.dlaunch = Constants.debugLaunch("launch");

        // The interactivity mode must be set before argument parsing, because uiwb below starts
        // from it.
        InformInquire.SET(SELF.guessInteractivityMode());

        Path usr = null;

        // The loader is closed when this block ends, so the reflective DesktopProvider calls and
        // argument parsing that use it must all happen inside.
        try (URLClassLoader psess = SysUtils.ownJARLoader())
        {
            Object[] pipelined = SELF.getDesktopProviderInfo(psess);

            // Index 0 holds the ADDFLAGS lines and index 2 the desktop path, which later replaces
            // a user directory under SystemRoot when forking on Windows.
            addflags = (List<String>) pipelined[0];
            usr = (Path) pipelined[2];

            // Prepends the ADDFLAGS lines to argv; marker is their count and is passed on to
            // EncryptionWizard.continuity.
            marker = SELF.incorporateExtraArgs(addflags);
            addflags = null;

            // Exit hook for the CLI: it cleans up, treating only SUCCESS as success, then exits
            // with that code. The return statement exists only to satisfy the Function type.
            java.util.function.Function<EncryptionWizard.EXIT, RuntimeException> trf = (e) ->
            {
                SELF.handleCleanup(e == EncryptionWizard.EXIT.SUCCESS);
                System.exit(e.value());
                return null;
            };
            // The parser is given the JAR's file name only when running from a JAR; for example,
            // /opt/ew/ew.jar gives "ew.jar". Otherwise it gets "UNKNOWN".
            GetSourceResults probeResults = getSourceProbe();

            CLI cli = new CLI(psess, trf, getOSName());
            @SuppressWarnings("unchecked") SysUtils.Pair<CommandLine.Results, String[]> extra =
                cli.parseArgs(
                    cli.setupCommandLineHandler(System.out),
                    SELF.argv,
                    probeResults.status == 3 ? probeResults.path.getFileName().toString() : "UNKNOWN"
                );

            parsed = extra.getFirst();
            getoptcmd = extra.getSecond();
        }
        catch (final Exception e)
        {
            // On any setup failure the temp directory is only scheduled for deletion at exit
            // before the exception is rethrown; handleCleanup is not called.
            SELF.own_temp_dir.toFile().deleteOnExit();
            throw e;
        }

        // Precedence: it starts from windowed detection. smart, cryptotest or sys-info forces
        // windowed, otherwise exclusive actions force text, and usermode overrides all of these.
        // usermode "gui" means windowed and any other value means not windowed.
        boolean uiwb = InformInquire.CURRENT() == InformInquire.Interactivity.WINDOWED;

        if (parsed.seen("smart"))
        {
            uiwb = true;
        }
        else if (parsed.seen("cryptotest") || parsed.seen("sys-info"))
        {
            uiwb = true;
        }
        else if (parsed.seenExclusiveActions())
        {
            uiwb = false;
        }

        if (parsed.seen("usermode"))
        {
            uiwb = parsed.argFor("usermode").equals("gui");
        }

        // Forking happens only in debug mode, in windowed mode, without mivelia.nospawn, and when
        // config/extraLibs.txt lists at least one non-empty line. Whitespace-only lines are kept.
        if (debug && uiwb && (! Boolean.getBoolean("mivelia.nospawn")))
        {
            // getEWStream may return null when the list is absent, in which case libs stays null
            // and no fork happens.
            try (final InputStream mlr = SysUtils.getEWStream("config/extraLibs.txt"))
            {
                if (mlr != null)
                {
                    try (final Reader rr = new InputStreamReader(mlr, StandardCharsets.US_ASCII); final BufferedReader brr = new BufferedReader(rr); final Stream<String> stb = brr.lines())
                    {
                        libs = stb.filter(((Predicate<String>) String::isEmpty).negate()).collect(Collectors.toList());
                    }
                }
            }

            if (libs != null && libs.size() > 0)
            {
                // The child's exit code decides cleanup success and is returned. The in-process
                // path below instead returns null.
                newchildexit = SELF.setupAndForkAndWait(libs, usr);
                SELF.handleCleanup(newchildexit == EncryptionWizard.EXIT.SUCCESS.value());
                return newchildexit;
            }
        }

        // Flushes pending launch tracing before switching to the "postinit" channel.
        SELF.dlaunch.flush();
        SELF.dlaunch = Constants.debugLaunch("postinit");

        final Consumer<EncryptionWizard.EXIT> cpl;
        // In debug mode the current user.dir is published as mivelia.load.userdir, and cleanup
        // runs when the wizard completes; otherwise the completion hook does nothing.
        if (debug)
        {
            System.setProperty("mivelia.load.userdir", System.getProperty("user.dir"));
            cpl = (e) -> SELF.handleCleanup(e == EncryptionWizard.EXIT.SUCCESS);
        }
        else
        {
            cpl = (e) -> { };
        }

        // The wizard runs on a new non-daemon thread that inherits this thread's context class
        // loader. startup returns without joining it.
        child = new Thread(() -> EncryptionWizard.continuity(SELF.emergency_logfile, cpl, SELF.argv, marker, getoptcmd, parsed), "EW_Main");
        child.setContextClassLoader(Thread.currentThread().getContextClassLoader());
        child.start();
        SELF.dlaunch.format("end of startup() on thread '%s', EW_Main has been started%n", Thread.currentThread().getName());

        return null;
    }
    /**
     * Spawns the child JVM and waits for it to exit, returning its exit code, or -1 when
     * interrupted before the exit code arrives. A spawn failure destroys any live process and
     * rethrows the exception.
     */
    private int setupAndForkAndWait(final List<String> xtal_libs, final Path usr) throws Exception
    {
        SysUtils.Pair<Exception, Process> unspawn = unpackAndSpawn(xtal_libs, usr);
        final Exception uE = unspawn.getFirst();

        final Process jvm = unspawn.getSecond();

        if (uE != null)
        {
            uE.printStackTrace(SELF.dlaunch);
            if (jvm != null)
            {
                if (jvm.isAlive()) jvm.destroy();
            }

            throw uE;
        }

        // The child's stderr is piped, so it is relayed line by line to this process's System.err
        // on a daemon thread. stdout and stdin are inherited directly.
        final Thread sync_io = new Thread(new StreamPiper(jvm.getErrorStream(), System.err::println), "EW_IO");
        sync_io.setDaemon(true);
        sync_io.start();

        int rv = -1;

        try
        {
            // Waits three seconds before clearing the splash screen. An interrupt here forcibly
            // kills the child and returns -1.
            Thread.sleep(3000L);
            InformInquire.clearSplashScreen();
        }
        catch (final InterruptedException exInt)
        {
            jvm.destroyForcibly();
            return rv;
        }

        try
        {
            // Joining the pipe thread after waitFor ensures the child's stderr is fully relayed
            // before returning. An interrupt during waitFor returns -1, but an interrupt during
            // join returns the exit code already received.
            rv = jvm.waitFor();
            SELF.dlaunch.format("spawned JVM returned %d%n", rv);
            sync_io.join();
        }
        catch (final InterruptedException e)
        {
            jvm.destroyForcibly();
            return rv;
        }

        return rv;
    }
    /**
     * Skipped entirely when the "normerrl" debug option is on. A failed run that left a non-empty
     * error log keeps the tee, the redirected streams and the temp directory untouched.
     */
    private void handleCleanup(final boolean success)
    {
        if (Constants.isDebug("normerrl"))
        {
            return;
        }

        try
        {
            // Files.size throws when the log file does not exist; the catch below only prints that
            // to stderr_orig.
            if (this.emergency_logfile == null || Files.size(this.emergency_logfile) == 0L || success)
            {
                if (this.stderr_tee != null)
                {
                    this.stderr_tee.flush();
                    FileUtils.close_seriously(this.stderr_tee);
                }

                System.setErr(this.stderr_orig);
                // Both stderr and stdout are pointed at the original stderr stream.
                System.setOut(this.stderr_orig);

                this.dlaunch = Constants.debugLaunch("cleanup");

                final boolean wipeSuccess;

                try (final Stream<Path> paths = Files.walk(this.own_temp_dir))
                {
                    // The reverse path order deletes children before their parents; for example,
                    // dir/a/b.jar, then dir/a, then dir. allMatch stops at the first delete that
                    // fails, leaving the remaining paths in place.
                    wipeSuccess = paths.sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .peek(this.dlaunch::println)
                        .allMatch(File::delete);
                }

                if ((! wipeSuccess))
                {
                    try
                    {
                        // A leftover non-empty directory makes this throw, so the directory is
                        // also registered for deletion at exit.
                        Files.deleteIfExists(this.own_temp_dir);
                    }
                    catch (final DirectoryNotEmptyException e)
                    {
                        /* expected while contents remain; removal is left to deleteOnExit */
                    }
                    this.own_temp_dir.toFile().deleteOnExit();
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace(this.stderr_orig);
        }
    }
    /**
     * Builds and starts the child JVM. The classpath lists each extracted library as a relative
     * ./name followed by our own code source; a library extracted as x.jar with the JAR at
     * /opt/ew.jar gives "./x.jar:/opt/ew.jar" on Unix. Failures come back in the pair instead of
     * being thrown.
     */
    private SysUtils.Pair<Exception, Process> unpackAndSpawn(final List<String> xtal_libs, final Path usr)
    {
        String _CP;

        try
        {
            _CP = Stream.concat(
                        xtal_libs.stream()
                            .map(s -> extract(s, "xtct", null).getFileName())
                            .map(s -> "." + File.separatorChar + s.toString())
                        ,
                        Stream.of(this.sourceProbe.path.toString())
                        )
                    .collect(Collectors.joining(File.pathSeparator));
        }
        catch (final RuntimeException e)
        {
            e.printStackTrace(System.err);
            return SysUtils.Pair.mkpair(e, null);
        }

        List<String> jvm_args = new ArrayList<>();

        if (Constants.JRE_VERSION[0] > 8)
        {
            add9PlusJVMArguments(jvm_args);
        }

        // The child's temporary files go to this process's own temp directory.
        jvm_args.add("-Djava.io.tmpdir=" + this.own_temp_dir.toString());

        String userdir = System.getProperty("user.dir");

        // On Windows, a user directory under SystemRoot, such as C:\Windows\System32, is replaced
        // with the desktop path when one was found. The case then falls through into the empty
        // default.
        switch (getOSName())
        {
        case "windows":
            String sysroot;
            if ((sysroot = System.getenv("SystemRoot")) != null)
            {
                if (userdir.startsWith(sysroot) && usr != null)
                {
                    userdir = usr.toString();
                }
            }

        default:
        }

        jvm_args.add("-Dmivelia.load.userdir=" + userdir);

        jvm_args.add("-cp");
        jvm_args.add(_CP);

        List<String> jv_command = getRunningJREComponents();

        // On JRE 9 and later the options go into an @-argument file, referenced relative to the
        // child's working directory own_temp_dir. Earlier JREs, which lack that launcher feature,
        // receive the options inline.
        if (Constants.JRE_VERSION[0] >= 9)
        {
            final Path jvm_args_file = FileUtils.temp();

            try (final PrintWriter pw = new PrintWriter(jvm_args_file.toFile()))
            {
                for (final String arg : jvm_args)
                    pw.println(arg);
            }
            catch (final IOException failopen)
            {
                failopen.printStackTrace(System.err);
                return SysUtils.Pair.mkpair(failopen, null);
            }

            jv_command.add("@." + File.separatorChar + jvm_args_file.getFileName().toString());
        }
        else
        {
            jv_command.addAll(jvm_args);
        }

        jvm_args = null;

        // The main class comes after all JVM options. It is followed by this.argv, which already
        // includes any ADDFLAGS lines prepended by startup.
        jv_command.add("mivelia.wizard.EncryptionWizard");

        if (this.argv.length > 0)
        {
            jv_command.addAll(Arrays.asList(argv));
        }

        this.dlaunch.println("relaunch command array is " + String.join(" | ", jv_command));

        Process jv = null;

        try
        {
            // inheritIO is applied first, so the later redirectError changes only stderr to a
            // pipe, which setupAndForkAndWait reads.
            ProcessBuilder jvm = new ProcessBuilder(jv_command)
                .directory(this.own_temp_dir.toFile())
                .inheritIO()
                .redirectError(ProcessBuilder.Redirect.PIPE)
                ;

            // Sets this variable only in the child's environment; the current process's
            // environment is unchanged.
            jvm.environment().put("FREETYPE_PROPERTIES", "truetype:interpreter-version=35");

            jv = jvm.start();
        }
        catch (IOException e)
        {
            e.printStackTrace(System.err);
            // A failed start returns the exception with a null process.
            return SysUtils.Pair.mkpair(e, jv);
        }

        return SysUtils.Pair.mkpair(null, jv);
    }

    // set during construction
    private final GetSourceResults sourceProbe;

    /**
     * Decision table: a non-headless display means WINDOWED regardless of stdin. A headless setup
     * with neither usable stdin nor a console means ATTIC, and any other headless case means
     * TEXTONLY.
     */
    private InformInquire.Interactivity guessInteractivityMode()
    {
        final InformInquire.Interactivity rv;

        boolean gui_headless;
        try
        {
            gui_headless = GraphicsEnvironment.isHeadless();
        }
        catch (HeadlessException hle)
        {
            gui_headless = true;
        }

        boolean has_stdin;
        try
        {
            // Only whether available() throws matters; a result of 0 still counts as having stdin.
            System.in.available();
            has_stdin = true;
        }
        catch (IOException ioc)
        {
            /* in case there is no stdin */
            has_stdin = false;
        }

        boolean has_console = System.console() != null;

        if (gui_headless)
        {
            if ((! has_stdin) && (! has_console))
            {
                rv = InformInquire.Interactivity.ATTIC;
            }
            else
            {
                rv = InformInquire.Interactivity.TEXTONLY;
            }
        }
        else
        {
            rv = InformInquire.Interactivity.WINDOWED;
        }

        // %B and %S print the booleans and the mode name in upper case.
        dlaunch.format("gui_headless %B, has_stdin %B, has_console %B, resulting interactivity %S\n",
            gui_headless, has_stdin, has_console, rv.name());

        return rv;
    }

    /**
     * Reads static String fields reflectively. Placeholder values mean the JAR's data was
     * unreadable, unless mivelia.freestanding is set.
     */
    private void sanityCheckConstants() throws Exception
    {
        dlaunch.println("testing Constants...");

        // reads static String fields of a class loaded through our own loader
        class Sanity
        {
            final Class<?> ccls;

            Sanity(final String cname) throws ClassNotFoundException
            {
                // The class is looked up through Launch.getOwnLoader() rather than by referring to
                // Constants directly.
                this.ccls = Launch.getOwnLoader().loadClass(cname);
            }

            String field(final String name) throws Exception
            {
                // get(null) reads a static field. A non-static field would throw
                // NullPointerException, and a non-String value would throw ClassCastException.
                return (String) this.ccls.getDeclaredField(name).get(null);
            }
        };

        Sanity Cons = new Sanity("mivelia.Constants");

        // Any one placeholder value fails the check, unless mivelia.freestanding is true.
        if (
            (Cons.field("VERSION").equals("(UNKNOWN_VERSION)") ||
            Cons.field("IMPLEMENTATION").equals("(UNKNOWN_IMPLEMENTATION)") ||
            Cons.field("JAR_FILE_NAME").equals("(UNKNOWN_LOCATION)"))
            &&
            (! Boolean.getBoolean("mivelia.freestanding")))
        {
            throw new UnsupportedOperationException("Cannot access own data!");
        }

        dlaunch.println("Constants sanity passed!");
    }
    /**
     * The returned array is {addflags, app data path, desktop path}, and startup reads indices 0
     * and 2. mivelia.load.IF is set only while DesktopProvider is used, and is cleared even on
     * failure.
     */
    private Object[] getDesktopProviderInfo(final URLClassLoader psess) throws Exception
    {
        final PrintStream dbg = Constants.debugLaunch("@@@");
        final List<String> iaddflags = new ArrayList<> ();
        Path config_p;
        Path home_p;
        try
        {
            dbg.println("psess classloader active");
            // The property is set before DesktopProvider is loaded and used, and the finally block
            // below clears it.
            System.setProperty("mivelia.load.IF", "true");

            // Loaded through the session loader and called reflectively, so this class has no
            // compile-time link to DesktopProvider.
            final Class<?> desktopc = psess.loadClass("mivelia.util.desktop.DesktopProvider");
            final Method m_getinstance = desktopc.getDeclaredMethod("getInstance");
            final Method m_app_data_path = desktopc.getDeclaredMethod("getApplicationDataPath", Boolean.class);
            final Method m_desk_data_path = desktopc.getDeclaredMethod("getDesktopPath");

            Object desktop = m_getinstance.invoke(null);

            home_p = (Path) m_desk_data_path.invoke(desktop);
            dbg.format("determined generic desktop path as <<%s>>\n", home_p);

            // The argument must be a Boolean object to match the getApplicationDataPath(Boolean)
            // signature looked up above.
            config_p = (Path) m_app_data_path.invoke(desktop, Boolean.FALSE);
            dbg.format("determined app data path as <<%s>>\n", config_p);

            Path config_dir = FileUtils.getConfigFile(config_p, "");
            // Matches regular files named either ADDFLAGS or ADDFLAGS.txt in the application
            // config directory.
            List<Path> addflags_testlist = FileUtils.glob(config_dir, "ADDFLAGS{,.txt}", (x) -> Files.isRegularFile(x));

            if (!addflags_testlist.isEmpty())
            {
                for (Path afpath : addflags_testlist)
                {
                    dbg.format("addflags exists! <<%s>>\n", afpath);
                    // Each line becomes one argument unchanged, and the file is deleted after
                    // reading, so it supplies flags to this launch only.
                    iaddflags.addAll(Files.readAllLines(afpath, StandardCharsets.US_ASCII));
                    FileUtils.unlink(afpath);
                }
            }
            else
            {
                dbg.format("no addflags files in <<%s>>\n", config_dir);
            }

            dbg.println("psess finishing");
        }
        catch (final Exception xdl)
        {
            System.err.println("getDesktopProviderInfo failure!");
            xdl.printStackTrace(System.err);

            // Logged here and then rethrown, so startup's catch schedules the temp directory for
            // deletion.
            throw xdl;
        }
        finally
        {
            System.clearProperty("mivelia.load.IF");
        }

        return new Object[] { iaddflags, config_p, home_p };
    }
    /**
     * Prepends addflags to argv and returns their count. For example, argv ["-x"] with addflags
     * ["--a", "--b"] becomes ["--a", "--b", "-x"] and returns 2. An empty list leaves argv
     * unchanged and returns 0.
     */
    private int incorporateExtraArgs(final List<String> addflags)
    {
        final int rv = addflags.size();

        if (rv > 0)
        {
            String[] tmp = new String[rv + this.argv.length];
            System.arraycopy(this.argv, 0, tmp, rv, this.argv.length);
            this.argv = tmp;
            tmp = null;

            for (int g = 0; g < rv; ++g)
            {
                this.argv[g] = addflags.get(g);
            }
        }

        return rv;
    }
    /**
     * Copies one resource into a new temp file and returns its path. The expected size comes from
     * the JAR entry or from the file beside the class tree. The copy is read through the context
     * class loader, and a byte count that differs from the expected size deletes the file.
     */
    private Path extract(String jarpath, String pfx, FileUtils.TempCallback destroy_callback) throws RuntimeException
    {
        long sz;

        try
        {
            if (sourceProbe.jar != null)
            {
                ZipEntry ze = this.sourceProbe.jar.getEntry(jarpath);
                if (ze == null)
                {
                    throw new FileNotFoundException(String.format((Locale) null, "file '%s' not found inside EW JAR!", jarpath));
                }
                sz = ze.getSize();
            }
            else
            {
                // the resource must resolve to the same file that sits beside our class tree
                try
                {
                    // With path /work/build/classes and jarpath lib/a.jar, this resolves to
                    // /work/build/lib/a.jar. The class loader's resource must be that same file,
                    // or extraction is refused.
                    Path jp = this.sourceProbe.path.resolveSibling(jarpath);
                    Path rp = Paths.get(Thread.currentThread().getContextClassLoader().getResource(jarpath).toURI());
                    if (! Files.isSameFile(jp, rp))
                    {
                        System.err.format((Locale) null, "FS1  %s%n", jp);
                        System.err.format((Locale) null, "FS2  %s%n", rp);
                        throw errf("Contained file couldn't be found in a safe place.");
                    }

                    if (! Boolean.getBoolean("mivelia.freestanding"))
                    {
                    }

                    sz = Files.size(rp);

                }
                catch (URISyntaxException toX)
                {
                    toX.printStackTrace(System.err);
                    throw errf("toURI from our own JAR contents malformed?");
                }
            }

            // The temp file is created before copying, with its permissions adjusted first.
            Path resultPath = FileUtils.temp(pfx, destroy_callback);
            FileUtils.sanePermissions(resultPath, false);

            long xsz = 0L;
            boolean copied = false;

            try (
                final InputStream  mlr = Thread.currentThread().getContextClassLoader().getResourceAsStream(jarpath);
                final OutputStream faw = new BufferedOutputStream(Files.newOutputStream(resultPath))
                )
            {
                // A null stream becomes FileNotFoundException, which extractToTemp rethrows with
                // that type.
                if (mlr == null) throw new FileNotFoundException("library resource stream null");

                final byte buf[] = new byte[8192];
                int n_bytes;

                // read returns -1 at end of stream, which stops the loop.
                while ((n_bytes = mlr.read(buf)) > 0)
                {
                    faw.write(buf, 0, n_bytes);
                    xsz += n_bytes;
                }
                faw.flush();
                copied = true;
            }
            finally
            {
                // Runs even when copying threw. A partial file is deleted, and the size-mismatch
                // exception replaces nothing because it is thrown only after a completed copy. For
                // example, an expected size of 1000 with 1000 bytes copied keeps the file, while a
                // failure after 512 bytes deletes it and the read error propagates.
                if (xsz != sz)
                {
                    Files.deleteIfExists(resultPath);
                    if (copied) throw new IOException("file size mismatch " + sz + " vs " + xsz);
                }
            }

            return resultPath;
        }
        catch (final IOException ioe)
        {
            // Unchecked so that extract can be called inside the stream lambda in unpackAndSpawn;
            // extractToTemp unwraps it again.
            throw new UncheckedIOException(ioe);
        }
    }
}
