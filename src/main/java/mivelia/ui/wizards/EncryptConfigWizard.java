package mivelia.ui.wizards;

import mivelia.crypto.Hut8;
import mivelia.io.WzdMeta;
import mivelia.io.WzdMeta.UserMeta;
import mivelia.io.WzdTransformer;
import mivelia.ui.bits.PostProcInputHandling;
import mivelia.util.Pass;
import mivelia.wizard.ii.InformInquire;

import java.awt.Component;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.text.JTextComponent;

/**
 * Gathers what an encryption needs from the user, each step as the window's glass pane: the
 * passphrases and certificates to encrypt for, the metadata to store (if asked for), and whether
 * to delete the input files afterwards.
 */
public class EncryptConfigWizard
{
    private final JFrame parent;
    private final PostProcInputHandling postProc;
    private final boolean promptForMetadata;
    private final Hut8.Hut4.StretchBundle stretchBundle;

    private List<Pass> passwords;
    private List<PublicKey> pubKeys;
    private WzdMeta meta;
    private boolean deleteFiles;

    public EncryptConfigWizard(JFrame parent, PostProcInputHandling postProc, boolean promptForMetadata,
                               Hut8.Hut4.StretchBundle stretchBundle)
    {
        this.parent = parent;
        this.postProc = postProc;
        this.promptForMetadata = promptForMetadata;
        this.stretchBundle = stretchBundle;
    }

    /**
     * @param inquiries the transform being configured; its inputs feed the metadata buttons
     * @return false if the user cancelled
     */
    public boolean getDataEncryptSettings(WzdTransformer.Inquiries inquiries)
    {
        KeyChooserTabPanel chooser = KeyChooserTabPanel.getKeyChooserTabPanel(
                KeyChooserTabPanel.SelectionCriteria.MULTI_FOR_ENCRYPT, false, false, () -> stretchBundle);
        Component oldGlass = parent.getGlassPane();
        try
        {
            parent.setGlassPane(chooser);
            if (chooser.showTabPanel() != KeyChooserTabPanel.OK) return false;
            passwords = chooser.getPasswords();
            pubKeys = chooser.getPublicKeys();

            if (promptForMetadata)
            {
                MetaDataPanel mdp = MetaDataPanel.getPanel();
                mdp.addPopulatingButton("File names", fields -> fill(fields, UserMeta.TITLE,
                        inquiries.allInputs().map(Path::getFileName).filter(Objects::nonNull)
                                 .map(Path::toString).collect(Collectors.joining(", "))));
                mdp.addPopulatingButton("User name", fields -> fill(fields, UserMeta.AUTHOR,
                        System.getProperty("user.name")));
                parent.setGlassPane(mdp);
                if (!mdp.showPanelWait().okay()) return false;
                meta = WzdMeta.fromMap(mdp.getInputs());
            }
        }
        finally
        {
            parent.setGlassPane(oldGlass);
        }
        deleteFiles = decideDeletion(parent, postProc, "Delete the input files once they have been encrypted?");
        return true;
    }

    private static void fill(Map<UserMeta, JTextComponent> fields, UserMeta which, String text)
    {
        JTextComponent field = fields.get(which);
        if (field != null) field.setText(text);
    }

    /** DELETE deletes, ASK asks the question (keeping the files unless "Delete" is chosen). */
    static boolean decideDeletion(Component parent, PostProcInputHandling postProc, String question)
    {
        return postProc == PostProcInputHandling.DELETE
            || (postProc == PostProcInputHandling.ASK
                && InformInquire.inquire(parent, "Input files", 2, question, 1, "Delete", 2, "Keep") == 1);
    }

    public boolean getDeleteFiles()  {  return deleteFiles;  }

    /** The metadata to store, or null for none. */
    public WzdMeta getMeta()  {  return meta;  }

    public List<Pass> getPasswords()  {  return passwords;  }

    public List<PublicKey> getPubKeys()  {  return pubKeys;  }
}
