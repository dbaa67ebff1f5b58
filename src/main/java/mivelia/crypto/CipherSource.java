/*
 * Declares one Cipher factory per operation: encrypt, decrypt, and wrapping or unwrapping of
 * symmetric or other keys. Each takes an algorithm name and key; ErrorType lets implementations
 * choose their thrown exception.
 */
package mivelia.crypto;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

public interface CipherSource<ErrorType extends Throwable> {

    public Cipher ENCRYPT(String algorithm, Key key, AlgorithmParameterSpec spec) throws ErrorType;

    public Cipher DECRYPT(String algorithm, Key key, AlgorithmParameterSpec spec) throws ErrorType;

    public Cipher WRAPSYM(String algorithm, Key key) throws ErrorType;

    public Cipher UNWRAPSYM(String algorithm, Key wrapper) throws ErrorType;

    public Cipher WRAPKEY(String algorithm, Key key) throws ErrorType;

    public Cipher UNWRAPKEY(String algorithm, Key wrapper) throws ErrorType;
}
