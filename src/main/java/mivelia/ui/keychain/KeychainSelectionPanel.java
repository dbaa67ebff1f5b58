/*
 * Wraps a keychain's tree model in a JTree whose selection drives a single accept button. The
 * button, or a double click while it is enabled, sends every registered ActionListener one event
 * with the command "keychain selected". Listeners then read the chosen entries through
 * getAddedObjects, which keeps only nodes whose user object is a KeychainNodeObject.
 */
package mivelia.ui.keychain;

import mivelia.ui.wizards.KeyChooserTabPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.EventListenerList;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * One keychain's entries as a tree for the key chooser. Fires "keychain selected" when the
 * user accepts the selected entries (button or double click); in SINGLE_FOR_DECRYPT mode only
 * one entry can be selected.
 */
public class KeychainSelectionPanel extends JPanel {

	private final JTree tree;
	private final JButton accept;
	private final EventListenerList listeners = new EventListenerList();

	public KeychainSelectionPanel(TreeModel model, KeyChooserTabPanel.SelectionCriteria criteria) {
		super(new BorderLayout());
		// Any other criteria value, including null, gives single selection and an "OK" button.
		final boolean multi = criteria == KeyChooserTabPanel.SelectionCriteria.MULTI_FOR_ENCRYPT;

		tree = new JTree(model);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.getSelectionModel().setSelectionMode(multi
				? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
				: TreeSelectionModel.SINGLE_TREE_SELECTION);
		// getRowCount is read again on each pass and grows as rows expand, so children inserted
		// below row i are reached and expanded as well.
		for (int i = 0; i < tree.getRowCount(); ++i)
			tree.expandRow(i);

		accept = new JButton(multi ? "Add" : "OK");
		accept.setEnabled(false);
		accept.addActionListener(e -> fireSelected());
		// The button is enabled only while the selection holds at least one KeychainNodeObject, so
		// selecting only other nodes keeps it disabled.
		tree.addTreeSelectionListener(e -> accept.setEnabled(!getAddedObjects().isEmpty()));
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Checking isEnabled stops a double click from firing when no entry is selected.
				if (e.getClickCount() == 2 && accept.isEnabled())
					fireSelected();
			}
		});

		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(accept);
		add(new JScrollPane(tree), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}

	public void addActionListener(ActionListener l) {
		listeners.add(ActionListener.class, l);
	}

	/** The keychain entries (passphrases and certificates) currently selected. */
	public ArrayList<KeychainNodeObject> getAddedObjects() {
		return KeychainNodeObject.selectedIn(tree);
	}

	private void fireSelected() {
		final ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "keychain selected");
		for (ActionListener l : listeners.getListeners(ActionListener.class))
			l.actionPerformed(evt);
	}
}
