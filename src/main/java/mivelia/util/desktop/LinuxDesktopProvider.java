/*
 * Supplies Linux desktop behaviour: choosing an external command to open files, generating a shell
 * wrapper script, and finding the user's desktop folder. The constructor prepares a background job
 * that turns the opener name in args[1] into open_command. prepRealWork(true) starts that job, and
 * openLocationSpecial waits on it before reading open_command, so these methods share state
 * through bg_task and open_command. The wrapper script is built either from the "genscript" CLI
 * option or through confirm_genscript, and doGenScript fills a template read from the JAR. The
 * desktop path comes from running xdg-user-dir.
 */
package mivelia.util.desktop;

import mivelia.Constants;
import mivelia.Log;
import mivelia.Self;
import mivelia.ui.bits.SafeFileChooser;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.util.task.Job;
import mivelia.util.task.Jobs;
import mivelia.wizard.ActionManager;
import mivelia.wizard.EncryptionWizard;
import mivelia.wizard.GuiMode;
import mivelia.wizard.ii.InformInquire;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

public class LinuxDesktopProvider extends DefaultDesktopProvider {

    /**
     * With lazySetup true nothing else is prepared, so bg_task stays null and openLocationSpecial
     * returns false because no open command exists; a null args[1] also leaves no job.
     */
    protected LinuxDesktopProvider(String[] args, Boolean lazySetup, PrintStream cliOutput) throws DesktopException {
        super(args, lazySetup, cliOutput);
        if ( lazySetup ) return;

        String opener = args[1];
        if ( opener != null ) {
            // The job is only prepared here and is run by go() in prepRealWork. It maps the opener
            // name to a fixed executable plus optional arguments, e.g. "xfce" becomes
            // /usr/bin/exo-open --launch FileManager; unknown names end the job with no command
            // set.
            this.bg_task = Jobs.<Void>prepare("open checks", () -> {
                    String path = null;
                    String arg1 = null, arg2 = null;
                    switch ( opener ) {
                    case "exo":
                    case "xfce":
                        path = "/usr/bin/exo-open";
                        arg1 = "--launch";
                        arg2 = "FileManager";
                        break;
                    case "gnome":
                        path = "/usr/bin/gnome-open";
                        break;
                    case "gvfs":
                        path = "/usr/bin/gvfs-open";
                        break;
                    case "xdg":
                        path = "/usr/bin/xdg-open";
                        break;
                    default:
                        return null;
                    }

                    Path p;
                    try {
                        p = Paths.get(path);
                        // A missing or non-executable program leaves open_command null, so special
                        // opening is skipped later.
                        if ( ! Files.isExecutable(p) ) return null;
                    } catch ( InvalidPathException x ) {
                        LOGGER.error(String.format("Tried to use '%s' but encountered error.", path), x);
                        return null;
                    }
                    Command cmd;
                    List<String> open_args;

                    cmd = new Command("Linux file open", path);
                    open_args = cmd.args();
                    if ( arg1 != null ) open_args.add(arg1);
                    if ( arg2 != null ) open_args.add(arg2);

                    // Assigned only after the path checks pass; openLocationSpecial reads it after
                    // waiting on the job.
                    open_command = cmd;
                    LOGGER.info("Special open command:  {}", cmd);
                    return null;
                }, null);
        }
    }

    /**
     * Set by the background job; its argument list is shared and temporarily extended for each
     * open.
     */
    private Command open_command = null;
    /**
     * Non-null while the opener check is pending or not yet consumed; cleared by
     * openLocationSpecial after waiting and by prepRealWork(false).
     */
    private Job<Void> bg_task = null;

    public String osFamily() { return "linux"; }
    public String osLabel() { return "Linux"; }

    /* ****************************************
     * Recognized CLI options.
     * ****************************************
     */

    public List<String> getPlatformCLIOpts() {
        // Returns pairs of option spec and help text; "genscript" takes a FILE value.
        return Arrays.asList(
            "genscript:FILE",   "Generates a wrapper script and writes it to FILE."
        );
    }

    public boolean isKnownPlatformOpt(String k) {
        if ( k.equals("genscript") ) return true;
        return false;
    }

