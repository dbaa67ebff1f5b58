/*
 * Asks for the keystore password. updateWith configures the panel on each visit: a new keystore
 * needs a confirming entry and a minimum length, while an existing one takes a single entry. On
 * advance with an accepted password, attemptKSLoad loads the keystore into the given KeyStore and
 * records loadResult, which the wizard's post hook turns into the next step. Any other status
 * clears the password and resets the panel.
 */
package mivelia.ui.wizards.genpair;

import mivelia.Constants;
import mivelia.ui.bits.ButtonGatekeeper;
import mivelia.ui.bits.OptionPanel;
import mivelia.ui.wizards.PasswordPanel;
import mivelia.util.Pass;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

class Panel_KSPass extends PasswordPanel
{
    private KeyStore ks;
    private Path ksPath;
    private boolean ksCreating;
    
    /**
     * Set by the accept listener and cleared by the status consumer and after failed loads.
     */
    private volatile Pass pass;
    /**
     * Read directly by the wizard's post hook; it stays UNKNOWN until the first load attempt.
     */
    Constants.LocalStatus loadResult;
    
    private final ButtonGatekeeper.Reason rc_tooshort;
    private final DocumentListener tooshortListener;
    
    Panel_KSPass(ResourceBundle br, String k)
    {
        super(br.getString(k+".ks_enter"), 0, 25, null, "");
        setBundledMessages(br, k);
        requireText(msgFormat("rc_ks_nopass"));
        loadResult = Constants.LocalStatus.UNKNOWN;
        rc_tooshort = addReason(msgFormat("rc_ks_short"));
        
        tooshortListener = new DocumentListener() {
            // A length above 5 means at least six characters are required.
            private void test(Document d) {rc_tooshort.eval(d.getLength() > 5);}
            
            @Override public void removeUpdate(DocumentEvent e) { test(e.getDocument()); }
            @Override public void insertUpdate(DocumentEvent e) { test(e.getDocument()); }
            @Override public void changedUpdate(DocumentEvent e) { test(e.getDocument()); };
        };
        
        // Only the "passphrase entered" action command captures the password.
        addAcceptPasswordListener(e -> {if (e.getActionCommand().equals("passphrase entered")) pass = getPassword();});

        JButton advancebut = sbmap.get(OptionPanel.OptPanelStatus.ADVANCE);
        addStatusConsumer(change ->
        {
            if (change.status() != OptionPanel.OptPanelStatus.ADVANCE)
            {
                pass = null;
                reset();
                return;
            }

            if (pass != null)
            {
                loadResult = attemptKSLoad();
                // A failed load drops the password, so the next advance needs a fresh entry.
                if (loadResult != Constants.LocalStatus.OKAY) pass = null;
                return;
            }
            
            change.dontCloseSourcePanel();
            // No password accepted yet: keep the panel open and retry advancing later.
        	SwingUtilities.invokeLater(() -> conclude(advancebut));
        });
    }

    void updateWith(Path path, Boolean creating, KeyStore base, String msg)
    {
        ksPath = Objects.requireNonNull(path);
        ks = Objects.requireNonNull(base);
        ksCreating = creating;
        
        // For a new keystore the length check and confirmation field are switched on. For an
        // existing one the length reason is satisfied and its listener removed, so choosing an
        // existing file after a new one lifts that requirement.
        if (ksCreating)
        {
        	passField.getDocument().addDocumentListener(tooshortListener);
        	andVerify(msgFormat("ks_verify"), msgFormat("rc_ks_mismatch"));
        }
        else
        {
        	rc_tooshort.satisfy();
        	passField.getDocument().removeDocumentListener(tooshortListener);
        	dontVerify();
        }
        // The help text is "help_begin" followed by the creating or existing variant, with the
        // file name filled in.
        String helpEnd = msgFormat(ksCreating ? "help_end_creating" : "help_end_existing", path.getFileName());
        setHelpText(msgFormat("help_begin")+' '+helpEnd);
        readycheck.update();
    }

    private Constants.LocalStatus attemptKSLoad()
    {	
        if (pass == null) return Constants.LocalStatus.ERRORHARD;
    	
        InputStream fis = null;
        // When creating, fis stays null, and KeyStore.load with a null stream initializes an empty
        // keystore.
        if (!ksCreating)
        {
            try
            {
                fis = Files.newInputStream(ksPath);
            }
            catch (IOException ioe)
            {
                logger.error("The keystore file is unreadable!", ioe);
                return Constants.LocalStatus.ERRORHARD;
            }
        }
        
        try
        {
            ks.load(fis, pass.asCharArray());
        }
        catch (Exception e)
        {
        	// A wrong password that surfaces with an UnrecoverableKeyException cause is a soft
        	// error, so the user can retry. Anything else is hard and sends the wizard back to the
        	// keystore panel.
        	if (e.getCause() instanceof UnrecoverableKeyException)
        	{
                return Constants.LocalStatus.ERRORSOFT;
        	}
        	else
        	{
        		logger.error("Error opening keystore, dumping stack and going back", e);
        		return  Constants.LocalStatus.ERRORHARD;
        	}
        }
        finally
        {
            // The stream is closed whether or not the load succeeded.
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException ignored)
                {
                    // nothing more to do with the stream
                }
            }
        }
        
        return Constants.LocalStatus.OKAY;
    }
    
    Pass getWorkingPassword() {return pass;}
    
}
