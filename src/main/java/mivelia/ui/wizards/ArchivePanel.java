package mivelia.ui.wizards;

import mivelia.io.FileType;
import mivelia.ui.bits.FileOptionPanel;
import mivelia.wizard.ActionManager;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;

/**
 * Asks for the archive file to create, with a "Compress" check box kept in step with the given
 * preference toggle.
 */
public class ArchivePanel extends FileOptionPanel
{
    public ArchivePanel(ActionManager.PrefToggle compress)
    {
        super("Specify the archive file to create", JFileChooser.FILES_ONLY, null, FileType.ARCHIVE, JFileChooser.SAVE_DIALOG, true);

        // A check box built from the toggle follows its selected state and runs it when clicked.
        JCheckBox box = new JCheckBox(compress);
        box.setOpaque(false);
        filePanel.add(box, BorderLayout.SOUTH);
        setHelpText("The selected files will be stored together in this archive, encrypted.");
    }
}
