/*
 * Asks for the path of a PKCS#12 key store and keeps the advance button blocked until a filename
 * is entered and, if that file already exists, it is a regular, readable, writable, non-empty
 * file. The check runs again on every edit of the path field. On advance, an empty KeyStore
 * instance is created, first as a 3DES PKCS#12 type from the given provider and otherwise as the
 * platform's plain "PKCS12" type. The getters then expose that store and which of the two types
 * was obtained.
 */
package mivelia.ui.wizards.genpair;

import mivelia.ui.bits.ButtonGatekeeper;
import mivelia.ui.bits.FileOptionPanel;
import mivelia.ui.bits.OptionPanel;
import mivelia.ui.bits.SafeFileChooser;

import java.awt.BorderLayout;
import java.io.File;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Retrieve the filename for a PKCS#12-compliant key store.
 */
@SuppressWarnings("serial")
class Panel_Keystore extends FileOptionPanel
{
/**
 * Assigned only when a lookup on advance succeeds; it stays null until then.
 */
private KeyStore ks;
/**
 * TRUE for the 3DES type from the preferred provider, FALSE for the plain "PKCS12" fallback, and
 * null before advance or when both lookups fail.
 */
private Boolean ksTypeProbe;

Panel_Keystore(
        ResourceBundle bundle,
        String titleKey,
        Path keyStorePath,
        Provider preferredSecurityProvider)
    {
    super(titleKey, JFileChooser.FILES_ONLY, keyStorePath, null, JFileChooser.CUSTOM_DIALOG, true);

    setBundledMessages(bundle, titleKey);
    setHelpText(msgFormat("help", "Encryption Wizard"));
    filePanel.add(GenKeyPairWizard.newJLabel(msgFormat("top")), BorderLayout.NORTH);

    JButton gated = sbmap.get(OptionPanel.OptPanelStatus.ADVANCE);
    ButtonGatekeeper gater = new ButtonGatekeeper(gated);
    ButtonGatekeeper.Reason reason_filename =
        gater.reason("A filename must be entered");

    // The following verifications make sense *only* when the file exists.
    // For a non-existent file, these are treated as satisfied.
    ButtonGatekeeper.Reason reason_filezero =
        gater.reason(msgFormat("rc_filezero"));
    ButtonGatekeeper.Reason reason_fileperms =
        gater.reason(msgFormat("rc_fileperms"));
    ButtonGatekeeper.Reason reason_notfile =
        gater.reason(msgFormat("rc_notfile"));

    // Blocked until a filename has been entered.
    reason_filename.prevent();
    // An empty path blocks only on the filename reason. A path to a file that does not exist yet
    // satisfies all three file reasons, so a new store can be named. For an existing file, the
    // permission and size reasons are touched only when it is a regular file.
    final Consumer<Path> testFile = (p) ->
        {
        if (p.toString().length() == 0)
            {
            reason_filename.prevent();
            return;
            }

        reason_filename.satisfy();
        File f = p.toFile();
        if (f.exists())
            {
            if (f.isFile())
                {
                reason_notfile.satisfy();
                if (f.canRead() && f.canWrite())
                    {
                    reason_fileperms.satisfy();
                    // The size is checked only once both read and write access are confirmed.
                    reason_filezero.eval(f.length() > 0L);
                    }
                else
                    { reason_fileperms.prevent(); }
                }
            else
                { reason_notfile.prevent(); }
            }
        else
            { gater.satisfyMulti(reason_filezero, reason_fileperms, reason_notfile); }
        };

    // --------------------------------------------------------------------
    // Re-check the file on every edit of the text field.
    // --------------------------------------------------------------------
    filePanel.getTextField ().getDocument ().addDocumentListener (new DocumentListener ()
        {
        private void test ()
            { testFile.accept (filePanel.getPath ()); }

        @Override public void removeUpdate (DocumentEvent e)    { test (); }
        @Override public void insertUpdate (DocumentEvent e)    { test (); }
        @Override public void changedUpdate (DocumentEvent e)   { test (); }
        });

    setFilename (keyStorePath);
    addStatusConsumer ((change) ->
        {
        // Clearing the field fires the document listener, so the filename reason returns to
        // blocked.
        if (change.status () == OptionPanel.OptPanelStatus.CANCEL)
            { filePanel.clear (); }

        if (change.status () != OptionPanel.OptPanelStatus.ADVANCE)
            { return; }

        // Reset first, so a value from an earlier advance cannot survive when both lookups fail.
        ksTypeProbe = null;
        try
            {
            // Prefer a 3DES-protected PKCS#12 store from the given provider.
            ks = KeyStore.getInstance ("PKCS12-3DES-3DES", preferredSecurityProvider);
            ksTypeProbe = Boolean.TRUE;
            }
        catch (IllegalArgumentException | KeyStoreException iax)
            {
            // The 3DES type can fail on the provider side, as an IllegalArgumentException or a
            // KeyStoreException. Either failure leads to the plain type from whatever provider the
            // platform picks.
            logger.warn ("Could not use 3DES for certbag, falling back to Sun", iax);

            try
                {
                ks = KeyStore.getInstance ("PKCS12");
                ksTypeProbe = Boolean.FALSE;
                }
            catch (KeyStoreException ksx)
                { logger.error ("The current platform cannot use PKCS#12 files!", ksx); }
            }
        finally
            {
            // Logs the provider whenever a store is held, even after the fallback.
            if (ks != null)
                {
                Provider p = ks.getProvider ();
                logger.info ("Private key storage {}", p.getName ());
                }
            }
        });
    }
//--------------------------------------------------------------
@Override
protected SafeFileChooser createFileChooser ()
    {
    var fc = SafeFileChooser.pkcs12 ();
    fc.setApproveButtonText ("Choose Key Store");
    return fc;
    }
//--------------------------------------------------------------
KeyStore getKeyStore ()         { return ks; }
/**
 * Callers must handle all three states, including null.
 */
Boolean getKSProbe ()           { return ksTypeProbe; }
//--------------------------------------------------------------
}
