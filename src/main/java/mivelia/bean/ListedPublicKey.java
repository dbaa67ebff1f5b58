/*
 * Holds a certificate together with its alias and the name of the provider that supplied it, for
 * display in a list.
 */
package mivelia.bean;

import java.security.cert.Certificate;

public class ListedPublicKey {
	private Certificate cert = null;
	private String alias = null;
	private String providerName = null;

	public ListedPublicKey(Certificate cert, String alias, String providerName) {
		this.cert = cert;
		this.alias = alias;
		this.providerName = providerName;
	}

	public Certificate getCertificate() {
		return this.cert;
	}

	public String getAlias() {
		return this.alias;
	}

	public String getProviderName() {
		return this.providerName;
	}

	/**
	 * Only the provider name can change after construction; the certificate and alias stay fixed.
	 */
	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	/**
	 * Only the alias is printed, for example Public Key(mykey); nothing from the certificate is
	 * shown.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Public Key(").append(this.alias).append(")");
		return sb.toString();
	}
}
