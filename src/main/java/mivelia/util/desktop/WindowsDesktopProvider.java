/*
 * Makes the program a per-user Windows application and removes it again. Install copies the
 * running JAR into the application data folder, stores the icon, binds three file types to the
 * copy and adds Start-menu shortcuts. After the copy, each failure is recorded and the remaining
 * steps still run, and one dialog reports all of them at the end. Uninstall undoes these steps in
 * the same way. Registry and shortcut work runs as external processes, and a non-zero exit code
 * counts as failure.
 */
package mivelia.util.desktop;

import mivelia.Constants;
import mivelia.Log;
import mivelia.io.FileType;
import mivelia.util.FileUtils;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.wizard.ActionManager;
import mivelia.wizard.GuiMode;
import mivelia.wizard.ii.InformInquire;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

/**
 * Windows provider: per-user install and uninstall of a local copy of the JAR, its file
 * associations (reg.exe under HKCU\Software\Classes) and Start-menu shortcuts (PowerShell with
 * WScript.Shell). Only portable classes are used, so this class loads on every OS.
 */
public class WindowsDesktopProvider extends DefaultDesktopProvider {

    /**
     * Ends with a backslash so that keys are built by plain appending, e.g. CLASSES +
     * progId(type).
     */
    private static final String CLASSES = "HKCU\\Software\\Classes\\";
    /** The application name without blanks: folder, file and ProgID stem. */
    private static final String APP_ID = Constants.EW.replace(" ", "");
    /**
     * Install and uninstall both loop over this array, so a type added here is registered and
     * removed alike.
     */
    private static final FileType[] ASSOCIATED = { FileType.SINGLE, FileType.ARCHIVE, FileType.KEYCHAIN };

    protected WindowsDesktopProvider(String[] os, Boolean loadAsStub, PrintStream details) throws DesktopException {
        super(os, loadAsStub, details);
    }

    @Override public String osFamily() { return "windows"; }
    @Override public String osLabel() { return "Windows"; }
    @Override public String getIconExtension() { return "ico"; }

    @Override
    public void prepRealWork(boolean direction) {
        // The manager is registered only when direction is true, and before the superclass's
        // preparation; populatePlatformMenu depends on guiActions being set by then.
        if ( direction )
            guiActions = ActionManager.registerManager("WindowsDesktopProvider", DesktopProvider.class, this);
        super.prepRealWork(direction);
    }

    @Override
    public void populatePlatformMenu(Object gui, Object frame, Object menu) {
        // The actions are registered first, then the ones named install and uninstall are fetched
        // and added in that order.
        WindowsDesktopProviderActions.registerActions((GuiMode)gui, (JFrame)frame, LOGGER);
        ((JMenu)menu).add(guiActions.getAction("install"));
        ((JMenu)menu).add(guiActions.getAction("uninstall"));
    }

    @Override
    public Path getLauncherJavaExe() {
        // javaw.exe of the running Java, so the launcher starts the same Java without a console
        // window.
        return Paths.get(System.getProperty("java.home"), "bin", "javaw.exe");
    }

    /** %APPDATA%\ plus the application name, unless {@value #EW_HOMEDIR_ENV} is set or APPDATA is not. */
    @Override
    public Path getApplicationDataPath(Boolean create) {
        final String appdata = System.getenv("APPDATA");
        // The superclass decides when the override variable is set or APPDATA is missing; only the
        // APPDATA branch creates its folder here, and only when create is true.
        if ( System.getenv(EW_HOMEDIR_ENV) != null || appdata == null ) return super.getApplicationDataPath(create);
        final Path p = Paths.get(appdata, APP_ID);
        if ( create ) FileUtils.ensureDir(p);
        return p;
    }

    /* ****************************************
     * Install and uninstall
     * ****************************************
     */

    private Path startMenuFolder() {
        final String appdata = System.getenv("APPDATA");
        return appdata == null ? null : Paths.get(appdata, "Microsoft", "Windows", "Start Menu", "Programs", Constants.EW);
    }

