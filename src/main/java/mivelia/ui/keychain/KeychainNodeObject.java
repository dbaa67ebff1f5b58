package mivelia.ui.keychain;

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

	@Override
	public String toString() {
		return label;
	}
}
