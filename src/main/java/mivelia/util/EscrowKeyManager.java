package mivelia.util;

import mivelia.BuildConfig;
import mivelia.Log;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * The escrow keys built into this release: X.509 certificates (PEM or DER, as String or byte[])
 * listed in {@link BuildConfig#escrowKeyInfo}. Their public keys join every encryption.
 */
public final class EscrowKeyManager {

    public enum Status {
        /** Loading has not finished. */
        UNSET,
        /** This build has no escrow keys. */
        OKAY_NOKEYS,
        /** Every escrow certificate loaded. */
        OKAY_KEYSLOADED,
        /** Some escrow certificates failed to load. */
        UNUSUAL,
        /** No escrow certificate loaded although some are listed, or loading broke down. */
        ERROR
    }

    private static final Logger LOGGER = Log.getFor(EscrowKeyManager.class);

    private static EscrowKeyManager INSTANCE;

    private final List<X509Certificate> certs = new ArrayList<>();
    private Status status = Status.UNSET;

    /** Loads the given entries; {@link #getManager()} passes the build's list. */
    EscrowKeyManager(Object[] entries) {
        load(entries);
    }

    /** The manager, loaded on first use; it never throws, failures show in {@link #status()}. */
    public static synchronized EscrowKeyManager getManager() {
        if (INSTANCE == null) {
            INSTANCE = new EscrowKeyManager(BuildConfig.escrowKeyInfo);
        }
        return INSTANCE;
    }

    private void load(Object[] entries) {
        try {
            if (entries == null || entries.length == 0) {
                status = Status.OKAY_NOKEYS;
                return;
            }
            final CertUtils.CertLoader loader = CertUtils.loadCert();
            for (int i = 0; i < entries.length; ++i) {
                final Object e = entries[i];
                try {
                    final byte[] data = e instanceof byte[] ? (byte[]) e
                            : e.toString().getBytes(StandardCharsets.US_ASCII);
                    final X509Certificate c = loader.from(data);
                    certs.add(c);
                    LOGGER.info("Escrow key {}:  {}", i, c.getIssuerX500Principal());
                } catch (Exception x) {
                    LOGGER.error("Escrow key entry {} cannot be used:  {}", i, Log.d(x));
                }
            }
            status = certs.isEmpty() ? Status.ERROR
                   : certs.size() < entries.length ? Status.UNUSUAL : Status.OKAY_KEYSLOADED;
        } catch (Throwable t) {
            LOGGER.error("Escrow key loading failed", t);
            certs.clear();
            status = Status.ERROR;
        }
    }

    public Status status() { return status; }

    public int size() { return certs.size(); }

    public boolean containsKeys() { return !certs.isEmpty(); }

    /** The issuers' common names (else their full names), comma separated. */
    public String summaryIdent() {
        final Set<String> names = new LinkedHashSet<>();
        for (X509Certificate c : certs) {
            final String cn = CertUtils.commonName(c.getIssuerX500Principal());
            names.add(cn != null ? cn : c.getIssuerX500Principal().getName());
        }
        return String.join(", ", names);
    }

    /** One line per key:  issuer name, SHA-1 fingerprint. */
    public List<String> getDisplayIdents() {
        final List<String> idents = new ArrayList<>(certs.size());
        for (X509Certificate c : certs) {
            String fp;
            try {
                fp = CertUtils.createFingerprint(c);
            } catch (Exception x) {
                fp = "(no fingerprint:  " + Log.d(x) + ")";
            }
            idents.add(c.getIssuerX500Principal().getName() + ", " + fp);
        }
        return Collections.unmodifiableList(idents);
    }

    /** The given keys (null for none) followed by the escrow keys; never null. */
    public PublicKey[] getPublicKeys(PublicKey[] suggestions) {
        final List<PublicKey> all = new ArrayList<>();
        if (suggestions != null) Collections.addAll(all, suggestions);
        for (X509Certificate c : certs) {
            all.add(c.getPublicKey());
        }
        return all.toArray(new PublicKey[0]);
    }
}
