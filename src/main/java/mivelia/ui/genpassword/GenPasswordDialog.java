/*
 * Builds a modeless "Generate Passphrase" window around a password panel that uses the active
 * crypto source, with a right-aligned Close button that disposes the window.
 */
package mivelia.ui.genpassword;

import mivelia.crypto.Hut8;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Tools > Generate Passphrase: a {@link GenPasswordPanel} with a Close button.
 */
public class GenPasswordDialog extends JDialog {

	public GenPasswordDialog(JFrame owner) {
		super(owner, "Generate Passphrase", false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		final JButton close = new JButton("Close");
		close.addActionListener(e -> dispose());
		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(close);
		// Passing false leaves out the Use button, so this window offers only Regenerate and Copy.
		add(new GenPasswordPanel(this, false, Hut8.getActive()), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(close);
		pack();
		setLocationRelativeTo(owner);
	}
}
