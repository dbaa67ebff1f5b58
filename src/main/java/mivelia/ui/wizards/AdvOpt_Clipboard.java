/*
 * Lets the user pick, in whole seconds from 0 to 60, how long a copied password stays on the
 * clipboard before being overwritten, backed by ConfigManager. The delay is read at construction
 * into _clearDelay, updated by the spinner's change listener and stored by savePrefs. The tab puts
 * a heading on row 0, the spinner and its caption side by side on row 1, and details with glue
 * below.
 */
package mivelia.ui.wizards;

import mivelia.ui.UIU;
import mivelia.ui.bits.GBJPanel;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

class AdvOpt_Clipboard implements AdvOptionsPanel.Option {

    private static final String[] INSTRUCTIONS = {
            "When a password is copied to the system clipboard, it will be automatically overwritten after a delay.",

            "Delay is in seconds.  Set to zero to disable overwriting.  This only affects passwords copied"
                + " from Keychains or from the <i>Generate Passwords</i> tool, not unrelated password software"
                + " elsewhere on your computer.<br><br>If you have software that maintains a &quot;clipboard history&quot;"
                + " then copied passwords will remain in that history.",
    };

    private static final String SPINLABEL = "Delay after copying a password before overwriting";

    private final ConfigManager _prefs;

    /**
     * Pending delay in seconds; zero means no overwrite, per the tab text.
     */
    private Integer _clearDelay;

    AdvOpt_Clipboard(ConfigManager cm) {
        _prefs = cm;
        _clearDelay = _prefs.get_clipboard_clear_delay();
    }

    @Override
    public String tabTitle() {
        return "Clipboard Auto-Clear";
    }

    @Override
    public String tabTooltip() {
        return "Automatically clearing the clipboard";
    }

    @Override
    public void savePrefs() {
        _prefs.set_clipboard_clear_delay(_clearDelay);
    }

    @Override
    public JComponent makeTab() {
        GridBagConstraints gbc = new GridBagConstraints();
        JPanel jp = new GBJPanel();

        addTopLabel(jp, INSTRUCTIONS[0], gbc);
        GridBagConstraints sgbc = (GridBagConstraints) gbc.clone();
        sgbc.gridx = 1;
        sgbc.gridy++;
        sgbc.anchor = GridBagConstraints.WEST;
        sgbc.insets = new Insets(10, 50, 10, 0);
        sgbc.gridwidth = 1;
        sgbc.fill = GridBagConstraints.NONE;
        sgbc.weightx = 0.1;

        // Bounds 0 to 60, step 1; SpinnerNumberModel rejects a starting value outside the bounds
        // with IllegalArgumentException, so a stored delay of, say, 90 would make makeTab throw.
        SpinnerNumberModel max60 = new SpinnerNumberModel(_clearDelay, Integer.valueOf(0), Integer.valueOf(60),
                Integer.valueOf(1));
        JSpinner js = new JSpinner(max60);
        js.addChangeListener(ev -> {
            JSpinner from = (JSpinner) ev.getSource();
            _clearDelay = (Integer) from.getValue();
        });
        js.setEnabled(true);
        jp.add(js, sgbc);

        // The caption goes in column 2 beside the spinner, spanning the rest of the row and taking
        // most of the spare width (0.8 against the spinner's 0.1).
        sgbc.gridx++;
        sgbc.anchor = GridBagConstraints.WEST;
        sgbc.insets = new Insets(10, 10, 10, 0);
        sgbc.gridwidth = GridBagConstraints.REMAINDER;
        sgbc.fill = GridBagConstraints.BOTH;
        sgbc.weightx = 0.8;
        jp.add(UIU.newHTMLLabel(SPINLABEL), sgbc);

        gbc.gridy = sgbc.gridy + 1;
        addBottomLabel(jp, INSTRUCTIONS[1], gbc);

        return jp;
    }

}
