package mivelia.bean;

import mivelia.util.Pkcs11EWProvider;

/**
 * A simple class to link an alias of a Smart Card to a PKCS#11 provider.
 */
public class SmartCardAlias {
    /**
     * Shared by all instances and bumped only for null aliases, so they read "#1", "#2" and so on.
     */
    private static int ALIASCOUNT = 0; // to ensure that we print a unique name when the alias is empty

	private String _alias;
	private Pkcs11EWProvider _provider;

	public SmartCardAlias(String alias, Pkcs11EWProvider provider) {
		// An empty string is kept as given; only null gets a placeholder.
		if (alias == null)
			alias = String.format("[card alias #%d is empty!]", ++ALIASCOUNT);
		_alias = alias;
		_provider = provider;
	}

	@Override	
	public String toString() {
		return _alias;
	}

	public String getAlias() {
		return _alias;
	}

	public Pkcs11EWProvider getProvider() {
		return _provider;
	}
}
