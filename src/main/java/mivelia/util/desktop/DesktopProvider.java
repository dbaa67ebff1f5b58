package mivelia.util.desktop;

import mivelia.Constants;
import mivelia.Log;
import mivelia.Self;
import mivelia.io.FileType;
import mivelia.ui.DiagnosticDisplay;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.wizard.ActionManager;
import mivelia.wizard.EncryptionWizard;

import java.awt.Desktop;
import java.io.IOError;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javax.swing.JOptionPane;

import org.slf4j.Logger;

/**
System support services required for things like automatic location opening and file association management.

<p>Each platform will have a subclass that supplies the lower-level support required for implementing
services in this class.  Methods that apply to only certain platforms are expected to be unsupported
elsewhere.</p>

<p>The subclass to load is chosen by the normalized OS family name.</p>

<span class="strong_label">Debug Information</span>

<p>Under debug condition {@code provider} additional information is logged.</p>


**/
public abstract class DesktopProvider {
    
    public abstract String osFamily();
    public abstract String osLabel();
    
    /**
    This callback can be used to enable options during the desktop app's actual runtime.
    **/
    public abstract void prepRealWork(boolean detailed);
    public abstract List<String> getPlatformCLIOpts();
    public abstract boolean isKnownPlatformOpt(String opt);
    /** Ought to throw when error handling the option. **/
    public abstract void handlePlatformOpt(String opt, String val) throws DesktopException;
    

/**
Returns the platform's icon file extension.
**/
    public abstract String getIconExtension();

    /**
    Returns the path used to store application data.
    @param create If <code>true</code>, creates the directory as needed.
    @return the path
    **/
    public abstract Path getApplicationDataPath(Boolean create);
/**
Inserts this desktop's platform-specific items into the given menubar.
**/
    public abstract void populatePlatformMenu(Object gui, Object frame, Object menu);

/**
Returns whether this platform's implementation can create, alter, or query native file type associations.
**/
    public abstract boolean isAssociationCapable();
/**
Creates a system-level binding of the given file type to the given commands.
**/
    public abstract void makeAssociation(FileType assoc, String appLabel, Command[] commands)
            throws DesktopException;
    
/**
Removes a potential system-level binding for a known file type.
**/
    public abstract void breakAssociation(FileType assoc) throws DesktopException;
/**
Tells whether a system-level binding exists for the given file type.
**/
    public abstract boolean associationExists(FileType assoc);

    
    
    /**
     * Once set, this class is returned for every later call, whatever backend name is given.
     */
    private static Class<? extends DesktopProvider> SINGLETON_CLASS = null;
/**
Finds the best implementation Class<DesktopProvider> to use for the given OS family name.
**/
    public static Class<? extends DesktopProvider> getDesktopClass(String backendName) {
        if (SINGLETON_CLASS != null) {
            return SINGLETON_CLASS;
        }
        
        Class<? extends DesktopProvider> clsProvider = null;
        
        try {
            // A null backendName throws NullPointerException here. The finally block then sees a
            // null class, so nothing is cached.
            switch (backendName) {
                case "windows": clsProvider = WindowsDesktopProvider.class; break;
                case "linux": clsProvider = LinuxDesktopProvider.class; break;
                case "mac": clsProvider = MacDesktopProvider.class; break;
                default: clsProvider = DefaultDesktopProvider.class; break;
            }
        } finally {
            // Concurrent first callers settle on one class. A caller that loses the race returns
            // the winner's class even if its own name differed.
            synchronized (DesktopProvider.class) {
                if (SINGLETON_CLASS == null) {
                    SINGLETON_CLASS = clsProvider;
                }
            }
        }
        
        return SINGLETON_CLASS;
    }
    
    private static volatile DesktopProvider SINGLETON = null;
    
/**
Instantiation (and thereby initialization) of the given DesktopProvider subclass occurs on first use.
@see #getDesktopClass(java.lang.String) 
@throws DesktopException If the actual implementation could not be created.
**/
    public static DesktopProvider getInstance() {
        if (SINGLETON != null) return SINGLETON;
        
        // With the property present, Boolean.getBoolean is true only for "true" ignoring case.
        // With it absent, the value is false.
        final boolean loadOnly = System.getProperty("mivelia.load.IF") != null
                ? Boolean.getBoolean("mivelia.load.IF") : false;
        // Loading as a stub silences the provider debug stream.
        final PrintStream debugStream = loadOnly
                ? Constants.nullsinkprinter() : Constants.toggledErr("provider");
        
        // Checked again under the lock so only one provider is ever constructed.
        synchronized (DesktopProvider.class) {
            if (SINGLETON == null) {
                try {
                    final String[] osIdentity = Self.getOS();
                    final Class<? extends DesktopProvider> dpc = getDesktopClass(osIdentity[0]);
                    // Every subclass must declare a constructor with exactly these parameter
                    // types, using the Boolean wrapper, not boolean. It may be protected, since
                    // getDeclaredConstructor ignores access.
                    final Constructor<? extends DesktopProvider> ctor = dpc.getDeclaredConstructor
                        ( String[].class, Boolean.class, PrintStream.class );
                    // An exception thrown inside the constructor, including DesktopException,
                    // arrives wrapped in InvocationTargetException. That is a
                    // ReflectiveOperationException and is rewrapped below.
                    SINGLETON = ctor.newInstance(osIdentity, loadOnly, debugStream);
                    debugStream.format("Desktop services provider created from '%s'%n", dpc.getName());
                } catch (ReflectiveOperationException e) {
                    throw new DesktopException("Error creating desktop support", e);
                }
            }
        }
        
        return SINGLETON;
    }
    
    
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    public static final String MSG_UNKNOWN_OPTION = "Unknown platform option '%s'";
    
