package mivelia.io;

import mivelia.crypto.CipherSource;
import mivelia.crypto.Hut8.Hut4;
import mivelia.io.WzdFormat.CertSlot;
import mivelia.io.WzdFormat.Header;
import mivelia.io.WzdFormat.PassSlot;
import mivelia.util.Pass;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes an encrypted file (layout in {@link WzdFormat}): the header in the constructor, then
 * entries opened with {@link #newEntry} and filled with {@code write}; {@link #close()} adds the
 * end marker and the HMAC trailer and closes the raw stream.
 */
public class WzdOutputStream extends OutputStream
{
/** Name of the entry started when data is written before any {@link #newEntry}. */
private static final String IMPLICIT_ENTRY = "data";

private final OutputStream raw;
private final MacOutputStream macOut;
private final CipherOutputStream cipherOut;
private final DeflaterOutputStream deflaterOut;
private final Deflater deflater;
private final DataOutputStream data;
private final MessageDigest digest;
private final byte[] chunk = new byte[65536];
private int fill = 0;
private boolean inEntry = false;
private boolean closed = false;

/**
 * Writes the whole header to {@code raw}: one passphrase slot per passphrase (two with
 * compatible stretching) and one certificate slot per recipient.
 */
public WzdOutputStream(OutputStream raw, int keyBits, Pass[] passes, PublicKey[] recipients, StreamParams sp)
throws WzdException
{
	this.raw = raw;
	if (passes == null) passes = Pass.EMPTYARRAY;
	if (recipients == null) recipients = new PublicKey[0];
	if (passes.length + recipients.length == 0)
		throw new WzdException("Neither passphrases nor public keys were given for encryption.");
	if (keyBits != 128 && keyBits != 192 && keyBits != 256)
		throw new WzdException("Unsupported AES key size " + keyBits + ".");
	
	final int aesLen = keyBits / 8;
	byte[] secret = new byte[aesLen + WzdFormat.MAC_KEY_LEN];
	try
	{
		CipherSource<WzdException> cs = sp.getCipherSource();
		SecureRandom rng = sp.getSecureRandomSource().getSecureRandom();
		rng.nextBytes(secret);
		SecretKey content = new SecretKeySpec(secret, WzdFormat.SECRET_ALG);
		
		Header h = new Header();
		h.keyBits = keyBits;
		h.flags = sp.getCompression() > 0 ? WzdFormat.FLAG_COMPRESSED : 0;
		h.salt = sp.getSalt();
		h.iv = new byte[WzdFormat.IV_LEN];
		rng.nextBytes(h.iv);
		h.meta = sp.getWzdMeta();
		for (Pass p : passes)
		{
			h.pass.add(passSlot(p, h.salt, keyBits, Hut4.STRETCH_PRF, Hut4.STRETCH_ITERATIONS, content, sp));
			if (sp.doCompatStretching())
				h.pass.add(passSlot(p, h.salt, keyBits, Hut4.COMPAT_PRF, Hut4.COMPAT_ITERATIONS, content, sp));
		}
		MessageDigest sha = sp.getMessageDigestSource().getMessageDigest(WzdFormat.DIGEST);
		for (PublicKey pk : recipients)
			h.cert.add(new CertSlot(sha.digest(pk.getEncoded()), WzdFormat.CERT_WRAP,
				cs.WRAPKEY(WzdFormat.CERT_WRAP, pk).wrap(content)));
		
		Mac mac = Mac.getInstance(WzdFormat.HMAC);
		mac.init(new SecretKeySpec(secret, aesLen, WzdFormat.MAC_KEY_LEN, WzdFormat.HMAC));
		macOut = new MacOutputStream(raw, mac);
		ByteArrayOutputStream hb = new ByteArrayOutputStream();
		h.write(new DataOutputStream(hb));
		macOut.write(hb.toByteArray());
		
		cipherOut = new CipherOutputStream(new NonClosingOutputStream(macOut),
			cs.ENCRYPT(WzdFormat.BODY_CIPHER, new SecretKeySpec(secret, 0, aesLen, "AES"), new IvParameterSpec(h.iv)));
		if (h.flags != 0)
		{
			deflater = new Deflater(Math.min(sp.getCompression(), Deflater.BEST_COMPRESSION));
			deflaterOut = new DeflaterOutputStream(cipherOut, deflater, 65536);
		}
		else
		{
			deflater = null;
			deflaterOut = null;
		}
		data = new DataOutputStream(new BufferedOutputStream(deflaterOut != null ? deflaterOut : cipherOut, 65536));
		digest = sp.getMessageDigestSource().getMessageDigest(WzdFormat.DIGEST);
	}
	catch (WzdException wx)
	{
		throw wx;
	}
	catch (IOException | GeneralSecurityException | InterruptedException | RuntimeException x)
	{
		throw new WzdException("Cannot write the encrypted file header:  " + x.getMessage(), x);
	}
	finally
	{
		Arrays.fill(secret, (byte)0);
	}
}

/** Wraps the secret under the passphrase's key for this salt: stretched in the background if that matches, else now. */
private static PassSlot passSlot(Pass p, byte[] salt, int keyBits, String prf, int iterations, SecretKey content, StreamParams sp)
throws GeneralSecurityException, InterruptedException, WzdException
{
	SecretKey kek = p.stretchedKeyFor(salt, prf, iterations, keyBits);
	if (kek == null)
		kek = sp.getKeyUtils().stretch(p, salt, prf, iterations, keyBits, "AES");
	return new PassSlot(prf, iterations, sp.getCipherSource().WRAPSYM(WzdFormat.SLOT_WRAP, kek).wrap(content));
}

/** Ends the current entry (if any) and starts {@code e}. */
public void newEntry(WzdEntry e) throws IOException
{
	checkOpen();
	endEntry();
	data.writeByte(1);
	e.write(data);
	digest.reset();
	inEntry = true;
}

private void endEntry() throws IOException
{
	if (!inEntry) return;
	flushChunk();
	data.writeInt(0);
	data.write(digest.digest());
	inEntry = false;
}

private void flushChunk() throws IOException
{
	if (fill == 0) return;
	data.writeInt(fill);
	data.write(chunk, 0, fill);
	fill = 0;
}

@Override
public void write(int b) throws IOException
{
	write(new byte[] { (byte)b }, 0, 1);
}

/** Data of the current entry; without one, an entry is started implicitly. */
@Override
public void write(byte[] b, int off, int len) throws IOException
{
	checkOpen();
	if (!inEntry) newEntry(WzdEntry.newEntry(IMPLICIT_ENTRY));
	digest.update(b, off, len);
	while (len > 0)
	{
		int n = Math.min(len, chunk.length - fill);
		System.arraycopy(b, off, chunk, fill, n);
		fill += n;
		off += n;
		len -= n;
		if (fill == chunk.length) flushChunk();
	}
}

/** Finishes the file and closes the raw stream; a TSARException from it passes unchanged.  Later calls do nothing. */
@Override
public void close() throws IOException
{
	if (closed) return;
	closed = true;
	try
	{
		endEntry();
		data.writeByte(0);
		data.flush();
		if (deflaterOut != null)
		{
			deflaterOut.finish();
			deflater.end();
		}
		cipherOut.close();
		raw.write(macOut.getMAC().doFinal());
	}
	catch (IOException | RuntimeException x)
	{
		abortRaw();
		throw x;
	}
	raw.close();
	Arrays.fill(chunk, (byte)0);
}

/** Stops without a valid ending; a {@link TSARFileOutputStream} underneath is not saved. */
public void abortAndClose() throws IOException
{
	if (closed) return;
	closed = true;
	if (deflater != null) deflater.end();
	Arrays.fill(chunk, (byte)0);
	abortRaw();
}

private void abortRaw() throws IOException
{
	if (raw instanceof TSARFileOutputStream) ((TSARFileOutputStream)raw).abort();
	else raw.close();
}

private void checkOpen() throws IOException
{
	if (closed) throw new IOException("The encrypted output is already closed.");
}
}
