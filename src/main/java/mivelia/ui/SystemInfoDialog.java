/*
 * Gathers a snapshot of system information once, shows it as HTML in a modal window, and lets the
 * user save the same snapshot as plain text to a chosen file. The dialog is its own listener for
 * both buttons and tells them apart by action command.
 */
package mivelia.ui;

import mivelia.ui.bits.SafeFileChooser;
import mivelia.util.SysUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SystemInfoDialog extends JDialog implements ActionListener {


	/**
	 * Gathered once in the constructor; both the view and the saved file come from this same
	 * snapshot.
	 */
	final SysUtils.SI _currentSystemInfo;


	public SystemInfoDialog(Frame parent) {
		super(parent, "System Information", true);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(10*1024);
		_currentSystemInfo = SysUtils.gatherSystemInfo(true);
		// The four strings are markers that dump writes around its entries. They are HTML tags
		// here, while saving passes plain-text ones.
		_currentSystemInfo.dump(new PrintStream(baos), "<br/><b>", "</b><br/>", "<tt>", "</tt><br/>");

		JEditorPane info = new JEditorPane("text/html", baos.toString());
		// Make it honor the font-specification and color that comes with the HTML:
		info.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		// With HONOR_DISPLAY_PROPERTIES set, this 12-point font and the dialog background become
		// the defaults for the HTML text.
		info.setFont( getFont().deriveFont(12f) );
		info.setBackground( getBackground() );
		info.setEditable(false);
		info.setCaretPosition(0); // scroll to top

		JPanel p = new JPanel(new BorderLayout());
		p.add(new JScrollPane(info), BorderLayout.CENTER);

		// One row of equal-width cells 10 px apart; the glue cells at both ends keep the two
		// buttons in the middle half.
		JPanel closeContainer = new JPanel( new GridLayout(1, 0, 10, 0) );
		closeContainer.add(Box.createHorizontalGlue());
		JButton b = new JButton("Close");
		b.setActionCommand("close");
		b.addActionListener(this);
		closeContainer.add(b);
		// save support
		b = new JButton("Save to File");
		b.setActionCommand("save");
		b.addActionListener(this);
		closeContainer.add(b);
		//
		closeContainer.add(Box.createHorizontalGlue());
		p.add(closeContainer, BorderLayout.SOUTH);

		getContentPane().add(p);

		setPreferredSize(new Dimension(800,400));
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(getParent());
	}



	/*
	 * User clicking causes event and ceremony here
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		switch( e.getActionCommand() ) {
		case "close":
			setVisible(false);
			dispose();
			return;
		case "save":
			// Any colons in the gathered value become dots, since colons are not allowed in
			// Windows file names.
			String targetName = String.format("%s_SysInfo_%s", "EncryptionWizard", _currentSystemInfo.gathered);
			targetName = targetName.replace(':', '.');
			SafeFileChooser fcSave = SafeFileChooser.logs();
			fcSave.setSafeSelectedFile(targetName);
			// Cancelling the chooser returns without writing.
			if( fcSave.showSaveDialog(this) != JFileChooser.APPROVE_OPTION ) {
				return;
			}
			// write out what is actually selected
			targetName = fcSave.getSafeSelectedFile().getPath();
			// FileNotFoundException comes from opening the target. Any other IOException comes
			// from closing the buffered stream, which flushes what is left.
			try( BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(targetName)) ) {
				// PrintStream does not throw on write errors, so checkError, which also flushes,
				// is how a failed write is detected.
				PrintStream ps = new PrintStream(bos, true);
				_currentSystemInfo.dump(ps, "\n== ", " ==", "", "");
				if( ps.checkError() ) {
					JOptionPane.showMessageDialog(this, "Unable to save System Info:\nwrite to file failed",
							"File error", JOptionPane.ERROR_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(this, "Successfully saved System Info to file.");
				}
			} catch( FileNotFoundException e1 ) {
				JOptionPane.showMessageDialog(this, "Unable to save System Info:\n" + e1.getMessage(),
						"File error", JOptionPane.ERROR_MESSAGE);
			} catch( IOException e2 ) {
				JOptionPane.showMessageDialog(this, "Error while closing the file:\n" + e2.getMessage(),
						"File error", JOptionPane.ERROR_MESSAGE);
			}
			return;
		}
	}




	private static final long serialVersionUID = 8157854470042354673L;

}
