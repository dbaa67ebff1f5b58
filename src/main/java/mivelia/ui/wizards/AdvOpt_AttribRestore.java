/*
 * Shows one checkbox for whether expanded archive entries get their saved attributes back, backed
 * by ConfigManager. The value is read once at construction, tracked in _restore by the checkbox
 * listener and written only by savePrefs. The tab stacks a heading on row 0, the checkbox on row 1
 * in column 1, and a detail label with glue below.
 */
package mivelia.ui.wizards;

import mivelia.ui.bits.GBJPanel;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

class AdvOpt_AttribRestore implements AdvOptionsPanel.Option {

    private static final String[] INSTRUCTIONS = {
            "This setting controls whether files inside archives are restored to their original attribute values."
                    + "  This choice is used only for expansion operations.",

            "File attributes include timestamps and permissions.  For example, the last time the file was modified,"
                    + " and whether the file was originally marked hidden or read-only.  Whether this information"
                    + " <b>can</b> be restored depends on the operating system's POSIX support.  Setting this to"
                    + " \"off\" (unchecking the box) will leave files alone after expansion.",
    };

    private static final String CBLABEL = "Restore file attributes when expanding archives";

    private final ConfigManager _prefs;

    private Boolean _restore;

    AdvOpt_AttribRestore(ConfigManager cm) {
        _prefs = cm;
        _restore = _prefs.get_restore_archive_attributes();
    }

    @Override
    public String tabTitle() {
        return "Archive Attributes";
    }

    @Override
    public String tabTooltip() {
        return "Whether to restore file attributes";
    }

    @Override
    public void savePrefs() {
        _prefs.set_restore_archive_attributes(_restore);
    }

    @Override
    public JComponent makeTab() {
        GridBagConstraints gbc = new GridBagConstraints();
        JPanel jp = new GBJPanel();

        addTopLabel(jp, INSTRUCTIONS[0], gbc);
        // A clone carries the checkbox constraints, leaving gbc with the heading's three-column
        // span and fill for the bottom label.
        GridBagConstraints cbc = (GridBagConstraints) gbc.clone();
        cbc.gridx = 1;
        cbc.gridy++;
        cbc.insets = new Insets(0, 0, 0, 0);
        cbc.gridwidth = 1;
        cbc.fill = GridBagConstraints.NONE;

        JCheckBox cb = new JCheckBox(CBLABEL);
        cb.setSelected(_restore);
        // Only the pending field changes here; the preference itself waits for savePrefs.
        cb.addItemListener(ev -> _restore = ev.getStateChange() == ItemEvent.SELECTED);
        cb.setEnabled(true);
        jp.add(cb, cbc);

        // Row 2 for the detail label; addBottomLabel then puts glue on row 3.
        gbc.gridy = cbc.gridy + 1;
        addBottomLabel(jp, INSTRUCTIONS[1], gbc);

        return jp;
    }

}
