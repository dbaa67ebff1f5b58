package mivelia.ui.smartcard;

import mivelia.ui.bits.OptionPanel.OptPanelStatus;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Asks for a card PIN in a modal OK/Cancel dialog made by {@link #createDialog}, built like
 * UIU.showPasswordDialog.
 */
public class PinPanel extends JOptionPane {

    private final JPasswordField pinField = new JPasswordField(20);

    public PinPanel(String prompt) {
        super(null, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        setMessage(new Object[] {new JLabel(prompt), pinField});
    }

    /**
     * The dialog is modal: its setVisible(true) returns once the PIN was entered or cancelled.
     */
    @Override
    public JDialog createDialog(Component parent, String title) {
        final JDialog dialog = super.createDialog(parent, title);
        dialog.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                pinField.requestFocusInWindow();
            }
        });
        return dialog;
    }

    /**
     * ADVANCE only after OK; CANCEL for Cancel or a closed dialog.
     */
    public OptPanelStatus getStatus() {
        final Object value = getValue();
        return value instanceof Integer && (Integer) value == JOptionPane.OK_OPTION
                ? OptPanelStatus.ADVANCE : OptPanelStatus.CANCEL;
    }

    public char[] getPassword() {
        return pinField.getPassword();
    }
}
