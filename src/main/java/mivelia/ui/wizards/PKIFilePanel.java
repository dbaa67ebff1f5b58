/*
 * Lets the user pick a PKI or X.509 certificate file and add it without closing the panel. Cancel
 * is recast as "Clear", which empties the file selection, and Advance is recast as "Add", which
 * fires an action named "file chosen" and then clears the selection so another file can be picked.
 */
package mivelia.ui.wizards;

import mivelia.ui.UIU;
import mivelia.ui.bits.FileOptionPanel;
import mivelia.ui.bits.SafeFileChooser;

import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;

public class PKIFilePanel extends FileOptionPanel
{
    public PKIFilePanel()
    {
        super("Select a PKI or X.509 Certificate file", JFileChooser.FILES_ONLY, null, null, JFileChooser.OPEN_DIALOG, false);

        Map<OptPanelStatus, JButton> smap = getStatusButtonMap();

        JButton cnclButton = smap.get(OptPanelStatus.CANCEL);
        UIU.OptionButton.NO.applyButtonDefaults(cnclButton);
        cnclButton.setText("Clear");
        cnclButton.setMnemonic(KeyEvent.VK_C);
        cnclButton.addActionListener((e)->filePanel.clear());


        JButton advBtn = smap.get(OptPanelStatus.ADVANCE);
        UIU.OptionButton.YES.applyButtonDefaults(advBtn);
        advBtn.setText("Add");
        advBtn.setMnemonic(KeyEvent.VK_A);
        // The action fires before the clear, so listeners can still read the chosen file.
        advBtn.addActionListener((e)-> { fireOwnAction("file chosen"); filePanel.clear(); } );

        // Status changes from this panel are marked so the source panel stays open after each Add.
        addStatusConsumer(StatusChange::dontCloseSourcePanel);
        setButtons(Arrays.asList(cnclButton, advBtn));


    }

    @Override
    protected SafeFileChooser createFileChooser() {  return SafeFileChooser.x509();  }

    /**
     * Listeners registered here receive the "file chosen" action fired by Add.
     */
    public void addAddActionListener(ActionListener al)  {  addOwnActionListener(al);  }
}
