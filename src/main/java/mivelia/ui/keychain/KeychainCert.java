package mivelia.ui.keychain;

import java.security.cert.Certificate;

/**
 * A certificate of a keychain; toString() gives its alias.
 */
public class KeychainCert extends KeychainNodeObject {

	private final Certificate certificate;

	public KeychainCert(String alias, Certificate certificate) {
		super(alias);
		this.certificate = certificate;
	}

	@Override
	public NodeType getNodeType() {
		return NodeType.CERT;
	}

	public Certificate getCertificate() {
		return certificate;
	}
}
