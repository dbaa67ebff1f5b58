package mivelia.util;

import mivelia.Log;
import mivelia.crypto.SecureRandomSource;
import mivelia.io.WzdException;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;

import org.slf4j.Logger;

/**
 * Makes random passwords that meet a {@link PassGenSettings}. Every character is drawn uniformly
 * from the allowed ones with the program's {@link SecureRandom}, and drafts that miss a minimum
 * are drawn again, so every password meeting the settings is equally likely.
 */
public class PasswordGenerator {

    private static final Logger LOGGER = Log.getFor(PasswordGenerator.class);

    /** The ASCII punctuation characters, the "special" class. */
    public static final Character[] ALL_SPECIALS = {
        '!', '"', '#', '$', '%', '&', '\'', '(', ')', '*', '+', ',', '-', '.', '/', ':', ';', '<',
        '=', '>', '?', '@', '[', '\\', ']', '^', '_', '`', '{', '|', '}', '~'
    };

    /** Drafts tried before giving up on settings that are too hard to meet. */
    private static final int MAX_DRAFTS = 10000;

    private static final int UPPER = 0, LOWER = 1, SPECIAL = 2, DIGIT = 3;

    private final SecureRandom random;
    private final int total;
    private final boolean leadingSpecial;
    private final int[] mins;
    /** The allowed characters of each class; a class with minimum 0 is left out. */
    private final char[][] classes = new char[4][];

    public PasswordGenerator(PassGenSettings settings, SecureRandomSource source) throws WzdException {
        try {
            random = source.getSecureRandom();
        } catch (GeneralSecurityException x) {
            throw new WzdException("Cannot get a secure random source for password generation", x);
        }
        total = settings.getNumberOfChars();
        leadingSpecial = settings.isLeadingSpecial();
        mins = new int[] { settings.getMinUpper(), settings.getMinLower(), settings.getMinSpecial(), settings.getMinDigits() };
        final Collection<Character> excluded = settings.getExcludedChars();
        final StringBuilder specials = new StringBuilder();
        for (Character c : ALL_SPECIALS) {
            specials.append(c.charValue());
        }
        final String[] all = { "ABCDEFGHIJKLMNOPQRSTUVWXYZ", "abcdefghijklmnopqrstuvwxyz", specials.toString(), "0123456789" };
        for (int k = 0; k < 4; ++k) {
            final StringBuilder b = new StringBuilder();
            if (mins[k] > 0) {
                for (char c : all[k].toCharArray()) {
                    if (!excluded.contains(c)) b.append(c);
                }
            }
            classes[k] = b.toString().toCharArray();
        }
    }

    /**
     * A new password, or null if the settings cannot be met (minimums beyond the length, a
     * class emptied by exclusions) or no draft met them within a bounded number of tries.
     */
    public Pass generate() {
        int sum = 0, allowed = 0;
        for (int k = 0; k < 4; ++k) {
            if (mins[k] > 0 && classes[k].length == 0) return null;
            sum += mins[k];
            allowed += classes[k].length;
        }
        final int firstAllowed = leadingSpecial ? allowed : allowed - classes[SPECIAL].length;
        if (total < 1 || sum > total || firstAllowed == 0) return null;

        final char[] pool = new char[allowed];
        final int[] poolClass = new int[allowed];
        // specials go last, so the first character can be drawn from a prefix of the pool
        int n = 0;
        for (int k : new int[] { UPPER, LOWER, DIGIT, SPECIAL }) {
            for (char c : classes[k]) {
                pool[n] = c;
                poolClass[n++] = k;
            }
        }
        final char[] draft = new char[total];
        final int[] counts = new int[4];
        try {
            for (int tries = 0; tries < MAX_DRAFTS; ++tries) {
                Arrays.fill(counts, 0);
                for (int i = 0; i < total; ++i) {
                    final int pick = random.nextInt(i == 0 ? firstAllowed : allowed);
                    draft[i] = pool[pick];
                    counts[poolClass[pick]]++;
                }
                if (counts[UPPER] >= mins[UPPER] && counts[LOWER] >= mins[LOWER]
                        && counts[SPECIAL] >= mins[SPECIAL] && counts[DIGIT] >= mins[DIGIT]) {
                    return Pass.mkpass(draft);
                }
            }
            LOGGER.warn("No password met the generator settings in {} drafts", MAX_DRAFTS);
            return null;
        } finally {
            Arrays.fill(draft, '\0');
            Arrays.fill(pool, '\0');
        }
    }
}
