/*
 * Registers the Linux provider's single platform-menu action. The action asks the provider for a
 * target path, writes a wrapper script on a background worker while the GUI shows a busy cursor,
 * and confirms success in a dialog. Its manager must exist before the call and is finished once
 * the action is added.
 */
package mivelia.util.desktop;

import mivelia.wizard.ActionManager;
import mivelia.wizard.GuiMode;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.slf4j.Logger;

/** A container for all Menu Actions dealing with {@link LinuxDesktopProvider}.
 */

public final class LinuxDesktopProviderActions {

    public static void registerActions(final GuiMode ui_generic, final JFrame ui_frame,
                                       final Logger LOGGER) {
        // The manager must already be registered under "LinuxDesktopProvider" (prepRealWork).
        final ActionManager<LinuxDesktopProvider> guiActions =
            ActionManager.<LinuxDesktopProvider>getManager("LinuxDesktopProvider");

        // The worker and its done() callback capture all three, so a null would otherwise fail
        // only later, on a pool or event thread.
        Objects.requireNonNull(ui_generic);
        Objects.requireNonNull(ui_frame);
        Objects.requireNonNull(LOGGER);

        Action wrapper = guiActions.register("wrapper", "Generate wrapper script...", new ActionManager.Act<LinuxDesktopProvider>(){
                public void doit(ActionEvent evt, LinuxDesktopProvider caller) {
                    // A null path ends the action with nothing written or logged.
                    final Path p = caller.confirm_genscript(ui_frame);
                    if ( p == null ) return;
                    LOGGER.info("Generating wrapper script '{}'", p);
                    new SwingWorker<Boolean,Void>() {
                        public Boolean doInBackground() {
                            try ( GuiMode.CursorWait w = ui_generic.startBusyWaiting() ) {
                                return caller.doGenScript(p);
                            }
                        }

                        protected void done() {
                            ui_generic.stopBusyWaiting();
                            boolean ok = false;
                            try {
                                // get() rethrows any failure of doInBackground wrapped in an
                                // ExecutionException; it is logged and ok stays false, so the
                                // dialog appears only when doGenScript returned true.
                                ok = get();
                            } catch ( Exception x ) {
                                LOGGER.error("wrapper script generation failed", x);
                            }
                            if ( ok )
                                JOptionPane.showMessageDialog(ui_frame, String.format(LinuxDesktopProvider.GENSCRIPT_FOLLOWUP, p.getFileName()),
                                                              "Wrapper Script", JOptionPane.INFORMATION_MESSAGE);
                        }
                    }.execute();
                }}, KeyEvent.VK_W, null);
        wrapper.setEnabled(true);
        wrapper.putValue(Action.SHORT_DESCRIPTION, "Writes a shell script that starts this program with the current Java");

        // Called last, once every action of this manager is registered and set up.
        guiActions.finish();
    }
}
