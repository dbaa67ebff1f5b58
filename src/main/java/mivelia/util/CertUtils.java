package mivelia.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/** X.509 certificate reading, writing and description. */
public final class CertUtils {

    private CertUtils() {}

    /** Reads X.509 certificates, DER or PEM, through one {@link CertificateFactory}. */
    public static final class CertLoader {
        private final CertificateFactory factory;

        private CertLoader(CertificateFactory factory) {
            this.factory = factory;
        }

        public X509Certificate from(byte[] encoded) throws CertificateException {
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded));
        }

        public X509Certificate from(Path file) throws IOException, CertificateException {
            return from(Files.readAllBytes(file));
        }
    }

    /** A loader from the most preferred provider of X.509 certificate factories. */
    public static CertLoader loadCert() throws CertificateException {
        return new CertLoader(CertificateFactory.getInstance("X.509"));
    }

    /** A loader from the named provider; an unknown provider is reported as a CertificateException. */
    public static CertLoader loadCert(String provider) throws CertificateException {
        try {
            return new CertLoader(CertificateFactory.getInstance("X.509", provider));
        } catch (NoSuchProviderException x) {
            throw new CertificateException("No such provider:  " + provider, x);
        }
    }

    /**
     * Writes the certificate as PEM (Base64 in 64 columns between BEGIN/END lines) or, with
     * {@code pem} false, as raw DER.
     */
    public static void storeCertTo(Certificate cert, PrintStream out, boolean pem) throws CertificateEncodingException {
        final byte[] der = cert.getEncoded();
        if (pem) {
            final String nl = System.lineSeparator();
            out.print("-----BEGIN CERTIFICATE-----" + nl);
            out.print(Base64.getMimeEncoder(64, nl.getBytes(StandardCharsets.US_ASCII)).encodeToString(der) + nl);
            out.print("-----END CERTIFICATE-----" + nl);
        } else {
            out.write(der, 0, der.length);
        }
        out.flush();
    }

    /** The SHA-1 fingerprint of the encoded certificate as colon-separated upper-case hex. */
    public static String createFingerprint(X509Certificate cert) throws CertificateEncodingException {
        try {
            return StringUtils.toHexString(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()), ':');
        } catch (NoSuchAlgorithmException x) {
            // every Java platform has SHA-1
            throw new IllegalStateException(x);
        }
    }

    /** The most specific CN of the certificate's subject, or null if it has none. */
    public static String extractSubjectCommonName(X509Certificate cert) {
        return commonName(cert.getSubjectX500Principal());
    }

    /** The most specific CN of the name, or null if it has none. */
    static String commonName(X500Principal name) {
        try {
            final List<Rdn> rdns = new LdapName(name.getName()).getRdns();
            // getRdns runs from the least specific name to the most specific one
            for (int i = rdns.size() - 1; i >= 0; --i) {
                if (rdns.get(i).getType().equalsIgnoreCase("CN")) return String.valueOf(rdns.get(i).getValue());
            }
        } catch (InvalidNameException x) {
            // no usable name
        }
        return null;
    }
}
