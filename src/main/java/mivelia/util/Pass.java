package mivelia.util;

import mivelia.crypto.Hut8;

import java.security.GeneralSecurityException;
import java.text.CharacterIterator;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.swing.JPasswordField;
import javax.swing.text.Segment;

/**
 * A passphrase held as a wipeable char array, plus the keys stretched from it in the background
 * (started at most once, for one transform's salts).
 */
public final class Pass implements AutoCloseable {

	public static final Pass[] EMPTYARRAY = new Pass[0];

	private final char[] chars;
	private volatile Hut8.Hut4.StretchBundle.Derivation stretched;

	private Pass(char[] owned) {
		chars = owned;
	}

	/** Takes the field's content (the field hands out a fresh copy). */
	public static Pass mkpass(JPasswordField field) {
		return new Pass(field.getPassword());
	}

	public static Pass mkpass(String s) {
		return new Pass(s.toCharArray());
	}

	/** Copies {@code cs}; the caller may wipe its own array afterwards. */
	public static Pass mkpass(char[] cs) {
		return new Pass(cs.clone());
	}

	/** Fills the array with zeros; null is ignored. */
	public static void zap(char[] cs) {
		if (cs != null) Arrays.fill(cs, '\0');
	}

	/** Compares both arrays, then wipes both. */
	public static boolean equalsThenDestroy(char[] a, char[] b) {
		boolean same = Arrays.equals(a, b);
		zap(a);
		zap(b);
		return same;
	}

	/** Wipes the passphrase. */
	@Override
	public void close() {
		zap(chars);
	}

	public String asString() {
		return new String(chars);
	}

	/** The passphrase's own array, not a copy: read it, don't keep or change it. */
	public char[] asCharArray() {
		return chars;
	}

	public int length() {
		return chars.length;
	}

	public CharacterIterator citerator() {
		return new Segment(chars, 0, chars.length);
	}

	public boolean hasStartedStretching() {
		return stretched != null;
	}

	/** Starts stretching against the bundle's salts on its jobs; later calls do nothing. */
	public synchronized void startStretching(Hut8.Hut4.StretchBundle bundle) {
		if (stretched == null && bundle != null)
			stretched = bundle.start(this);
	}

	/**
	 * The key stretched in the background for exactly this salt and these parameters, waiting for
	 * it if needed; null when there is none (never started, or started for other salts).
	 */
	public SecretKey stretchedKeyFor(byte[] salt, String prf, int iterations, int keyBits) throws InterruptedException, GeneralSecurityException {
		Hut8.Hut4.StretchBundle.Derivation d = stretched;
		return d != null ? d.keyFor(salt, prf, iterations, keyBits) : null;
	}
}
