/*
 * Lets the user choose the AES key length from radio buttons, storing it in ConfigManager as 128,
 * 192 or 256. The stored length is turned into an index by k2i at construction, radio actions
 * change that index through setKeyIndex, and savePrefs turns it back with i2k. Buttons past 128
 * bits are enabled only when Hut8.unlimitedKeys() returned true, and the closing text differs to
 * match.
 */
package mivelia.ui.wizards;

import mivelia.crypto.Hut8;
import mivelia.ui.bits.GBJPanel;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

class AdvOpt_KeyStrength implements AdvOptionsPanel.Option {

    /**
     * Array index is the key index used by k2i and i2k, so the order must match those switches.
     */
    private static final String[] KEYLABELS = {
            "128-bit keys",
            "192-bit keys",    // not offered in the tab
            "256-bit keys",
    };

    private static final String[] INSTRUCTIONS = {
            "This setting controls the cryptographic key strength of the AES algorithm.  This choice is used only for"
                + " encryption and archiving operations.",

            "<font color=green>Unlimited strength policy files are installed for your Java Runtime Environment.</font>"
                + "<br>Be aware that using keys longer than 128 bits will create files which"
                + " cannot be decrypted by users who are restricted to 128-bit keys,"
                + " even if they have the correct passphrases or certificates.",

            "The policy files for your Java Runtime Environment specify"
                + " &quot;<font color=red>strong but limited</font>&quot; cryptography.  Keys are restricted to"
                + " 128 bits in length.",
    };

    private final ConfigManager _prefs;

    /**
     * 0, 1 or 2 for 128, 192 or 256 bits; a stored 192 keeps index 1, which has no button, so no
     * button is selected and savePrefs writes 192 back unless the user picks another.
     */
    private int _keyIndex;
    private boolean _higherKeysUnlocked;

    AdvOpt_KeyStrength(ConfigManager confinst) {
        _prefs = confinst;
        // k2i throws for any length other than 128, 192 or 256, so such a stored value makes
        // construction fail.
        _keyIndex = k2i(_prefs.get_aes());
        _higherKeysUnlocked = Hut8.unlimitedKeys();
    }

    @Override
    public final String tabTitle() {
        return "Key Strength";
    }

    @Override
    public final String tabTooltip() {
        return "Controls the crypto key size";
    }

    @Override
    public final void savePrefs() {
        _prefs.set_aes(i2k(_keyIndex));
    }

    private int k2i(int keylen) {
        switch(keylen) {
            case 128:
                return 0;
            case 192:
                return 1;
            case 256:
                return 2;
        }
        throw new RuntimeException("gibberish key length " + keylen);
    }

    private int i2k(int keyidx) {
        switch(keyidx) {
            case 0:
                return 128;
            case 1:
                return 192;
            case 2:
                return 256;
        }
        throw new RuntimeException("gibberish key index " + keyidx);
    }

    private void setKeyIndex(int idx) {
        i2k(idx);    // throws on an invalid index
        _keyIndex = idx;
    }

    @Override
    public JComponent makeTab() {
        GridBagConstraints gbc = new GridBagConstraints();
        JPanel jp = new GBJPanel();

        addTopLabel(jp, INSTRUCTIONS[0], gbc);
        GridBagConstraints bgbc = (GridBagConstraints) gbc.clone();
        ButtonGroup bg = new ButtonGroup();
        bgbc.gridx = 1;
        bgbc.gridwidth = 1;
        bgbc.fill = GridBagConstraints.NONE;
        bgbc.insets = new Insets(0, 0, 0, 0);

        for(int i = 0; i < KEYLABELS.length; ++i) {
            // Index 1 (192 bits) gets no button, so the two shown buttons land on rows 1 and 2.
            if(i == 1) {
                continue;
            }
            JRadioButton jrb = new JRadioButton(KEYLABELS[i]);
            // The index travels as the action command and is parsed back in the listener; a click
            // on the already-chosen key is ignored.
            jrb.setActionCommand(Integer.toString(i));
            jrb.addActionListener(ev -> {
                int newidx = Integer.parseInt(ev.getActionCommand());
                if(newidx != _keyIndex) {
                    setKeyIndex(newidx);
                }
            });
            if(i == 0) {
                jrb.setEnabled(true);
            } else {
                jrb.setEnabled(_higherKeysUnlocked);
            }
            jrb.setSelected(i == _keyIndex);
            bg.add(jrb);
            ++bgbc.gridy;
            jp.add(jrb, bgbc);
        }

        // Row 3 after the two buttons; glue follows on row 4.
        gbc.gridy = bgbc.gridy + 1;
        addBottomLabel(jp, INSTRUCTIONS[_higherKeysUnlocked ? 1 : 2], gbc);

        return jp;
    }

}