    /** Installs for the current user; problems are reported to the user, not thrown. */
    public void doInstall(JFrame frame) {
        // Only the JAR check and the copy end the install early; every later failure is added here
        // and the remaining steps still run.
        final List<String> problems = new ArrayList<>();
        final Path home = getApplicationDataPath(true);
        final Path jar = home.resolve(APP_ID + ".jar");
        if ( Constants.JAR_FILE_PATH == null ) {
            InformInquire.informErrorText("Install error", "Cannot install without a JAR file.");
            return;
        }
        try {
            // isSameFile is asked only when the target exists; the copy is skipped when the
            // running JAR already is the installed one, and an older copy is replaced.
            if ( !Files.exists(jar) || !Files.isSameFile(jar, Constants.JAR_FILE_PATH) )
                Files.copy(Constants.JAR_FILE_PATH, jar, StandardCopyOption.REPLACE_EXISTING);
        } catch ( IOException x ) {
            LOGGER.error("copying the JAR to " + jar, x);
            // A failed copy ends the install, since the associations and shortcuts would point at
            // this JAR.
            InformInquire.informErrorText("Install error", "Could not copy the program to '%s':  %s", jar, Log.d(x));
            return;
        }

        // icon stays null when the resource is missing or cannot be saved; the shortcut then gets
        // no IconLocation.
        Path icon = null;
        final URL iconRes = SysUtils.getEWResource(ICON_RESOURCE_IN_JAR);
        if ( iconRes == null ) problems.add("The program icon is missing from the JAR file.");
        else try {
            icon = FileUtils.saveResourceToFile(iconRes, home, ICON_BASE_NAME + ".ico");
        } catch ( IOException | RuntimeException x ) {
            problems.add("Could not store the icon:  " + Log.d(x));
        }

        // The label open becomes the shell verb; the command runs the installed copy, and Windows
        // puts the opened file's path in place of %1.
        final Command open = new Command("open", getLauncherJavaExe().toString(), "-jar", jar.toString(), "%1");
        for ( FileType t : ASSOCIATED ) {
            try {
                makeAssociation(t, "Open with " + Constants.EW, new Command[] { open });
            } catch ( DesktopException x ) {
                problems.add(x.getMessage());
            }
        }

        final Path menu = startMenuFolder();
        if ( menu == null ) {
            problems.add("APPDATA is not set, so no Start menu shortcuts were made.");
        } else {
            FileUtils.ensureDir(menu);
            // The JAR path is quoted inside the arguments so that a path with blanks stays one
            // argument.
            if ( !shortcut(menu.resolve(Constants.EW + ".lnk"), getLauncherJavaExe(), "-jar \"" + jar + "\"", icon) )
                problems.add("Could not create the Start menu shortcut.");
            final SysUtils.Pair<Path,String> guide = getUserGuideInfo();
            // The guide is copied next to the JAR and linked there; with no readable guide, this
            // step is skipped without a problem.
            if ( guide.getFirst() != null && Files.isReadable(guide.getFirst()) ) {
                try {
                    final Path g = home.resolve(guide.getFirst().getFileName());
                    Files.copy(guide.getFirst(), g, StandardCopyOption.REPLACE_EXISTING);
                    if ( !shortcut(menu.resolve(guide.getSecond() + ".lnk"), g, null, null) )
                        problems.add("Could not create the User's Guide shortcut.");
                } catch ( IOException x ) {
                    problems.add("Could not copy the User's Guide:  " + Log.d(x));
                }
            }
        }
        report(frame, "Install", problems);
    }

    /** Removes what {@link #doInstall} made, as far as possible; reports to the user. */
    public void doUninstall(JFrame frame) {
        final List<String> problems = new ArrayList<>();
        for ( FileType t : ASSOCIATED ) {
            try {
                // breakAssociation returns at once when the ProgID is absent, so a type already
                // removed adds no problem.
                breakAssociation(t);
            } catch ( DesktopException x ) {
                problems.add(x.getMessage());
            }
        }
        final Path menu = startMenuFolder();
        if ( menu != null && Files.isDirectory(menu) ) {
            try ( DirectoryStream<Path> ds = Files.newDirectoryStream(menu) ) {
                // Every entry of the folder is removed, whatever made it, with results ignored;
                // only the folder itself being left is reported.
                for ( Path p : ds ) FileUtils.unlink(p);
            } catch ( IOException x ) {
                LOGGER.warn("listing " + menu, x);
            }
            if ( !FileUtils.unlink(menu) ) problems.add("Could not remove the Start menu folder " + menu);
        }
        final Path home = getApplicationDataPath(false);
        final Path guide = getUserGuideInfo().getFirst();
        // Guide and icon removal results are ignored; only a JAR left in place is reported.
        if ( guide != null ) FileUtils.unlink(home.resolve(guide.getFileName()));
        FileUtils.unlink(home.resolve(ICON_BASE_NAME + ".ico"));
        final Path jar = home.resolve(APP_ID + ".jar");
        if ( !FileUtils.unlink(jar) ) problems.add("Could not remove " + jar + " (it may be the running copy).");
        report(frame, "Uninstall", problems);
    }

