package mivelia.ui.wizards;

import mivelia.ui.bits.PostProcInputHandling;
import mivelia.util.Pass;
import mivelia.util.Pkcs11EWProvider;

import java.awt.Component;
import java.security.KeyPair;
import java.util.List;

import javax.swing.JFrame;

/**
 * Asks for the one key that decrypts: a passphrase, a smart card key or a key store key. Then,
 * if so configured, whether to delete the input files afterwards.
 */
public class DecryptConfigWizard
{
    private final JFrame parent;
    private final PostProcInputHandling postProc;
    private KeyChooserTabPanel chooser;
    private boolean deleteFiles;

    public DecryptConfigWizard(JFrame parent, PostProcInputHandling postProc)
    {
        this.parent = parent;
        this.postProc = postProc;
    }

    /**
     * @param passphrasesPresent whether any input was encrypted with a passphrase
     * @return false if the user cancelled
     */
    public boolean getDataDecryptSettings(boolean passphrasesPresent)
    {
        chooser = KeyChooserTabPanel.getKeyChooserTabPanel(
                KeyChooserTabPanel.SelectionCriteria.SINGLE_FOR_DECRYPT, false, passphrasesPresent, null);
        Component oldGlass = parent.getGlassPane();
        parent.setGlassPane(chooser);
        try
        {
            if (chooser.showTabPanel() != KeyChooserTabPanel.OK) return false;
        }
        finally
        {
            parent.setGlassPane(oldGlass);
        }
        deleteFiles = EncryptConfigWizard.decideDeletion(parent, postProc,
                "Delete the encrypted input files once they have been decrypted?");
        return true;
    }

    public KeyPair getCacKeyPair()  {  return chooser.getCacKeyPair();  }

    public Pkcs11EWProvider getProvider()  {  return chooser.getProvider();  }

    public KeyPair getFileKeyPair()  {  return chooser.getFileKeyPair();  }

    public boolean getDeleteFiles()  {  return deleteFiles;  }

    /** The passphrase entered or picked from a keychain; null when another key was chosen. */
    public Pass getPassword()
    {
        List<Pass> passes = chooser.getPasswords();
        return passes.isEmpty() ? null : passes.get(0);
    }
}
