package mivelia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** PKCS#12 key store access. */
public final class KeyStoreUtils {

    private KeyStoreUtils() {}

    /**
     * Loads a PKCS#12 file. A wrong password surfaces as the IOException of
     * {@link KeyStore#load(InputStream, char[])}.
     */
    public static KeyStore openKeyStore(File file, char[] pass) throws IOException, GeneralSecurityException {
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            ks.load(in, pass);
        }
        return ks;
    }

    /** All aliases of the store, those of key entries first; possibly empty. */
    public static List<String> getAliases(KeyStore ks) throws KeyStoreException {
        final List<String> keys = new ArrayList<>(), others = new ArrayList<>();
        for (String a : Collections.list(ks.aliases())) {
            (ks.isKeyEntry(a) ? keys : others).add(a);
        }
        keys.addAll(others);
        return keys;
    }
}
