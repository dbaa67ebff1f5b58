/*
 * Shows the start-of-wizard text in a vertical box: an opening label, a message with the warning
 * icon, then any number of numbered "rest" messages, each separated by a 10-pixel gap, followed by
 * the standard buttons.
 */
package mivelia.ui.wizards.genpair;

import mivelia.ui.bits.OptionPanel;

import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/** Display the wizard start info and get confirmation.
 */
class Panel_Instructions extends OptionPanel
{
    Panel_Instructions(ResourceBundle br, String k)
    {
        super(br, k);
        
        JPanel jp = new JPanel(false);
        jp.setLayout(new BoxLayout(jp, BoxLayout.PAGE_AXIS));

        jp.add(GenKeyPairWizard.newJLabel(msgFormat("top")));
        jp.add(Box.createRigidArea(new Dimension(0,10)));

        JLabel bang = GenKeyPairWizard.newJLabel(msgFormat("middleBang"));
        bang.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
        bang.setHorizontalAlignment(JLabel.LEADING);
        jp.add(bang);
        
        // Adds rest1, rest2 and so on, stopping at the first key for which msgFormat returns null.
        // If rest1 and rest2 both exist, two extra labels appear.
        for (int i=1; ; ++i)
        {
            String m = msgFormat("rest"+i);
            if (m == null) break;
            jp.add(Box.createRigidArea(new Dimension(0,10)));
            jp.add(GenKeyPairWizard.newJLabel(m));
        }
        
        setupPanel(k, null, null, jp, STD_BUTTONS_MAP.apply(this).mainButtons());
    }
}
