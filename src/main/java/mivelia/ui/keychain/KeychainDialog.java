/*
 * Shows one open keychain in a modeless window: a fully expanded tree over the keychain's own tree
 * model, plus a column of buttons. Adding and removing entries edit that model directly and mark
 * the keychain dirty, and marking it dirty refreshes this window's title through updateTitle.
 * Rename, save, export and close are passed to the manager, which owns the keychain's file,
 * passphrase and lifetime.
 */
package mivelia.ui.keychain;

import mivelia.ui.bits.SafeFileChooser;
import mivelia.ui.genpassword.GenPasswordPanel;
import mivelia.util.CertUtils;
import mivelia.wizard.ii.InformInquire;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Manages one open keychain: its entries, name, saving, export and closing.
 */
final class KeychainDialog extends JDialog {

	private final KeychainManager.Keychain kc;
	private final JTree tree;

	KeychainDialog(KeychainManager mgr, KeychainManager.Keychain kc) {
		super(kc.owner, ModalityType.MODELESS);
		this.kc = kc;
		// Closing the window only hides it, because the manager caches this dialog in the keychain
		// and returns it again; it is disposed only when the keychain is closed.
		setDefaultCloseOperation(HIDE_ON_CLOSE);

		tree = new JTree(kc.model);
		tree.setShowsRootHandles(true);
		// getRowCount is read again on each pass, so the rows revealed by expanding the root and
		// then each group are expanded in turn.
		for (int i = 0; i < tree.getRowCount(); ++i)
			tree.expandRow(i);

		final JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 4));
		buttons.add(button("Add Passphrase...", e -> addPassphrase()));
		buttons.add(button("Add Certificate...", e -> addCertificate()));
		final JButton remove = button("Remove", e -> removeSelected());
		// The selection listener enables Copy only when exactly one passphrase is selected, and
		// the cast of the first selected object depends on that.
		final JButton copy = button("Copy Passphrase", e -> GenPasswordPanel.copyToClipboard(
				((KeychainPassphrase) KeychainNodeObject.selectedIn(tree).get(0)).getPassphrase()));
		buttons.add(remove);
		buttons.add(copy);
		buttons.add(button("Rename...", e -> mgr.rename(kc, this)));
		buttons.add(button("Save", e -> mgr.save(kc, this)));
		buttons.add(button("Export XML...", e -> mgr.exportXML(kc, this)));
		buttons.add(button("Close Keychain", e -> mgr.close(kc, this)));
		// Both start disabled because nothing is selected yet; the selection listener below is the
		// only code that enables them.
		remove.setEnabled(false);
		copy.setEnabled(false);
		tree.addTreeSelectionListener(e -> {
			final List<KeychainNodeObject> sel = KeychainNodeObject.selectedIn(tree);
			remove.setEnabled(!sel.isEmpty());
			copy.setEnabled(sel.size() == 1 && sel.get(0) instanceof KeychainPassphrase);
		});

		final JPanel side = new JPanel(new BorderLayout());
		side.add(buttons, BorderLayout.NORTH);
		final JPanel content = new JPanel(new BorderLayout(8, 8));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(new JScrollPane(tree), BorderLayout.CENTER);
		content.add(side, BorderLayout.EAST);
		setContentPane(content);
		updateTitle();
		setSize(520, 360);
		setLocationRelativeTo(kc.owner);
	}

	/**
	 * Keychain.setDirty calls this, so the title follows every edit and save; an edited keychain
	 * named Work shows "Keychain: Work (unsaved)".
	 */
	void updateTitle() {
		setTitle("Keychain: " + kc.name + (kc.dirty ? " (unsaved)" : ""));
	}

	private static JButton button(String label, ActionListener l) {
		final JButton b = new JButton(label);
		b.addActionListener(l);
		return b;
	}

	private void addPassphrase() {
		final JTextField label = new JTextField(20);
		final JPasswordField p1 = new JPasswordField(20), p2 = new JPasswordField(20);
		final JPanel form = new JPanel(new GridLayout(0, 1));
		form.add(new JLabel("Label:"));
		form.add(label);
		form.add(new JLabel("Passphrase:"));
		form.add(p1);
		form.add(new JLabel("Passphrase again:"));
		form.add(p2);
		// Cancelling or closing the prompt leaves the keychain unchanged.
		if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(this, form, "Add Passphrase",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE))
			return;
		final char[] a = p1.getPassword(), b = p2.getPassword();
		try {
			// An empty or mismatched passphrase is rejected before anything is added, and the
			// finally block still clears both arrays.
			if (a.length == 0 || !Arrays.equals(a, b)) {
				InformInquire.informErrorText("Passphrase Error", "The passphrases were empty or did not match.");
				return;
			}
			final String l = label.getText().trim();
			// A blank label gets a number from the current count: with two passphrases already
			// listed, the new one is named "Passphrase 3".
			kc.add(new KeychainPassphrase(l.isEmpty() ? "Passphrase " + (kc.passphrases.getChildCount() + 1) : l,
					new String(a)));
			kc.setDirty(true);
		} finally {
			// Both arrays from the password fields are cleared on every way out, including the
			// early return after a mismatch.
			Arrays.fill(a, '\0');
			Arrays.fill(b, '\0');
		}
	}

	private void addCertificate() {
		final SafeFileChooser chooser = SafeFileChooser.x509();
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		final Path path = chooser.getSelectedFile().toPath();
		try {
			final X509Certificate cert = CertUtils.loadCert().from(path);
			// The subject's common name is used as the tree label when it has one; if it is
			// missing or empty, the file name is used instead.
			String alias = CertUtils.extractSubjectCommonName(cert);
			if (alias == null || alias.isEmpty())
				alias = path.getFileName().toString();
			kc.add(new KeychainCert(alias, cert));
			kc.setDirty(true);
		} catch (GeneralSecurityException | IOException ex) {
			InformInquire.informErrorText("File Error",
					"Could not load an X.509 certificate from the selected file (%s):  %s", path, ex.getMessage());
		}
	}

	private void removeSelected() {
		final TreePath[] paths = tree.getSelectionPaths();
		// With nothing selected, or if the user declines, the tree is not touched.
		if (paths == null || JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this,
				"Remove the selected entries from the keychain?", "Remove", JOptionPane.YES_NO_OPTION))
			return;
		for (TreePath p : paths) {
			final DefaultMutableTreeNode n = (DefaultMutableTreeNode) p.getLastPathComponent();
			// Only nodes that hold keychain entries are removed; a selected group node or the root
			// holds a String, so it is skipped.
			if (n.getUserObject() instanceof KeychainNodeObject) {
				kc.model.removeNodeFromParent(n);
				kc.setDirty(true);
			}
		}
	}
}
