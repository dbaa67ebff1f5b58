package mivelia.util;

import mivelia.Log;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;

/** Crypto measurements for this machine. */
public final class CryptoUtils {

    private static final Logger LOGGER = Log.getFor(CryptoUtils.class);

    /** Time one passphrase stretch should take on this machine. */
    private static final long TARGET_MILLIS = 1000;
    /** Measurement stops once one trial takes this long... */
    private static final long SAMPLE_MILLIS = 100;
    /** ...or reaches this many rounds, whichever comes first. */
    private static final int MAX_SAMPLE_ROUNDS = 1 << 22;

    private CryptoUtils() {}

    /**
     * Times PBKDF2-HMAC-SHA256 and works out how many rounds take about one second here. The
     * measurement takes a few tenths of a second at most. Failures are logged.
     *
     * @return the recommended number of rounds, or 0 if it could not be measured
     */
    public static int calculateRecommendedStretchIterations() {
        try {
            final SecretKeyFactory kdf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            final char[] pass = "calibration".toCharArray();
            final byte[] salt = new byte[16];
            int rounds = 1000;
            long millis;
            while (true) {
                final long t0 = System.nanoTime();
                kdf.generateSecret(new PBEKeySpec(pass, salt, rounds, 256));
                millis = Math.max(1, (System.nanoTime() - t0) / 1_000_000);
                if (millis >= SAMPLE_MILLIS || rounds >= MAX_SAMPLE_ROUNDS) break;
                rounds *= 2;
            }
            final int rec = (int) Math.min(Integer.MAX_VALUE, rounds * TARGET_MILLIS / millis);
            LOGGER.info("PBKDF2-HMAC-SHA256: {} rounds in {} ms; recommending {} rounds", rounds, millis, rec);
            return rec;
        } catch (GeneralSecurityException | RuntimeException x) {
            LOGGER.warn("Could not measure the passphrase stretching rate:  {}", Log.d(x));
            return 0;
        }
    }
}
