package mivelia.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * Hands out the generator used wherever cryptographically secure random bytes are needed.
 */
public interface SecureRandomSource {

    public SecureRandom getSecureRandom() throws GeneralSecurityException;
}