    protected static final Logger LOGGER = Log.getFor(DesktopProvider.class);
    
    protected static final String ICON_BASE_NAME = "tensicon";
    protected static final String ICON_RESOURCE_IN_JAR = "images/icon";
    
/** Unique set of absolute temporary locations gathered at initialization. **/
    protected final HashSet<Path> temps = new HashSet<>();
    
    /** The primary desktop directory we resolve during one-time init. **/
    protected Path desktopPath;
    protected ActionManager<DesktopProvider> guiActions;
    
    protected final Desktop awtDesktop;
    
    protected DesktopProvider(String[] os, Boolean loadAsStub, PrintStream detailsHere) throws DesktopException {
        // The AWT Desktop is kept only if it supports OPEN; otherwise awtDesktop is null and every
        // user checks for that.
        Desktop awtd = null;
        try {
            if (Desktop.isDesktopSupported()) {
                awtd = Desktop.getDesktop();
                if (!awtd.isSupported(Desktop.Action.OPEN)) {
                    awtd = null;
                }
            }
        } catch (UnsupportedOperationException uoe) { }
        // A null loadAsStub would fail on unboxing in the check below; getInstance always passes a
        // non-null value.
        this.awtDesktop = awtd;
            
        // The AWT Desktop is all that is required for a loadOnly instance
        if (loadAsStub) return;
        
        // A stub instance skips this, leaving desktopPath null until getDesktopPath resolves it
        // lazily and temps empty, so isTemporaryFile is always false.
        this.onetimeDetermineDesktopPath();
        
        if (Constants.isDebug("provider")) {
            LOGGER.trace("(expect illegal reflective access operation warnings!)");

            final String awtDesktopClass = awtDesktop != null ? awtDesktop.getClass().getName() : "unknown class";
            String peerClass = "unknown class";
            try {
                // With a null awtDesktop this throws NullPointerException, which the catch
                // absorbs, leaving "unknown class".
                final Field peer = awtDesktop.getClass().getDeclaredField("peer");
                peer.setAccessible(true);
                peerClass = peer.get(awtDesktop).getClass().getName();
            } catch (Throwable t) { }

            LOGGER.trace("AWT Desktop '{}' supported by {}", awtDesktopClass, peerClass);
        }
        
        LOGGER.trace("Assembling temporary locations...");
        
        // only absolute locations are kept
        probeTemp("java.io.tmpdir", System.getProperty("java.io.tmpdir"));
        probeTemp("$TEMP", System.getenv("TEMP"));
        probeTemp("$TMP", System.getenv("TMP"));
        probeTemp("$TMPDIR", System.getenv("TMPDIR"));
        
        LOGGER.trace("Desktop support initialized ({}).  Final temp location list has {} element(s) as follows:",
                osLabel(), temps.size());

        for (Path t: temps) {
            LOGGER.trace(t.toString());
        }

    }
    
