/*
 * Offers one checkbox that toggles a passphrase-stretching compatibility preference held in
 * ConfigManager. The constructor reads the current value into _compat33, the checkbox listener
 * rewrites that field as the user clicks, and savePrefs writes it back, so nothing reaches the
 * preferences until savePrefs runs. makeTab lays out a warning heading, a separator, the explained
 * checkbox row and trailing glue on one GridBag panel.
 */
package mivelia.ui.wizards;

import mivelia.ui.UIU;
import mivelia.ui.bits.GBJPanel;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

class AdvOpt_33Compat implements AdvOptionsPanel.Option {

    private static final String[] INSTRUCTIONS = {
            "Certain settings can improve security at the cost of losing backwards compatibility with older versions of"
                    + " Encryption Wizard.  Those trade-offs will be shown here if it is sensible to offer them.<br><br>Be"
                    + " aware that the descriptions on this panel are necessarily brief, thus may not make immediate sense"
                    + " if you are unfamiliar with cryptography.",
            "This choice is used only for encryption and archiving operations, and then only when passphrases are"
                    + " among the keys.  Disabling it means that the versions listed will not be able to decrypt your"
                    + " files by using passphrases.",
    };

    private static final String CBLABEL = "Stretch passphrases in a way compatible with EW 3.3.1 and earlier";

    private final ConfigManager _prefs;

    /**
     * Pending value shown by the checkbox; makeTab unboxes it in setSelected, so the getter must
     * not yield null.
     */
    private Boolean _compat33;

    AdvOpt_33Compat(ConfigManager cm) {
        _prefs = cm;
        _compat33 = _prefs.get_compat33_siter();
    }

    @Override
    public String tabTitle() {
        return "Compatibility";
    }

    @Override
    public String tabTooltip() {
        return "Working with older versions";
    }

    @Override
    public void savePrefs() {
        _prefs.set_compat33_siter(_compat33);
    }

    @Override
    public JComponent makeTab() {
        GridBagConstraints gbc = new GridBagConstraints();
        JPanel jp = new GBJPanel();

        JLabel jl = addTopLabel(jp, INSTRUCTIONS[0], gbc);
        // The heading gets the look-and-feel warning icon and is centred, marking the tab as a
        // trade-off.
        jl.setIcon(UIManager.getIcon("OptionPane.warningIcon", Locale.ENGLISH));
        jl.setHorizontalAlignment(SwingConstants.CENTER);

        // Row 1 below the heading; the separator inherits the three-column span and BOTH fill left
        // in gbc by addTopLabel.
        ++gbc.gridy;
        jp.add(new JSeparator(SwingConstants.HORIZONTAL), gbc);

        ++gbc.gridy;
        JCheckBox cb = new JCheckBox(CBLABEL);
        cb.setSelected(_compat33);
        cb.addItemListener(ev -> _compat33 = ev.getStateChange() == ItemEvent.SELECTED);
        cb.setEnabled(true);
        // A clone is passed so addRow's column and inset changes stay out of gbc, and only the
        // returned row is kept; with the row at 2 here, the text lands on row 2 and the checkbox
        // on row 3.
        gbc.gridy = addRow(jp, gbc.clone(), INSTRUCTIONS[1], cb);

        ++gbc.gridy;
        // Glue with vertical weight takes up spare height so the rows stay packed at the top.
        gbc.weighty = 0.6;
        jp.add(Box.createVerticalGlue(), gbc);

        return jp;
    }

    /**
     * Puts the info label in column 0 at constraints.gridy and the component in column 1 on the row below,
     * then returns that lower row. constraints must be a GridBagConstraints.
     */
    private int addRow(Container cp, Object constraints, String info, JComponent comp) {
        // The cast throws ClassCastException for any other type; the caller's object is changed in
        // place and keeps column 0 and the new insets.
        GridBagConstraints gbc = (GridBagConstraints) constraints;
        gbc.gridx = 0;
        gbc.insets = new Insets(9, 12, 5, 5);
        cp.add(UIU.newHTMLLabel(info), gbc);
        // Cloning leaves the caller's object at the label's settings while the component gets its
        // own column, row and zero insets.
        gbc = (GridBagConstraints) gbc.clone();
        gbc.gridx = 1;
        gbc.gridy++;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        cp.add(comp, gbc);
        return gbc.gridy;
    }

}
