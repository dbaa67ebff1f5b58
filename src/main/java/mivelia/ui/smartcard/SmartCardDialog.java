package mivelia.ui.smartcard;

import mivelia.Constants;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Modal dialog around a {@link SmartCardPanel}: it starts card access when opened and closes once
 * a certificate was read, or on Cancel.
 */
public class SmartCardDialog extends JDialog {

    /**
     * Seconds of polling for a card once the dialog opens.
     */
    private static final int ACCESS_TIMEOUT = 10;

    private final SmartCardPanel panel;

    public SmartCardDialog(JFrame owner, String actionName, String message) {
        super(owner, "Smart Card", true);
        panel = SmartCardPanel.getSmartCardPanel(actionName, message);
        panel.addActionListener(evt -> {
            if ("certificate selected".equals(evt.getActionCommand())) {
                dispose();
            }
        });
        panel.addButton(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                close();
            }
        });
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent evt) {
                panel.accessSmartCard(ACCESS_TIMEOUT);
            }

            @Override
            public void windowClosing(WindowEvent evt) {
                close();
            }
        });
        add(panel);
        pack();
        // The panel's note is painted, not laid out, so the packed height leaves it no room.
        setSize(Math.max(getWidth(), 480), 340);
        setLocationRelativeTo(owner);
    }

    private void close() {
        panel.cancelAccess();
        dispose();
    }

    /**
     * Blocks until the dialog closes; OKAY only after a certificate was read.
     */
    public Constants.LocalStatus showDialog() {
        setVisible(true);
        return panel.getStatus();
    }

    public SmartCardPanel panel() {
        return panel;
    }
}