    protected void probeTemp(String header, String location) {
        // Unset or empty variables are skipped silently.
        if (location == null || location.isEmpty()) return;
        
        Path checkThis;
        try {
            checkThis = Paths.get(location);
        } catch (IOError | InvalidPathException whoa) {
            LOGGER.warn("Source variable {} contains erroneous path '{}'!", header, location);
            LOGGER.warn(header, whoa);
            // An unparsable value is rethrown, which aborts construction of the provider.
            throw whoa;
        }
        
        
        // Relative paths are skipped; isTemporaryFile matches only by prefix against absolute
        // locations.
        if (!checkThis.isAbsolute()) {
            LOGGER.warn("Source variable {} contains non-absolute path '{}'!", header, location);
            return;
        }
        
        this.temps.add(checkThis);
    }
    
    
    protected void onetimeDetermineDesktopPath() {
        if (desktopPath != null) return;
        
        Path found = determineDesktopPath();
        
        if (found == null) {
            final String userhome = System.getProperty("user.home");
            // If toRealPath fails below, the unresolved home path is used as is.
            Path tentative = Paths.get(userhome);
            try {
                tentative = tentative.toRealPath();
            } catch (IOException io) {
                LOGGER.error("Failed to turn user.home '{}' into a canonical path.", tentative);
                LOGGER.error("Stack trace follows:  ", io);
            }

            // For example, home "/home/u" gives "/home/u/Desktop" if that is a directory,
            // otherwise "/home/u" itself.
            found = tentative.resolve("Desktop");
            if (!Files.isDirectory(found)) {
                // no Desktop folder, so fall back to the home directory
                found = tentative;
            }
        }
        
        // The first stored value wins; a concurrently computed result is discarded.
        synchronized (this) {
            if (this.desktopPath == null) {
                this.desktopPath = found;
            }
        }
    }
    
/**
Finds the location of the 'java' command available based on the system property 'java.home'.
**/
    public Path getRunningJavaExe() {
        // The returned path is not checked for existence and carries no platform file suffix.
        return Paths.get(System.getProperty("java.home"), "bin", "java");
    }
    
/**
Returns the CLI command required to invoke <code>java</code> for the JRE used by
an application launcher for some platform-specific 'helper' type usage.

@return The java executable that would be called by the launcher to run this application.
**/
    public Path getLauncherJavaExe() {
        return getRunningJavaExe();
    }


/**
Returns the current user's desktop or a suitable substitute.
<p>Do not use <code>toString()</code> in a GUI context as platform-specific separators are used.</p>
**/
    public final Path getDesktopPath() {
        onetimeDetermineDesktopPath();
        return desktopPath;
    }

/**
Returns the current user's desktop or a suitable substitute.
<p>This allows consistency when going from desktop provider to strings that are presented as literal paths
    (debug or user guidance).</p>
**/
    public final String getDesktopPathString() {
        onetimeDetermineDesktopPath();
        return String.valueOf(desktopPath);
    }
    
/**
Tells whether the given resolved location may likely be a per-session temp directory.

<p>This method is idempotent and is not slow.  It involves only {@link Path#startsWith(java.nio.file.Path) }
calls to a finite set of temporary locations assembled at initialization.</p>

@param used Path of actual location to test.

@return <code>true</code> if the path lies under one of the temporary locations.
**/
    public boolean isTemporaryFile(Path used) {
        for (Path p: temps) {
            // startsWith compares whole name elements, so "/tmpx/a" is not under "/tmp". Only
            // absolute paths can match.
            if (used.startsWith(p)) {
                return true;
            }
        }
        
        return false;
    }

/**
Opens a file manager or equivalent showing the given location.

<p>Files are shown within their nearest existing parent directory so that the given file will
have some context around it.  Failures are reported to the user in a diagnostic dialog.</p>

@see #doOpenLocation(java.nio.file.Path)

@param location File
@throws NullPointerException If <code>location</code> is <code>null</code>.
**/
    public void openLocation(Path location) {
        Objects.requireNonNull(location, "openLocation given a null path!");
        
        try {
            doOpenLocation(location);
        } catch (DesktopException err) {
            // The dialog renders HTML, so the path and every message are HTML-encoded.
            final String fmtMsg = String.format("Failed to launch a file manager for <b>%s</b> due to the following:", StringUtils.encodeHTML(location));
            
            final DiagnosticDisplay diag = new DiagnosticDisplay();
            diag.setMessageType(JOptionPane.ERROR_MESSAGE);
            diag.setPreDiagnosticNote(fmtMsg);

            diag.addError(StringUtils.encodeHTML(err.getMessage()));
            Throwable cause = err.getCause();
            if (cause != null) {
                diag.addError( StringUtils.encodeHTML(Log.d(cause)) );

                // The string returned by logFailure is shown in the dialog along with the trace.
                diag.addError( EncryptionWizard.logFailure("open location error", cause) );
            }
            
            diag.setPostDiagnosticNote("This problem is very platform-dependent; please request instructions from the points of contact listed in the About dialog under the Help menu.");

            diag.prep(null, "File Manager Failure").setVisible(true);
        }
    }
    
/**
Resolves the given path with symbolic links expanded and checks that it actually exists.
If it is not a directory, the hierarchy is traversed up until a directory is found.

<p>The implementation then tries {@link #openLocationSpecial(java.nio.file.Path, java.nio.file.Path)} first,
and otherwise asks the AWT Desktop (if it's available) to open that directory.</p>

@throws DesktopException If the location does not exist or could not be opened.
@param location The path given to {@link #openLocation(java.nio.file.Path)}
**/
    protected void doOpenLocation(final Path location) throws DesktopException {
        final Path rl;
        try {
            // toRealPath resolves symbolic links and fails for a missing file, so the notExists
            // check below can only trip if the file vanishes in between.
            rl = location.toRealPath();
        } catch (IOException e) {
            throw new DesktopException("This file does not seem to exist.", e);
        }
        
        if (Files.notExists(rl)) {
            throw new DesktopException("This file was converted into a full pathname, yet does not actually exist!");
        }

        final Path dir;
        if (Files.isDirectory(rl)) {
            dir = rl;
        } else {
            Path dp = rl;
            Path root = rl.getRoot();
            // Climbs parents until a directory is found. It stops early at the root, at a null
            // parent, or at an entry that no longer exists.
            while (dp != null && Files.exists(dp) && !Files.isDirectory(dp) && !dp.equals(root)) {
                LOGGER.trace("Path '{}' is not a directory, trying parent...", dp);
                dp = dp.getParent();
            }

            if (dp == null || Files.notExists(dp)) {
                // dp may be null here, in which case the message reads "null".
                throw new DesktopException(String.format("Directory '%s' does not exist?", dp));
            }

            dir = dp;
        }

        try {
            // A subclass hook gets the first chance; true means it already opened the location.
            if (openLocationSpecial(rl, dir)) return;
            
            // fall back to the AWT Desktop, if any
            if (awtDesktop != null) {
                // With no AWT Desktop and no special handling, the call ends without opening
                // anything and without an error.
                awtDesktop.open(dir.toFile());
            }
        } catch (DesktopException passThru) {
            // DesktopException passes through unchanged; every other throwable is wrapped.
            throw passThru;
        } catch (Throwable whoNow) {
            throw new DesktopException("AWT Desktop error", whoNow);
        }
    }

/**
<p>On platforms that support them, paths can be opened within a special viewer/host; this method must first check
whether the path falls within a special category.</p>

@param inputPath Absolute real path that was given by application
@param nearestDirectory <code>inputPath</code> if it was a directory, otherwise the nearest parent directory above
       it that actually exists in the filesystem.
@return <code>true</code> if event was dispatched through special opening
**/
    protected boolean openLocationSpecial(Path inputPath, Path nearestDirectory) throws DesktopException {
        return false;
    }

