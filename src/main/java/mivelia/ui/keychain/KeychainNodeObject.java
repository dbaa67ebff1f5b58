package mivelia.ui.keychain;

import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * An entry of a keychain, held as the user object of a leaf in the keychain's tree model.
 */
public abstract class KeychainNodeObject {

	public static enum NodeType { PASSPHRASE, CERT }

	private final String label;

	protected KeychainNodeObject(String label) {
		this.label = label;
	}

	public abstract NodeType getNodeType();

	public String getLabel() {
		return label;
	}

	/** The entries selected in a keychain's tree. */
	static ArrayList<KeychainNodeObject> selectedIn(JTree tree) {
		final ArrayList<KeychainNodeObject> objs = new ArrayList<>();
		final TreePath[] paths = tree.getSelectionPaths();
		if (paths != null)
			for (TreePath p : paths) {
				final Object o = ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject();
				if (o instanceof KeychainNodeObject)
					objs.add((KeychainNodeObject) o);
			}
		return objs;
	}

	@Override
	public String toString() {
		return label;
	}
}
