/*
 * Provides a save-mode file chooser panel, limited to files, for choosing where the certificate
 * will be written; its chooser comes from SafeFileChooser.x509(). A document listener on the
 * file-name field keeps the advance button disabled while the field is empty.
 */
package mivelia.ui.wizards.genpair;

import mivelia.ui.bits.ButtonGatekeeper;
import mivelia.ui.bits.FileOptionPanel;
import mivelia.ui.bits.OptionPanel;
import mivelia.ui.bits.SafeFileChooser;

import java.awt.Component;
import java.nio.file.Path;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/** Do file choosing for the certificate file to be written. */
class Panel_CertFile extends FileOptionPanel
{
    Panel_CertFile(ResourceBundle br, String k, Path defo)
    {
        super(k, JFileChooser.FILES_ONLY, defo, null, JFileChooser.SAVE_DIALOG, true);
        
        setBundledMessages(br, k);

        setHelpText(msgFormat("help"));

        filePanel.add(GenKeyPairWizard.newJLabel(msgFormat("top")), "North");

        JButton advancebut = sbmap.get(OptionPanel.OptPanelStatus.ADVANCE);
        // prerequisite for having a viable name.
        ButtonGatekeeper.Reason RC_FILENAME = new ButtonGatekeeper(advancebut).reason("A filename must be entered");
        // The button starts blocked. The listener below re-evaluates on each insertion or removal,
        // and any length above zero allows advancing.
        RC_FILENAME.prevent();
        filePanel.getTextField().getDocument().addDocumentListener(new DocumentListener()
        {
        	private void test(Document d) {RC_FILENAME.eval(d.getLength() > 0);}
        	
            @Override
            public void removeUpdate(DocumentEvent e)
            {
            	test(e.getDocument());
            }
        	
        	@Override
        	public void insertUpdate(DocumentEvent e)
        	{
        		test(e.getDocument());
        	}
        	
        	// changedUpdate reports attribute changes, which never alter the text length, so it
        	// has nothing to check.
        	@Override public void changedUpdate(DocumentEvent e) {}
        });
        
        // Runs after the listener is installed, so text it places in the field is counted by the
        // filename check.
        setFilename(defo);
    }

    @Override
    protected Component getInitialFocus()
    {
        return null;
    }

	@Override
	protected final SafeFileChooser createFileChooser() {
		return SafeFileChooser.x509();
	}    
}
