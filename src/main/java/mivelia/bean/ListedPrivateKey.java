/*
 * Pairs a key pair with the alias it is listed under, for display in a list.
 */
package mivelia.bean;

import java.security.KeyPair;

public class ListedPrivateKey {
	private KeyPair keyPair = null;
	private String alias = null;

	public ListedPrivateKey(KeyPair keyPair, String alias) {
		this.keyPair = keyPair;
		this.alias = alias;
	}

	public KeyPair getKeyPair() {
		return this.keyPair;
	}

	public String getAlias() {
		return this.alias;
	}

	/**
	 * Only the alias is printed, for example Private Key(mykey), so no key material reaches the
	 * text.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Private Key(").append(this.alias).append(")");
		return sb.toString();
	}
}
