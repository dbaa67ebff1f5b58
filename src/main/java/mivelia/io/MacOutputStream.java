package mivelia.io;

import mivelia.Constants;
import mivelia.Log;
import mivelia.util.StringUtils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Mac;

/**
 * A seeded MAC output stream.
 *
 */
public class MacOutputStream extends FilterOutputStream
{

  private Mac _mac;
  private Mac _sunmac;
  private boolean _enabled;
  private long _bytesMacced;
  private long _updateCount;
  private final boolean _noisy;

  /**
   * Creates a mac output stream and a MAC with the specified instance.
   *
   * @param out the output stream.
   * @param instance the intialized instance of the MAC.
   */
  public MacOutputStream(OutputStream out, Mac instance)
  {
    super(out);
    if (instance == null) {
      throw new NullPointerException();
    }
    _mac = instance;
    _enabled = true;
    _updateCount = 0L;
    _bytesMacced = 0L;
    boolean noisy = false;
    if (Constants.isDebug("io.hmac")) {
      try {
        // Debug dumps finalize a clone, so debug output is only enabled when the MAC can be
        // cloned.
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
   * Like MacOutputStream(OutputStream, Mac), but keeps a secondary Oracle-provided Mac
   * instance that is updated alongside the first.
   *
   * @param osdst destination stream for written data
   * @param jmac workhorse MAC for calculations
   * @param sunmac duplicate Oracle-provided MAC
   */
  public MacOutputStream(OutputStream osdst, Mac jmac, Mac sunmac) {
    this(osdst, jmac);
    _sunmac = sunmac;
  }

  private void hmacdump(Mac mac)
  {
    try {
      // Finalizing a clone leaves the stream's MAC running; doFinal on the original would reset
      // it.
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
    if (_noisy) {
      hmacdump(_mac);
      if (_sunmac != null) {
        hmacdump(_sunmac);
      }
    }
  }

  private void hmacupdate(final byte b)
  {
    _mac.update(b);
    if (_sunmac != null) {
      _sunmac.update(b);
    }
    ++_bytesMacced;
    ++_updateCount;
    if (_noisy) {
      hmacdump(_mac);
      if (_sunmac != null) {
        hmacdump(_sunmac);
      }
    }
  }

  /**
   * Writes <code>len</code> bytes from the specified byte array
   * starting at offset <code>off</code> to this output stream
   * and updates the MAC.
   *
   * @see java.io.FilterOutputStream#out
   *
   * The <code>write</code> method of <code>FilterOutputStream</code>
   * calls the <code>write</code> method of one argument on each <code>byte</code>
   * to output.
   * @param b the data.
   * @param off the start offset in the data.
   * @param len the number of bytes to write.
   */
  @Override
  public void write(byte[] b, int off, int len) throws IOException
  {
    // The bytes go to the destination before the MAC is updated, so if the write throws, the MAC
    // does not include that range.
    out.write(b, off, len);
    if (_enabled) {
      // len is not checked; a zero-length write still counts as an update.
      hmacupdate(b, off, len);
    }
  }
  /**
   * Writes the specified <code>byte</code> to this output stream and updates the MAC.
   *
   * @see java.io.FilterOutputStream#out
   *
   * @param b the <code>byte</code>.
   */
  @Override
  public void write(int b) throws IOException
  {
    out.write(b);
    if (_enabled) {
      // The cast keeps the low eight bits, the same byte OutputStream.write(int) writes.
      hmacupdate((byte)b);
    }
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
