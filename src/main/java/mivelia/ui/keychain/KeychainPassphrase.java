package mivelia.ui.keychain;

/**
 * A labelled passphrase of a keychain. The tree shows the passphrase itself only while the
 * "keychain_show_passphrases" preference is set.
 */
public class KeychainPassphrase extends KeychainNodeObject {

	private final String passphrase;

	public KeychainPassphrase(String label, String passphrase) {
		super(label);
		this.passphrase = passphrase;
	}

	@Override
	public NodeType getNodeType() {
		return NodeType.PASSPHRASE;
	}

	public String getPassphrase() {
		return passphrase;
	}

	@Override
	public String toString() {
		return KeychainManager.showPassphrases ? getLabel() + ":  " + passphrase : getLabel();
	}
}