    protected Path determineDesktopPath() {
        return null;
    }

/**
Invokes the programs associated with the given file.
@param p The file to open
@return <code>LocalStatus</code>
**/
    public final Constants.LocalStatus openInAssociatedProgram(Path p) {
        // UNKNOWN means opening was not attempted because no desktop is available or the path is
        // null.
        if (awtDesktop == null || p == null) {
            return Constants.LocalStatus.UNKNOWN;
        } else if (Files.exists(p) == false) {
            LOGGER.error("Not trying to open '{}' because it does not exist!", p);
            return Constants.LocalStatus.ERRORSOFT;
        }

        try {
            // Only IllegalArgumentException and IOException are mapped to ERRORHARD; other runtime
            // exceptions reach the caller.
            awtDesktop.open(p.toFile());
        } catch (IllegalArgumentException | IOException ex) {
            LOGGER.error("Cannot use AWT Desktop to open '{}'", p);
            LOGGER.error("Trace follows:", ex);
            return Constants.LocalStatus.ERRORHARD;
        }
        
        return Constants.LocalStatus.OKAY;
    }

/**
Returns a Java path object pointing to the bundled PDF user guide as uncanonicalized path, or <code>null</code>, and the help menu
item label.

@return The guide's path next to the application jar (or <code>null</code>) paired with its label,
{@code User's Guide v#} or {@code User's Guide (unknown version)}.
**/
    public SysUtils.Pair<Path,String> getUserGuideInfo() {
        final Path pathObj;
        final String labelFromVer;
        
        // This sentinel means no version is known, so no guide path can be built.
        if (Constants.VERSION.equals("(UNKNOWN_VERSION)")) {
            pathObj = null;
            labelFromVer = "User's Guide (unknown version)";
        } else {
            String ragged = Constants.VERSION;
            int dash = ragged.indexOf('-');
            // Everything from the first dash on is dropped: "3.4.11-beta" gives "3.4.11". A dash
            // at index 0 is kept.
            if (dash > 0) {
                ragged = ragged.substring(0, dash);
            }
            
            labelFromVer = "User's Guide v" + ragged;

            if (Constants.JAR_FILE_PATH == null) {
                pathObj = null;
            } else {
                // keep only the digits of the version
                final String pp = ragged.replaceAll("\\D","");
                final String docName = "Encryption Wizard User Guide v" + pp + ".pdf";
                // The guide is expected next to the jar; its existence is not checked here.
                pathObj = Constants.JAR_FILE_PATH.resolveSibling(docName);
            }
        }
        
        LOGGER.trace("Documentation check '{}' with label '{}'", pathObj, labelFromVer);
        return SysUtils.Pair.mkpair(pathObj, labelFromVer);
    }
}
