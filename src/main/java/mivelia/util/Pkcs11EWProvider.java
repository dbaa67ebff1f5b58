package mivelia.util;

import mivelia.Log;

import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;

/**
 * One SunPKCS11 provider configured for one PKCS#11 library, with a key store builder for the
 * token in its first slot.
 */
public class Pkcs11EWProvider {

    private static final Logger LOGGER = Log.getFor(Log.Cat.SMARTCARD, Pkcs11EWProvider.class);

    private final Provider provider;
    private final String libraryPath;
    private final KeyStore.Builder builder;

    /**
     * Loads the library; throws a ProviderException (or InvalidParameterException) when the
     * library is missing or broken, has no slot, or holds no usable token.
     *
     * @param pinHandler answers the token's PIN requests when its key store is first loaded
     */
    Pkcs11EWProvider(String name, String libraryPath, CallbackHandler pinHandler) {
        this.libraryPath = libraryPath;
        provider = Security.getProvider("SunPKCS11")
                .configure("--name=" + quote(name) + "\nlibrary=" + quote(libraryPath) + "\n");
        builder = KeyStore.Builder.newInstance("PKCS11", provider, new KeyStore.CallbackHandlerProtection(pinHandler));
        LOGGER.debug("Loaded {}", provider.getInfo());
    }

    /**
     * Quoted values may hold spaces; the configuration parser unescapes them, so backslashes (as in
     * Windows paths) are doubled.
     */
    private static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    public Provider getProvider() {
        return provider;
    }

    public String getLibraryPath() {
        return libraryPath;
    }

    /**
     * Every getKeyStore() loads the token's key store afresh; only the first one that succeeds
     * logs in, through the PIN handler, and a failed one may be retried.
     */
    public KeyStore.Builder getBuilder() {
        return builder;
    }

    /**
     * The provider offers its key store only while a token is present.
     */
    boolean hasToken() {
        return provider.getService("KeyStore", "PKCS11") != null;
    }

    void logout() {
        try {
            ((AuthProvider) provider).logout();
        } catch (LoginException e) {
            LOGGER.debug("Logout from {} failed", provider.getName(), e);
        }
    }
}
