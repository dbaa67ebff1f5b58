package mivelia.io;

import mivelia.Constants;
import mivelia.Log;
import mivelia.util.StringUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Mac;

/**
 * A seeded MAC input stream.
 *
 */
public class MacInputStream extends FilterInputStream
{
  private Mac _mac;
  /**
   * Null unless the three-argument constructor supplied one; every update path checks for null
   * before using it.
   */
  private Mac _sunmac;
  private boolean _enabled;
  private long _bytesMacced;
  private long _updateCount;
  private final boolean _noisy;
  /**
   * Creates a mac input stream and a MAC with the specified instance.
   *
   * @param in the input stream.
   * @param instance the intialized instance of the MAC.
   */
  public MacInputStream(InputStream in, Mac instance)
  {
    super(in);
    if (instance == null) {
      throw new NullPointerException();
    }
    _mac = instance;
    _enabled = true;
    _updateCount = 0L;
    _bytesMacced = 0L;
    boolean noisy = false;
    // Debug dumps finalize a clone of the MAC, so the dump is only turned on when the MAC can be
    // cloned; otherwise the stream runs quietly.
    if (Constants.isDebug("io.hmac")) {
      try {
        Mac check = (Mac)_mac.clone();
        noisy = true;
      } catch (CloneNotSupportedException th) {
        System.err.println(">> io.hmac debug requested, but nope:  " + Log.d(th));
        noisy = false;
      }
    }
    _noisy = noisy;
  }

  /**
   * Like MacInputStream(InputStream, Mac), but keeps a secondary Oracle-provided Mac
   * instance that is updated alongside the first.
   *
   * @param isrc incoming fragments from this stream are updated into the MAC
   * @param jmac workhorse MAC for calculations
   * @param sunmac duplicate Oracle-provided MAC
   */
  public MacInputStream(InputStream isrc, Mac jmac, Mac sunmac)
  {
    this(isrc, jmac);
    _sunmac = sunmac;
  }

  private void hmacdump(Mac mac)
  {
    try {
      // doFinal runs on a clone because doFinal resets the MAC it is called on; the stream's own
      // MAC keeps accumulating.
      byte[] stg = ((Mac)mac.clone()).doFinal();
      System.err.format(">> io.hmac %d [%,d] %s\n", _updateCount, _bytesMacced, StringUtils.toHexString(stg, Character.valueOf(':')));
    } catch (CloneNotSupportedException th) {
      // MAC can't be cloned; skip the dump
    }
  }

  private void hmacupdate(byte[] bs, int off, int len)
  {
    _mac.update(bs, off, len);
    if (_sunmac != null) {
      _sunmac.update(bs, off, len);
    }
    _bytesMacced += len;
    ++_updateCount;
    final int PRINTABLLEN = 72;
    if (_noisy) {
      try {
        System.err.println("--------");
        System.err.format(">> io.hmac updated %d+%d bytes as follows:\n", off, len);
        String content = StringUtils.toPrintableString(bs, off, len);
        // The printable form is shown in rows of 72 characters, each prefixed with its start
        // position; 150 characters print as rows at 0000, 0072 and 0144.
        int cursrc = 0, amt = content.length();
        int curdst = -1; Object[] curobjs = new Object[2];
        do {
          curdst = Math.min(PRINTABLLEN, amt); curobjs[0] = Integer.valueOf(cursrc); curobjs[1] = content.substring(cursrc, cursrc + curdst);
          System.err.format(">%04d  %s\n", curobjs); cursrc += curdst; amt -= curdst;
        } while (amt > 0);
        hmacdump(_mac);
        if (_sunmac != null) {
          hmacdump(_sunmac);
        }
      } catch (Throwable th) {
        System.err.println("MAC UPDATE WENT LESS THAN WONDERFULLY");
        th.fillInStackTrace(); th.printStackTrace(System.err);
        // Only unchecked exceptions can reach here, since the try block declares no checked ones,
        // so the rethrow needs no throws clause.
        throw th;
      }
    }
  }

  private void hmacupdate(final int n)
  {
    byte single = (byte)n;
    // The end-of-stream value -1 is never fed to the MAC.
    if (n > -1) {
      _mac.update(single);
      if (_sunmac != null) {
        _sunmac.update(single);
      }
    }
    ++_bytesMacced;
    ++_updateCount;
    if (_noisy) {
      System.err.format(">> io.hmac updated one byte:  %d %s\n", n, StringUtils.toPrintableString(single));
      hmacdump(_mac);
      if (_sunmac != null) {
        hmacdump(_sunmac);
      }
    }
  }

  /**
   * Reads <code>len</code> bytes of data from the input stream to
   * for the MAC and copies it into the specified byte array buffer.
   *
   * @see java.io.FilterInputStream#in
   * @param b the buffer into which the data is read.
   * @param off The start offset of the data.
   * @param len The maximum number of bytes to read.
   */
  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    int result = in.read(b, off, len);
    // Only bytes actually delivered are MACed: -1 at end of stream and zero-length reads are
    // skipped, and the range is off to off+result.
    if (_enabled && result > 0) {
      hmacupdate(b, off, result);
    }
    return result;
  }
  /**
   * Reads the next byte of data from this input stream into for the
   * MAC.  The value
   * byte is returned as an <code>int</code> in the range
   * <code>0</code> to <code>255</code>. If no byte is available
   * because the end of the stream has been reached, the
   * value <code>-1</code> is returned. This method blocks until input data
   * is available, the end of the stream is detected, or an exception
   * is thrown.
   *
   * @see java.io.FilterInputStream#in
   * @return an <code>int</code> in the range <code>0</code> to
   *      <code>255</code> if a byte is read; <code>-1</code> if
   *      the end of the stream is reached.
   */
  @Override
  public int read() throws IOException
  {
    int result = in.read();
    if (_enabled) {
      // The raw result, including -1, is passed on; hmacupdate decides whether it reaches the MAC.
      hmacupdate(result);
    }
    return result;
  }

  /**
   * Returns the MAC object associated with this stream.
   *
   * @return the MAC object
   */
  public Mac getMAC()
  {
    // This is the live instance; calling doFinal on it resets the running MAC.
    return _mac;
  }
  /**
   * Returns the secondary Oracle-provided MAC associated with this stream, if any.
   *
   * @return Oracle-provided MAC for comparisons, or null if one wasn't provided.
   */
  public Mac getMAC2()
  {
    return _sunmac;
  }

  /**
   * Returns stats of updates, etc. for debugging purposes.
   *
   * @return relevant stats
   */
  public String getdebugstats()
  {
    return String.format("Processed %,d bytes in %,d updates.", _bytesMacced, _updateCount);
  }
}
