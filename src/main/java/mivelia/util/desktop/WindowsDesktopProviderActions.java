/*
 * Registers the Windows install and uninstall menu actions on the "WindowsDesktopProvider" action
 * manager. Each action asks for confirmation, then runs the provider's doInstall or doUninstall on
 * a SwingWorker background thread under a busy cursor. Any failure is reported on the event thread
 * when the worker finishes, and finish() is called once both actions are registered.
 */
package mivelia.util.desktop;

import mivelia.Log;
import mivelia.wizard.ActionManager;
import mivelia.wizard.GuiMode;
import mivelia.wizard.ii.InformInquire;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.slf4j.Logger;

/** A container for all Menu Actions dealing with {@link WindowsDesktopProvider}.
 */

public final class WindowsDesktopProviderActions {

    ///// Fleshing out the details of the install/uninstall actions.

    public static void registerActions(final GuiMode ui_generic, final JFrame ui_frame,
                                       final Logger LOGGER) {
        // The manager is looked up by name, so it must already be registered under
        // "WindowsDesktopProvider" before this runs.
        final ActionManager<WindowsDesktopProvider> guiActions =
            ActionManager.<WindowsDesktopProvider>getManager("WindowsDesktopProvider");

        Action install;
        // Null arguments fail here, before either action is registered.
        Objects.requireNonNull(ui_generic);
        Objects.requireNonNull(ui_frame);
        Objects.requireNonNull(LOGGER);

        install = guiActions.register("install", "Install shortcuts...", new ActionManager.Act<WindowsDesktopProvider>(){
                public void doit(ActionEvent evt, WindowsDesktopProvider caller) {
                    int resp = JOptionPane.showConfirmDialog(ui_frame, "<html>The installation process will: <ul><li>Store a local copy of Encryption Wizard in your Application Data folder.<li>Modify the Windows registry to associate .wzd, .wza, and .wzk files with<br>that local copy.<li>Add shortcuts for Encryption Wizard under All Programs in the Start menu.<li>If the User's Guide is available, it will also be copied and shortcuts created.</ul>Note that all changes only take effect for the current user.<br><br>Click 'OK' to run the installation process.  This will take several seconds.", "Install Encryption Wizard", JOptionPane.OK_CANCEL_OPTION);
                    if ( resp != JOptionPane.OK_OPTION ) return;
                    LOGGER.info("Beginning install process");
                    // The install runs off the event dispatch thread, so the UI stays responsive
                    // during the several-second process.
                    new SwingWorker<Void,Void>() {
                        public Void doInBackground() {
                            // Try-with-resources closes the busy-wait handle even when doInstall
                            // throws.
                            try ( GuiMode.CursorWait w = ui_generic.startBusyWaiting() ) {
                                caller.doInstall(ui_frame);
                                // Reached only when doInstall returns normally, so uninstall is
                                // enabled only after a successful install.
                                guiActions.setEnabled("uninstall", true);
                            }
                            return null;
                        }

                        // done() runs on the event thread. get() rethrows a failure from
                        // doInBackground wrapped in an ExecutionException, so getCause() gives the
                        // original exception for the message.
                        protected void done() {
                            ui_generic.stopBusyWaiting();
                            try {
                                get();
                            } catch ( Exception x ) {
                                LOGGER.error("install failed", x);
                                InformInquire.informErrorText("Install error", "Install failed:  %s", Log.d(x.getCause()));
                            }
                        }
                    }.execute();
                }}, KeyEvent.VK_I, null);
        // Install is enabled unconditionally.
        install.setEnabled(true);
        install.putValue(Action.SHORT_DESCRIPTION, "Creates shortcuts and file associations for the current user");

        // Second menu item...uninstall
        Action uninstall = guiActions.register("uninstall", "Uninstall shortcuts...", new ActionManager.Act<WindowsDesktopProvider>(){
                public void doit(ActionEvent evt, WindowsDesktopProvider caller) {
                    int resp = JOptionPane.showConfirmDialog(ui_frame, "<html>The uninstallation process will: <ul><li>Remove, if possible, the local copy of Encryption Wizard in your Application Data folder.<li>Modify the Windows registry so that .wzd, .wza, and .wzk files will no longer be<br>associated with any software.<li>Remove shortcuts for Encryption Wizard under All Programs in the Start menu.</ul>Note that all changes only take effect for the current user.<br><br>Click 'OK' to run the uninstallation process.  This will take several seconds.", "Uninstall Encryption Wizard", JOptionPane.OK_CANCEL_OPTION);
                    if ( resp != JOptionPane.OK_OPTION ) return;
                    LOGGER.info("Beginning uninstall process");
                    new SwingWorker<Void,Void>() {
                        public Void doInBackground() {
                            try ( GuiMode.CursorWait w = ui_generic.startBusyWaiting() ) {
                                // Unlike install, a successful uninstall changes no action's
                                // enabled state.
                                caller.doUninstall(ui_frame);
                            }
                            return null;
                        }

                        protected void done() {
                            ui_generic.stopBusyWaiting();
                            try {
                                get();
                            } catch ( Exception x ) {
                                LOGGER.error("uninstall failed", x);
                                InformInquire.informErrorText("Uninstall error", "Uninstall failed:  %s", Log.d(x.getCause()));
                            }
                        }
                    }.execute();
                }}, KeyEvent.VK_U, null);
        // Uninstall starts enabled as well, whether or not anything is installed.
        uninstall.setEnabled(true);
        uninstall.putValue(Action.SHORT_DESCRIPTION, "Removes shortcuts and file associations for the current user");

        guiActions.finish();
    }
}