    private void report(JFrame frame, String what, List<String> problems) {
        // An empty list gives an information dialog; otherwise the problems follow the opening
        // sentence, each after a ## separator, in an error dialog.
        if ( problems.isEmpty() ) {
            LOGGER.info("{} finished", what);
            InformInquire.inform(JOptionPane.INFORMATION_MESSAGE, 1, frame, what, what + " finished.");
        } else {
            LOGGER.warn("{} finished with problems:  {}", what, problems);
            InformInquire.informErrorText(what + " problems", what + " finished with problems:##" + StringUtils.join(problems, "##"));
        }
    }

    /** Makes a .lnk through WScript.Shell; the script is passed encoded so that no quoting gets in the way. */
    private boolean shortcut(Path lnk, Path target, String args, Path icon) {
        // Each statement ends with a semicolon, the optional ones are left out when args or icon
        // is null, and every value goes through psq.
        final String script = "$s=(New-Object -ComObject WScript.Shell).CreateShortcut(" + psq(lnk) + ");"
            + "$s.TargetPath=" + psq(target) + ";"
            + ( args != null ? "$s.Arguments=" + psq(args) + ";" : "" )
            + ( icon != null ? "$s.IconLocation=" + psq(icon) + ";" : "" )
            + "$s.Save()";
        // PowerShell's -EncodedCommand takes base64 of UTF-16LE text, which is why those bytes are
        // encoded.
        final String enc = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
        return new Command("Windows shortcut", "powershell.exe", "-NoProfile", "-NonInteractive", "-EncodedCommand", enc).execute() == 0;
    }

    /** A PowerShell single-quoted literal. */
    private static String psq(Object s) {
        return "'" + s.toString().replace("'", "''") + "'";
    }

    /* ****************************************
     * Associations
     * ****************************************
     */

    private static String progId(FileType t) {
        return APP_ID + "." + t.getPlainExtension();
    }

    /** Runs reg.exe; a non-zero exit becomes a DesktopException. */
    private static void reg(String... args) throws DesktopException {
        final int rc = new Command("Windows registry", "reg.exe", args).execute();
        if ( rc != 0 ) throw new DesktopException("reg.exe %s %s failed (exit code %d)", args[0], args[1], rc);
    }

    /** Quoted pieces of a command line; inner quotes escaped for the way reg.exe reads its arguments. */
    private static String commandLine(Command c) {
        // For executable C:\j\javaw.exe and arguments -jar and a.jar this gives \"C:\j\javaw.exe\"
        // \"-jar\" \"a.jar\", each piece quoted on its own.
        final StringBuilder b = new StringBuilder("\\\"").append(c.executable()).append("\\\"");
        for ( String a : c.args() ) b.append(" \\\"").append(a).append("\\\"");
        return b.toString();
    }

    @Override public boolean isAssociationCapable() { return true; }

    /**
     * Binds the extension to a per-user ProgID with the type's description, the installed icon,
     * and one shell verb per command (the verb is the command's label; its menu text is appLabel).
     */
    @Override
    public void makeAssociation(FileType type, String appLabel, Command[] commands) throws DesktopException {
        // reg add with /ve sets a key's default value to the /d data, and /f overwrites without
        // asking; the extension key names the ProgID, which holds the description, icon and verbs.
        final String id = CLASSES + progId(type);
        reg("add", CLASSES + type.getDotExtension(), "/ve", "/d", progId(type), "/f");
        reg("add", id, "/ve", "/d", type.getDescription(), "/f");
        // The icon path is written whether or not install managed to store the icon.
        reg("add", id + "\\DefaultIcon", "/ve", "/d", getApplicationDataPath(false).resolve(ICON_BASE_NAME + ".ico").toString(), "/f");
        for ( Command c : commands ) {
            reg("add", id + "\\shell\\" + c.label(), "/ve", "/d", appLabel, "/f");
            reg("add", id + "\\shell\\" + c.label() + "\\command", "/ve", "/d", commandLine(c), "/f");
        }
    }

    @Override
    public void breakAssociation(FileType type) throws DesktopException {
        // Without this check, reg delete on an absent key would exit non-zero and throw.
        if ( !associationExists(type) ) return;
        reg("delete", CLASSES + progId(type), "/f");
        reg("delete", CLASSES + type.getDotExtension(), "/f");
    }

    @Override
    public boolean associationExists(FileType type) {
        // Only the ProgID key is queried; exit code 0 means it exists.
        return new Command("Windows registry", "reg.exe", "query", CLASSES + progId(type)).execute() == 0;
    }
}
