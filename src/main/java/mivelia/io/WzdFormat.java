package mivelia.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The encrypted file layout (version 3) shared by {@link WzdOutputStream} and
 * {@link WzdInputStreamV3}.
 * <ol>
 * <li>Clear header: magic, u16 version, u16 flags (bit 0 compressed), u16 AES key bits,
 *     u8+salt, u8+IV, u16 + passphrase slots, u16 + certificate slots, u16 + metadata fields.</li>
 * <li>Body, AES/CBC/PKCS5Padding (optionally Deflate inside): per entry u8 1, the entry record,
 *     its data as u32-length chunks ended by u32 0, then the SHA-256 of the data; u8 0 after the
 *     last entry.</li>
 * <li>Trailer: HMAC-SHA256 of everything before it.</li>
 * </ol>
 * Every slot wraps the same content secret: the AES key followed by the HMAC key.
 */
final class WzdFormat
{
static final byte[] MAGIC = { 'M', 'V', 'W', 'Z', 'D', 0x0D, 0x0A, 0x1A };
static final int VERSION = 3;
static final int FLAG_COMPRESSED = 1;

static final String BODY_CIPHER = "AES/CBC/PKCS5Padding";
static final String SLOT_WRAP = "AESWrap";
/** PKCS#1 v1.5 is what smart cards widely support. */
static final String CERT_WRAP = "RSA/ECB/PKCS1Padding";
static final String DIGEST = "SHA-256";
static final String HMAC = "HmacSHA256";
/** Algorithm name under which the content secret is wrapped. */
static final String SECRET_ALG = "RAW";
static final int MAC_KEY_LEN = 32, MAC_LEN = 32, DIGEST_LEN = 32, IV_LEN = 16;

private static final int MAX_STRING = 1 << 20, MAX_SLOTS = 1024, MAX_ITERATIONS = 100_000_000;

private WzdFormat() {}

/** A passphrase slot: the stretching that made its key-encryption key, and the wrapped secret. */
static final class PassSlot
{
	final String prf;
	final int iterations;
	final byte[] wrapped;
	PassSlot(String prf, int iterations, byte[] wrapped) { this.prf = prf; this.iterations = iterations; this.wrapped = wrapped; }
}

/** A certificate slot: SHA-256 of the recipient's X.509-encoded public key, and the wrapped secret. */
static final class CertSlot
{
	final byte[] id;
	final String transformation;
	final byte[] wrapped;
	CertSlot(byte[] id, String transformation, byte[] wrapped) { this.id = id; this.transformation = transformation; this.wrapped = wrapped; }
}

/** The clear header. */
static final class Header
{
	int version = VERSION;
	int flags;
	int keyBits;
	byte[] salt;
	byte[] iv;
	final List<PassSlot> pass = new ArrayList<>();
	final List<CertSlot> cert = new ArrayList<>();
	WzdMeta meta;
	
	void write(DataOutputStream d) throws IOException
	{
		d.write(MAGIC);
		d.writeShort(version);
		d.writeShort(flags);
		d.writeShort(keyBits);
		d.writeByte(salt.length);
		d.write(salt);
		d.writeByte(iv.length);
		d.write(iv);
		d.writeShort(pass.size());
		for (PassSlot s : pass)
		{
			writeString(d, s.prf);
			d.writeInt(s.iterations);
			writeBlob(d, s.wrapped);
		}
		d.writeShort(cert.size());
		for (CertSlot s : cert)
		{
			d.writeByte(s.id.length);
			d.write(s.id);
			writeString(d, s.transformation);
			writeBlob(d, s.wrapped);
		}
		Map<WzdMeta.UserMeta,String> m = meta != null ? meta.asMap() : Map.of();
		d.writeShort(m.size());
		for (Map.Entry<WzdMeta.UserMeta,String> e : m.entrySet())
		{
			d.writeByte(e.getKey().letter);
			writeString(d, e.getValue());
		}
	}
	
	/**
	 * Null if the magic differs; only the version is read for other versions.  EOFException
	 * if the file ends within the magic, WzdException for a damaged version-3 header.
	 */
	static Header read(DataInputStream d) throws IOException
	{
		byte[] magic = new byte[MAGIC.length];
		d.readFully(magic);
		if (!Arrays.equals(magic, MAGIC)) return null;
		Header h = new Header();
		try
		{
			h.version = d.readUnsignedShort();
			if (h.version != VERSION) return h;
			h.flags = d.readUnsignedShort();
			h.keyBits = d.readUnsignedShort();
			if (h.keyBits != 128 && h.keyBits != 192 && h.keyBits != 256)
				throw new WzdException("Unknown key size " + h.keyBits + " in header.");
			h.salt = readFully(d, d.readUnsignedByte());
			h.iv = readFully(d, d.readUnsignedByte());
			if (h.iv.length != IV_LEN) throw new WzdException("Bad IV length in header.");
			for (int n = count(d); n > 0; --n)
			{
				String prf = readString(d);
				int it = d.readInt();
				if (it <= 0 || it > MAX_ITERATIONS) throw new WzdException("Bad iteration count " + it + " in header.");
				h.pass.add(new PassSlot(prf, it, readBlob(d)));
			}
			for (int n = count(d); n > 0; --n)
				h.cert.add(new CertSlot(readFully(d, d.readUnsignedByte()), readString(d), readBlob(d)));
			EnumMap<WzdMeta.UserMeta,String> m = new EnumMap<>(WzdMeta.UserMeta.class);
			for (int n = count(d); n > 0; --n)
			{
				WzdMeta.UserMeta um = WzdMeta.UserMeta.ofLetter((char)d.readUnsignedByte());
				if (um == null) throw new WzdException("Unknown metadata field in header.");
				m.put(um, readString(d));
			}
			h.meta = WzdMeta.fromMap(m);
			return h;
		}
		catch (EOFException eof)
		{
			throw new WzdException("The header ends early; the file is damaged.", eof);
		}
	}
	
	WzdInputFact toFact(Path p)
	{
		WzdInputFact f = new WzdInputFact();
		f.path = p;
		f.fver = version;
		f.keysize = keyBits;
		f.kcount_pass = pass.size();
		f.kcount_cert = cert.size();
		f.compressed = (flags & FLAG_COMPRESSED) != 0;
		f.meta = meta;
		return f;
	}
}

static void writeString(DataOutputStream d, String s) throws IOException
{
	byte[] b = s.getBytes(StandardCharsets.UTF_8);
	d.writeInt(b.length);
	d.write(b);
}

static String readString(DataInputStream d) throws IOException
{
	int n = d.readInt();
	if (n < 0 || n > MAX_STRING) throw new WzdException("Bad string length " + n + "; the file is damaged.");
	return new String(readFully(d, n), StandardCharsets.UTF_8);
}

private static void writeBlob(DataOutputStream d, byte[] b) throws IOException
{
	d.writeShort(b.length);
	d.write(b);
}

private static byte[] readBlob(DataInputStream d) throws IOException
{
	return readFully(d, d.readUnsignedShort());
}

private static int count(DataInputStream d) throws IOException
{
	int n = d.readUnsignedShort();
	if (n > MAX_SLOTS) throw new WzdException("Implausible count " + n + " in header.");
	return n;
}

private static byte[] readFully(DataInputStream d, int n) throws IOException
{
	byte[] b = new byte[n];
	d.readFully(b);
	return b;
}
}
