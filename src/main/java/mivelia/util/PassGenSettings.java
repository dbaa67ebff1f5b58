package mivelia.util;

import mivelia.BuildConfig;
import mivelia.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Parameters of the password generator: total length, the minimum number of upper-case,
 * lower-case, special and digit characters (0 leaves that class out), whether a special may
 * come first, and characters never to use.
 *
 * <p>They come from the session defaults ({@link #setDefaults}), else the saved
 * {@code passgen.conf} ({@link #defaultFile()}), else the built-in {@link BuildConfig.Mins}.
 * Every getter of settings hands out a fresh copy.</p>
 */
public class PassGenSettings {

    private static final Logger LOGGER = Log.getFor(PassGenSettings.class);

    private static final String K_TOTAL = "total", K_UPPER = "minUpper", K_LOWER = "minLower",
            K_SPECIAL = "minSpecial", K_DIGITS = "minDigits", K_LEADING = "leadingSpecial",
            K_EXCLUDED = "excluded";

    private static PassGenSettings sessionDefaults = null;

    private int total = BuildConfig.Mins.passLength;
    private int minUpper = BuildConfig.Mins.capLetters;
    private int minLower = BuildConfig.Mins.lowerLetters;
    private int minSpecial = BuildConfig.Mins.specialChars;
    private int minDigits = BuildConfig.Mins.numbers;
    private boolean leadingSpecial = true;
    private Set<Character> excluded = new LinkedHashSet<>();

    private PassGenSettings() {}

    private PassGenSettings(PassGenSettings o) {
        total = o.total;
        minUpper = o.minUpper;
        minLower = o.minLower;
        minSpecial = o.minSpecial;
        minDigits = o.minDigits;
        leadingSpecial = o.leadingSpecial;
        excluded = new LinkedHashSet<>(o.excluded);
    }

    /** The session defaults, else the saved file, else the built-in settings; always a copy. */
    public static PassGenSettings getSettings() {
        final PassGenSettings d = sessionDefaults;
        if (d != null) return new PassGenSettings(d);
        final Path saved = defaultFile();
        if (Files.isReadable(saved)) {
            try {
                return read(saved).withEditionMinimums();
            } catch (Exception x) {
                LOGGER.warn("Cannot use saved generator settings '{}':  {}", saved, Log.d(x));
            }
        }
        return new PassGenSettings();
    }

    /** Loads a settings file: Java properties total, minUpper, minLower, minSpecial, minDigits, leadingSpecial, excluded. */
    public static PassGenSettings getSettings(Path file) throws Exception {
        return read(file).withEditionMinimums();
    }

    /**
     * Parses {@code {TOTAL,MINUPPER,MINLOWER,MINSPECIAL,MINDIGITS}}; the other settings are those of
     * {@link #getSettings()}.
     *
     * @return the settings, or null if the expression is malformed
     */
    public static PassGenSettings fromExpression(String xp) {
        final String t = xp == null ? "" : xp.trim();
        if (!t.startsWith("{") || !t.endsWith("}")) return null;
        final String[] parts = t.substring(1, t.length() - 1).split(",", -1);
        if (parts.length != 5) return null;
        final int[] v = new int[5];
        try {
            for (int i = 0; i < 5; ++i) {
                v[i] = Integer.parseInt(parts[i].trim());
                if (v[i] < 0) return null;
            }
        } catch (NumberFormatException x) {
            return null;
        }
        final PassGenSettings s = getSettings();
        s.total = v[0];
        s.minUpper = v[1];
        s.minLower = v[2];
        s.minSpecial = v[3];
        s.minDigits = v[4];
        return s.withEditionMinimums();
    }

    /** Sets (a copy of) the defaults for this session; null returns to the saved or built-in ones. */
    public static void setDefaults(PassGenSettings s) {
        sessionDefaults = s == null ? null : new PassGenSettings(s);
    }

    /** The standard place of the settings: {@code passgen.conf} in the configuration folder. */
    public static Path defaultFile() {
        return FileUtils.getConfigFile("passgen.conf");
    }

    private static PassGenSettings read(Path file) throws IOException {
        final Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            p.load(in);
        }
        final PassGenSettings s = new PassGenSettings();
        s.total = intOf(p, K_TOTAL, s.total);
        s.minUpper = intOf(p, K_UPPER, s.minUpper);
        s.minLower = intOf(p, K_LOWER, s.minLower);
        s.minSpecial = intOf(p, K_SPECIAL, s.minSpecial);
        s.minDigits = intOf(p, K_DIGITS, s.minDigits);
        s.leadingSpecial = Boolean.parseBoolean(p.getProperty(K_LEADING, Boolean.toString(s.leadingSpecial)));
        for (char c : p.getProperty(K_EXCLUDED, "").toCharArray()) {
            s.excluded.add(c);
        }
        return s;
    }

    private static int intOf(Properties p, String key, int dflt) throws IOException {
        final String v = p.getProperty(key);
        if (v == null) return dflt;
        try {
            final int i = Integer.parseInt(v.trim());
            if (i >= 0) return i;
        } catch (NumberFormatException x) {
            // reported below
        }
        throw new IOException(String.format("Bad value '%s' for '%s'", v, key));
    }

    /** Editions that enforce hard minimums keep them whatever was loaded. */
    private PassGenSettings withEditionMinimums() {
        if (BuildConfig.keyPasswordsEnforceHardMinimums) {
            total = Math.max(total, BuildConfig.Mins.passLength);
            minUpper = Math.max(minUpper, BuildConfig.Mins.capLetters);
            minLower = Math.max(minLower, BuildConfig.Mins.lowerLetters);
            minSpecial = Math.max(minSpecial, BuildConfig.Mins.specialChars);
            minDigits = Math.max(minDigits, BuildConfig.Mins.numbers);
        }
        return this;
    }

    public int getNumberOfChars() { return total; }
    public void setNumberOfChars(int n) { total = n; }

    public int getMinUpper() { return minUpper; }

    public int getMinLower() { return minLower; }

    public int getMinSpecial() { return minSpecial; }
    public void setMinimumSpecial(int n) { minSpecial = n; }

    public int getMinDigits() { return minDigits; }

    public boolean isLeadingSpecial() { return leadingSpecial; }
    /** Whether a special character may come first. */
    public void setLeadingSpecial(boolean b) { leadingSpecial = b; }

    /** A modifiable copy of the excluded characters. */
    public Collection<Character> getExcludedChars() { return new LinkedHashSet<>(excluded); }
    public void setExcludedChars(Collection<Character> chars) { excluded = new LinkedHashSet<>(chars); }
}