    /**
     * Unknown keys fall through silently. "genscript" needs a value that parses as a path, and the
     * script is written straight away without the dialogs in confirm_genscript; the boolean result
     * of doGenScript is ignored here.
     */
    public void handlePlatformOpt(String k, String v) throws DesktopException {
        if ( k.equals("genscript") ) {
            if ( v == null ) throw new DesktopException("Missing filename path");
            Path path = null;
            try {
                path = Paths.get(v);
            } catch ( InvalidPathException x ) {
                throw new DesktopException("Cannot convert '%s' to a valid path", v);
            }
            doGenScript(path);
            return;
        }
    }

    /**
     * The manager has to be registered before populatePlatformMenu looks up the "wrapper" action.
     * On false, dropping bg_task means openLocationSpecial no longer waits on the job.
     */
    public void prepRealWork(boolean direction) {
        if ( direction ) {
            guiActions = ActionManager.registerManager("LinuxDesktopProvider", DesktopProvider.class, this);
            if ( bg_task != null ) bg_task.go();
        } else {
            this.bg_task = null;
        }
        super.prepRealWork(direction);
    }

    public String getIconExtension() { return "png"; }

    /* ****************************************
     * GUI menu and action-related items
     * ****************************************
     */

    public void populatePlatformMenu(Object gui, Object frame, Object menu) {
        LinuxDesktopProviderActions.registerActions((GuiMode)gui, (JFrame)frame, LOGGER);
        ((JMenu)menu).add(guiActions.getAction("wrapper"));
    }

    static final String GENSCRIPT_FOLLOWUP = "<html>The script has been generated and saved.<br><br>You should check that the file is in an appropriate location in your <tt>$PATH</tt>, and that its permissions will<br>allow you to execute it.  A simple test is to try<br><br><font size=+1>&nbsp;&nbsp;&nbsp;&nbsp;<tt>%s --version</tt></font><br><br>at your shell prompt.";

