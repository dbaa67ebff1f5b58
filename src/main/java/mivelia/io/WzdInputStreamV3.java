/*
 * Reads a version-3 encrypted file through a stack of streams. The constructor parses the clear
 * header through a recorder and unwraps the content secret from a passphrase or certificate slot.
 * It then layers HMAC, AES decryption and optional inflation over the body, which is bounded so it
 * stops before the MAC trailer. After that, nextEntry reads an entry marker and entry header, and
 * read returns length-prefixed chunks while feeding a per-entry digest that is checked when a
 * zero-length chunk arrives. verifyAndClose drains every layer so the HMAC covers the whole body,
 * then compares the trailer.
 */
package mivelia.io;

import mivelia.Log;
import mivelia.crypto.CipherSource;
import mivelia.io.WzdFormat.CertSlot;
import mivelia.io.WzdFormat.Header;
import mivelia.io.WzdFormat.PassSlot;
import mivelia.util.Pass;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;

/** Reader of format version 3 (layout in {@link WzdFormat}). */
public class WzdInputStreamV3 extends WzdInputStream
{
private static final Logger LOG = Log.getFor(WzdInputStreamV3.class);

/** Set by {@link WzdInputStream#readWZD} when only one entry is expected. */
boolean singleEntry = false;

private final Path path;
private final Consumer<String> uilog;
private InputStream file;
private MacInputStream macIn;
private InputStream cipherIn;
private Inflater inflater;
private DataInputStream data;
private MessageDigest digest;

/**
 * started means the first entry was requested, inEntry means chunks of the current entry remain,
 * ended means the end marker 0 was read, and closed makes every later call fail in checkOpen.
 */
private boolean started = false, inEntry = false, ended = false, closed = false;
private WzdEntry current;
private int entries = 0;
/**
 * Counts the bytes still unread in the current chunk; at 0 the next read takes a new 4-byte
 * length, and a length of 0 ends the entry.
 */
private int chunkLeft = 0;

/**
 * The header facts of {@code p}, read without keys; null when it is not an encrypted file.
 * Only real read failures throw.
 */
public static WzdInputFact getFacts(Path p) throws IOException
{
	try (DataInputStream d = new DataInputStream(new BufferedInputStream(Files.newInputStream(p), 4096)))
	{
		// A null header means the file is not encrypted; a file too short for a header ends in the
		// EOFException branch below.
		Header h = Header.read(d);
		return h != null ? h.toFact(p) : null;
	}
	catch (EOFException tooShort)
	{
		return null;
	}
	catch (WzdException damaged)
	{
		// still recognisably encrypted; opening it reports the damage
		LOG.warn("getFacts {}: {}", p, damaged.getMessage());
		// Only path and version are set, so readWZD accepts this fact and the constructor reports
		// the damage when the file is opened.
		WzdInputFact f = new WzdInputFact();
		f.path = p;
		f.fver = WzdFormat.VERSION;
		return f;
	}
}

/**
 * Opens {@code fact.path} with the passphrase, or else the key pair.  A credential that opens
 * no key slot gives a WzdException tagged "badkey".
 */
public WzdInputStreamV3(WzdInputFact fact, Pass pass, KeyPair kp, StreamParams sp, Consumer<String> uilog)
throws WzdException
{
	if (fact == null || fact.path == null) throw new WzdException("No encrypted file was given.");
	path = fact.path;
	this.uilog = uilog;
	byte[] secret = null;
	try
	{
		long size = Files.size(path);
		file = new BufferedInputStream(Files.newInputStream(path), 65536);
		// Header bytes are copied as they are parsed because the HMAC covers the header as well as
		// the body.
		Recorder rec = new Recorder(file);
		Header h = Header.read(new DataInputStream(rec));
		if (h == null || h.version != WzdFormat.VERSION)
			throw new WzdException("'" + path + "' is not an encrypted file of format version " + WzdFormat.VERSION + ".");
		
		CipherSource<WzdException> cs = sp.getCipherSource();
		digest = sp.getMessageDigestSource().getMessageDigest(WzdFormat.DIGEST);
		secret = pass != null ? openPassSlot(h, pass, sp, cs) : openCertSlot(h, kp, cs);
		final int aesLen = h.keyBits / 8;
		// The secret is the AES key followed by the MAC key, so for 256-bit AES it must be 32
		// bytes plus MAC_KEY_LEN; any other length counts as a failed credential.
		if (secret == null || secret.length != aesLen + WzdFormat.MAC_KEY_LEN)
		{
			WzdException wx = new WzdException(pass != null
				? "The passphrase does not open this file."
				: "The private key does not open this file.");
			wx.setAncillary("badkey");
			throw wx;
		}
		
		Mac mac = Mac.getInstance(WzdFormat.HMAC);
		// The MAC key is the tail of the secret, starting right after the aesLen AES bytes.
		mac.init(new SecretKeySpec(secret, aesLen, WzdFormat.MAC_KEY_LEN, WzdFormat.HMAC));
		// The header goes into the MAC before any body byte, so the order matches the byte order
		// of the file.
		mac.update(rec.recorded.toByteArray());
		// For a 10000-byte file with a 300-byte header, the body is 9700 bytes less the trailer; a
		// negative result means the file cannot even hold the trailer.
		long bodyLen = size - rec.recorded.size() - WzdFormat.MAC_LEN;
		if (bodyLen < 0) throw new WzdException("The file ends early; it is damaged.");
		// Bounding the body keeps the trailer out of the MAC and the cipher; verifyAndClose reads
		// the trailer straight from file.
		macIn = new MacInputStream(new Bounded(file, bodyLen), mac);
		cipherIn = new CipherInputStream(macIn,
			cs.DECRYPT(WzdFormat.BODY_CIPHER, new SecretKeySpec(secret, 0, aesLen, "AES"), new IvParameterSpec(h.iv)));
		InputStream top = cipherIn;
		if ((h.flags & WzdFormat.FLAG_COMPRESSED) != 0)
		{
			inflater = new Inflater();
			top = new InflaterInputStream(cipherIn, inflater, 65536);
		}
		data = new DataInputStream(top);
	}
	catch (WzdException wx)
	{
		// close tolerates the stream fields that were not yet built and releases the file and the
		// inflater.
		close();
		throw wx;
	}
	catch (IOException | GeneralSecurityException | RuntimeException x)
	{
		close();
		throw new WzdException("Cannot open '" + path + "':  " + x.getMessage(), x);
	}
	finally
	{
		// The local secret array is zeroed on every path, including failures.
		if (secret != null) Arrays.fill(secret, (byte)0);
	}
}

/** The secret from the first passphrase slot the passphrase opens, or null. */
private static byte[] openPassSlot(Header h, Pass pass, StreamParams sp, CipherSource<WzdException> cs)
throws GeneralSecurityException, WzdException
{
	// Key-encryption keys are cached per PRF and iteration count, so slots sharing a stretching
	// setting are stretched only once.
	Map<String,SecretKey> keks = new HashMap<>();
	for (PassSlot s : h.pass)
	{
		SecretKey kek = keks.get(s.prf + '/' + s.iterations);
		if (kek == null)
		{
			kek = sp.getKeyUtils().stretch(pass, h.salt, s.prf, s.iterations, h.keyBits, "AES");
			keks.put(s.prf + '/' + s.iterations, kek);
		}
		// A key that does not open this slot throws InvalidKeyException, and the loop moves on to
		// the next slot.
		try { return cs.UNWRAPSYM(WzdFormat.SLOT_WRAP, kek).unwrap(s.wrapped, WzdFormat.SECRET_ALG, Cipher.SECRET_KEY).getEncoded(); }
		catch (InvalidKeyException notThisOne) { LOG.trace("passphrase slot {} not opened", s.prf); }
	}
	return null;
}

/** The secret from the slot of the pair's public key, or null. */
private byte[] openCertSlot(Header h, KeyPair kp, CipherSource<WzdException> cs)
throws GeneralSecurityException, WzdException
{
	if (kp == null) return null;
	// The slot id is the digest of the encoded public key; the digest is reset when the first
	// entry starts.
	byte[] id = digest.digest(kp.getPublic().getEncoded());
	for (CertSlot s : h.cert)
		if (MessageDigest.isEqual(id, s.id))
			try
			{
				return cs.UNWRAPKEY(s.transformation, kp.getPrivate()).unwrap(s.wrapped, WzdFormat.SECRET_ALG, Cipher.SECRET_KEY).getEncoded();
			}
			catch (InvalidKeyException notThisOne) { LOG.warn("certificate slot matches the key but does not open: {}", Log.d(notThisOne)); }
	return null;
}

@Override
public WzdEntry nextEntry() throws IOException
{
	checkOpen();
	started = true;
	if (ended) return null;
	try
	{
		if (inEntry)
		{
			// Skipping goes through read so the skipped bytes still feed the digest and the
			// entry's checksum is still checked.
			byte[] skip = new byte[8192];
			while (read(skip, 0, skip.length) != -1) { }
		}
		// Marker 1 means an entry header follows; marker 0 ends the entries.
		int marker = data.readUnsignedByte();
		if (marker == 0)
		{
			ended = true;
			return null;
		}
		if (marker != 1) throw new WzdException("Bad entry marker " + marker + "; the file is damaged.");
		current = WzdEntry.read(data);
		++entries;
		// Each entry's checksum covers only its own data.
		digest.reset();
		chunkLeft = 0;
		inEntry = true;
		return current;
	}
	catch (WzdException wx)
	{
		throw wx;
	}
	catch (IOException iox)
	{
		throw damaged(iox);
	}
}

@Override
public int read() throws IOException
{
	byte[] one = new byte[1];
	int n;
	while ((n = read(one, 0, 1)) == 0) { }
	return n < 0 ? -1 : one[0] & 0xFF;
}

/** Data of the current entry; -1 at its end. */
@Override
public int read(byte[] b, int off, int len) throws IOException
{
	checkOpen();
	// The first read opens the first entry without an explicit nextEntry call.
	if (!started && nextEntry() == null) return -1;
	// After an entry's closing chunk, read returns -1 until nextEntry moves on.
	if (!inEntry) return -1;
	if (len == 0) return 0;
	try
	{
		while (chunkLeft == 0)
		{
			chunkLeft = data.readInt();
			if (chunkLeft == 0)
			{
				endEntry();
				return -1;
			}
			if (chunkLeft < 0) throw new WzdException("Bad chunk length; the file is damaged.");
		}
		// Reads no more than the chunk has left: with 65536 left and len 8192, at most 8192 bytes
		// come back and the rest stays for later calls.
		int n = data.read(b, off, Math.min(len, chunkLeft));
		// The stream ending inside a chunk is reported as damage.
		if (n < 0) throw new EOFException();
		digest.update(b, off, n);
		chunkLeft -= n;
		return n;
	}
	catch (WzdException wx)
	{
		throw wx;
	}
	catch (IOException iox)
	{
		throw damaged(iox);
	}
}

/** A read failure inside the encrypted data: they end early or do not decrypt. */
private WzdException damaged(IOException iox)
{
	return new WzdException("Reading the encrypted data of '" + path.getFileName() + "' failed (" + iox + "); the file may be damaged.", iox);
}

private void endEntry() throws IOException
{
	inEntry = false;
	// The stored checksum follows the zero chunk length and is DIGEST_LEN bytes long.
	byte[] stored = new byte[WzdFormat.DIGEST_LEN];
	data.readFully(stored);
	if (!MessageDigest.isEqual(stored, digest.digest()))
		throw new WzdException("The encrypted consistency checksum of '" + current.localName() + "' does not match; the file is damaged.");
}

@Override
public boolean verifyAndClose() throws IOException
{
	checkOpen();
	try
	{
		// Walks every remaining entry, so each entry's checksum is checked.
		while (nextEntry() != null) { }
		if (singleEntry && entries > 1)
			uilog.accept(String.format("'%s' holds %d entries; only the first was written.", path.getFileName(), entries));
		// everything after the end marker still counts for the HMAC
		byte[] buf = new byte[8192];
		// The layers are drained from the top down so every body byte, including padding and any
		// bytes after the end marker, reaches the MAC.
		while (data.read(buf) != -1) { }
		while (cipherIn.read(buf) != -1) { }
		while (macIn.read(buf) != -1) { }
		byte[] trailer = new byte[WzdFormat.MAC_LEN];
		// Once macIn has hit its bound, file is positioned exactly at the trailer.
		new DataInputStream(file).readFully(trailer);
		boolean ok = MessageDigest.isEqual(trailer, macIn.getMAC().doFinal());
		if (!ok) LOG.warn("HMAC of '{}' does not match ({})", path, macIn.getdebugstats());
		return ok;
	}
	catch (WzdException wx)
	{
		throw wx;
	}
	catch (IOException iox)
	{
		throw damaged(iox);
	}
	finally
	{
		close();
	}
}

@Override
public void abortAndClose() throws IOException
{
	close();
}

@Override
public void close()
{
	// Repeated calls do nothing.
	if (closed) return;
	closed = true;
	if (inflater != null) inflater.end();
	if (file != null)
		try { file.close(); }
		catch (IOException iox) { LOG.warn("closing '{}': {}", path, Log.d(iox)); }
}

private void checkOpen() throws IOException
{
	if (closed) throw new IOException("The encrypted input '" + path + "' is already closed.");
}

/** Keeps a copy of every byte read through it (the header, for the HMAC). */
private static final class Recorder extends FilterInputStream
{
	final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
	Recorder(InputStream in) { super(in); }
	@Override public int read() throws IOException
	{
		int c = in.read();
		if (c >= 0) recorded.write(c);
		return c;
	}
	@Override public int read(byte[] b, int off, int len) throws IOException
	{
		int n = in.read(b, off, len);
		if (n > 0) recorded.write(b, off, n);
		return n;
	}
}

/** Ends after {@code left} bytes (the body, before the trailer); closing it leaves the file open. */
private static final class Bounded extends FilterInputStream
{
	private long left;
	Bounded(InputStream in, long left) { super(in); this.left = left; }
	@Override public int read() throws IOException
	{
		if (left <= 0) return -1;
		int c = in.read();
		if (c >= 0) --left;
		return c;
	}
	@Override public int read(byte[] b, int off, int len) throws IOException
	{
		if (left <= 0) return -1;
		// Never reads past the body; the cast is within range because the result is at most len.
		int n = in.read(b, off, (int)Math.min(len, left));
		if (n > 0) left -= n;
		return n;
	}
	/**
	 * A no-op, so closing a wrapper never closes the file; close() closes file directly.
	 */
	@Override public void close() {}
}
}
