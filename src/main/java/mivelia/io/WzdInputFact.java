package mivelia.io;

import java.nio.file.Path;

/** What the clear header of an encrypted file tells without any key. */
public class WzdInputFact
{
	/** The file these facts were read from; readers reopen it. */
	public Path path;
	/** Format version; 0 when not an encrypted file of a known layout. */
	public int fver;
	/** AES key size in bits. */
	public int keysize;
	/** Number of passphrase key slots. */
	public int kcount_pass;
	/** Number of certificate (RSA) key slots. */
	public int kcount_cert;
	/** Whether the body is compressed. */
	public boolean compressed;
	/** User metadata, or null. */
	public WzdMeta meta;
	
	@Override
	public String toString()
	{
		return String.format("WZD[v%d AES-%d pass=%d cert=%d%s%s]", fver, keysize, kcount_pass, kcount_cert,
			compressed ? " compressed" : "", meta != null ? " " + meta : "");
	}
}
