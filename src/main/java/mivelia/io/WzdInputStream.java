package mivelia.io;

import mivelia.Log;
import mivelia.util.Pass;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Reads an encrypted file entry by entry: {@link #nextEntry()} moves to the next entry and
 * {@code read} returns that entry's data (the first entry is opened implicitly).
 */
public abstract class WzdInputStream extends InputStream
{
private static final Logger LOG = Log.getFor(WzdInputStream.class);

/**
 * Opens a reader for the file behind {@code fact} with either a passphrase or a key pair.
 * Returns null (explained in {@code uilog} and the log) for a file in no readable layout.
 * {@code archive} says several entries are expected; otherwise extra entries are reported.
 */
public static WzdInputStream readWZD(WzdInputFact fact, Pass pass, KeyPair kp, StreamParams sp, Consumer<String> uilog, boolean archive)
throws WzdException
{
	if (fact == null || fact.fver != WzdFormat.VERSION)
	{
		String why = fact == null || fact.fver <= 0
			? "The file is not in the encrypted file format."
			: String.format("Encrypted file format version %d cannot be read; only version %d is supported.", fact.fver, WzdFormat.VERSION);
		LOG.warn("readWZD {}: {}", fact != null ? fact.path : null, why);
		uilog.accept(why);
		return null;
	}
	WzdInputStreamV3 v3 = new WzdInputStreamV3(fact, pass, kp, sp, uilog);
	v3.singleEntry = !archive;
	return v3;
}

/** Skips what is left of the current entry (checking it) and returns the next, or null at the end. */
public abstract WzdEntry nextEntry() throws IOException;

/**
 * Reads the rest of the file and closes it.  Inner checksum failures throw WzdException;
 * false means only the outer HMAC failed.
 */
public abstract boolean verifyAndClose() throws IOException;

/** Closes without further checks. */
public abstract void abortAndClose() throws IOException;
}
