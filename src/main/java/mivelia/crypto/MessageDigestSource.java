package mivelia.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * Hands out MessageDigest instances by algorithm name.
 */
public interface MessageDigestSource {

    public MessageDigest getMessageDigest(String algorithm) throws GeneralSecurityException;

    /**
     * For algorithms already probed as available, so a failure here is unexpected and unchecked.
     */
    public default MessageDigest getMessageDigest(MessageDigestAlgorithm algo) {
        try {
            return getMessageDigest(algo.algorithm);
        } catch (GeneralSecurityException gsx) {
            throw new IllegalStateException("digest " + algo.algorithm + " unavailable", gsx);
        }
    }
}