    private static final String GENSCRIPT_CONFIRM = "<html>This creates a small shell script, using the current Java and Encryption Wizard paths.  Running<br>the script launches Encryption Wizard in GUI or command-line mode as appropriate.  You<br>can use this script to make running Encryption Wizard easier, if you are typing in a shell<br>rather than clicking the JAR file.<br><br>Pressing 'OK' will ask you to choose a filename for the script.  A suggestion is provided, but<br>you should pick one that fits with your system administrator's guidelines.";
    /**
     * Returns null if the user cancels either the confirmation or the save dialog; otherwise
     * returns the chosen path.
     */
    Path confirm_genscript(final JFrame ui_frame) {
        int resp = JOptionPane.showConfirmDialog(ui_frame, GENSCRIPT_CONFIRM, "Generate Wrapper Script", JOptionPane.OK_CANCEL_OPTION);
        if ( resp != JOptionPane.OK_OPTION ) return null;
        JFileChooser chooser = new SafeFileChooser();
        // Each time the user changes directory, the suggested name "ew" is placed in the new
        // directory, so the suggestion follows the browsing.
        chooser.addPropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    File nf = new File(chooser.getCurrentDirectory().getAbsolutePath() + File.separator + "ew");
                    chooser.setSelectedFile(nf);
                }});
        chooser.setSelectedFile(new File("ew"));
        resp = chooser.showSaveDialog(ui_frame);
        if ( resp != JFileChooser.APPROVE_OPTION ) return null;
        return chooser.getSelectedFile().toPath();
    }

    /**
     * Appends a shell assignment only when the variable is set. The value is wrapped in single
     * quotes, and each embedded quote is written as '\'' so the shell reads it literally; e.g. a
     * value of it's gives " AFRL_EW_DATA='it'\''s'".
     */
    private void appendEnvAssignment(StringBuilder buf, String key) {
        String val = System.getenv(key);
        if ( val == null ) return;
        buf.append(' ').append(key).append("='").append(val.replace("'", "'\\''")).append("'");
    }

    /**
     * Informs the user and returns false when the JAR path is unknown, the template can't be read,
     * or the file can't be written. A permissions failure is reported but still returns true.
     */
    boolean doGenScript(Path dest_path) {
        if ( Constants.JAR_FILE_PATH == null ) {
            InformInquire.informErrorText("JAR error", "Cannot generate a script without a JAR file.");
            return false;
        }
        String template;
        try {
            // Template, read from the JAR file.
            template = SysUtils.loadTextResource("wrap_tmpl.sh");
        } catch ( IOException x ) {
            InformInquire.informErrorText("JAR read error", "Failed to get the template script file out of the JAR file:  %s", Log.d(x));
            EncryptionWizard.logFailure("Failed to load wrap_tmpl from JAR file", x);
            return false;
        }

        // Java to use
        List<String>jvmArgs = Self.getRunningJREComponents();  String java_app = jvmArgs.remove(0);
        String launcher = getLauncherJavaExe().toString();
        // When the launcher executable differs from the running one, both are written, separated
        // by a space.
        if ( ! java_app.equals(launcher) ) java_app += " " + launcher;

        // AFRL_EW_* to embed.
        StringBuilder envs = new StringBuilder(80);
        appendEnvAssignment(envs, "AFRL_EW_DATA");
        appendEnvAssignment(envs, "AFRL_EW_DEBUG");

        // Template placeholders are filled by position in this order: a Calendar timestamp, the
        // user name, the Java command, the JAR name, the JVM arguments, and the environment
        // assignments.
        String script = String.format(template,
                                 Calendar.getInstance(), System.getProperty("user.name"),
                                 java_app, Constants.JAR_FILE_NAME, StringUtils.join(jvmArgs, " "),
                                 envs.toString());
        try ( OutputStream out = new BufferedOutputStream(Files.newOutputStream(dest_path)) ) {
            // getBytes encodes with the platform default charset.
            out.write(script.getBytes());
        } catch ( IOException x ) {
            LOGGER.warn("write/close error saving script", x);
            InformInquire.informErrorText("File Error", "There was an error saving the generated script.  Check the log for more details.");
            return false;
        }

        // Take a quick stab at setting executability.  This is for convenience.  The main point is
        // that the operation does not fail.
        try {
            // Adds execute bits for owner, group and others to the existing permissions. File
            // systems without POSIX attributes throw UnsupportedOperationException, which is
            // ignored.
            PosixFileAttributes attrs = Files.<PosixFileAttributes>readAttributes(dest_path, PosixFileAttributes.class);
            Set<PosixFilePermission> perms = attrs.permissions();
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            perms.add(PosixFilePermission.GROUP_EXECUTE);
            perms.add(PosixFilePermission.OTHERS_EXECUTE);
            Files.setPosixFilePermissions(dest_path, perms);

        } catch ( IOException x ) {
            LOGGER.warn("failure getting/setting script permissions", x);
            InformInquire.informErrorText("File Error", "There was an error saving the generated script.  Check the log for more details.");
        } catch ( UnsupportedOperationException x ) {
            // we just let it ride
        }
        return true;
    }

    /* ****************************************
     * Determining correct location for Desktop
     * ****************************************
     */
    public Path determineDesktopPath() {
        // Returns null when xdg-user-dir exits non-zero, prints no absolute path, or prints one
        // that can't be parsed, so the default location applies.
        String desk = null;
        Command cmd = new Command("XDG desktop probe", "xdg-user-dir", "DESKTOP");
        List<String> lines = new ArrayList<String>();
        if ( cmd.execute(lines) == 0 ) {
            try {
                for ( String l : lines ) {
                    // Takes the first line starting with '/'. An empty line before such a line
                    // throws IndexOutOfBoundsException, which ends the scan with desk still null.
                    if ( l.charAt(0) == '/' ) {
                        desk = l;  break;
                    }
                }
            } catch ( IndexOutOfBoundsException x ) {
                // ignore...we'll just use default
            }
        }

        Path result = null;
        if ( desk != null ) {
            try {
                result = Paths.get(desk);
            } catch ( InvalidPathException x ) {
                LOGGER.error("Output from xdg-user-dir was '{}' but could not treat that as a path!", desk);
                LOGGER.error("Ignoring and falling back to the defaults.");
            }
        }
        return result;
    }

    /* ****************************************
     * File opening.
     * ****************************************
     */

    protected boolean openLocationSpecial(Path special, Path location) throws DesktopException {
        // Wait for the background opener check to finish before using its result.
        if ( bg_task != null ) {
            bg_task.getNT();
            bg_task = null;
        }
        // No opener was resolved, so report that special opening did not happen.
        if ( open_command == null ) return false;
        List<String> args = open_command.args();
        args.add("file://" + location.toString());
        try {
            // Only exit status 0 counts as success.
            int x = open_command.execute();
            if ( x != 0 ) return false;
            return true;
        } finally {
            // Removing the appended argument restores the shared list, so repeated calls don't
            // pile up locations.
            args.remove(args.size() - 1);
        }
    }
}
