package mivelia.io;

import mivelia.crypto.CipherSource;
import mivelia.crypto.Hut8;
import mivelia.crypto.MessageDigestSource;
import mivelia.crypto.SecureRandomSource;

import java.security.GeneralSecurityException;

/**
 * Underpin bindable runtime parameters available for choice when creating streams.
 *
 */
abstract class StreamParams {
  /**
   * Value bound to this instance through {@link #bind(int)}; -1 until bound.
   */
  protected int uniq;

  protected StreamParams()
  {
    // -1 marks an instance that has not been bound yet.
    this.uniq = -1;
  }

  /**
   * Bind a value to this instance.
   *
   * @param v value to set (maybe just the file header start)
   * @return implementing class that has had a value bound to it
   */
  public StreamParams bind(final int v)
  {
    // Returns this so binding can be chained, as in params.bind(v).getSalt().
    this.uniq = v;
    return this;
  }

  /**
   * Returns the value previously passed to bind on this instance.
   *
   * @return bind-ed value
   */
  public int getBoundValue()
  {
    return this.uniq;
  }

  /**
   * Common method to get a CipherSource that will generate Cipher objects
   * for the associated Stream object.  Note that implementing classes do
   * define a specific checked exception if thrown by the Cipher instances
   * they generate.
   *
   * @return implementing classes must return some cipher source instance
   */
  public abstract CipherSource<WzdException> getCipherSource();

  /**
   * Returns the MessageDigestSource to be used for any digest operations
   * associated with the working stream.
   *
   * @return resource to request digest objects from
   */
  public abstract MessageDigestSource getMessageDigestSource();

  /**
   * Returns a wrapper SecureRandomSource to generate SecureRandom objects
   * when requested to initialize some part of the structure.
   *
   * @return secure random source
   */
  public abstract SecureRandomSource getSecureRandomSource();

  /**
   * Get a utility instance for performing post-stream key buildings.
   *
   * @return key building utility service
   */
  public abstract Hut8.Hut4 getKeyUtils();

  /**
   * Get the meta-data instance that will be associated with any data
   * framed in the WzdStructure.
   *
   * @return some implementations may return null
   */
  public abstract WzdMeta getWzdMeta();

  /**
   * Get the compression level to use when engaging during initialization
   * of a new DeflaterOutputStream.  0 is default.
   *
   * @return zlib-frame compression to use
   */
  public int getCompression()
  {
    // Subclasses override this to choose a level; with java.util.zip.Deflater, level 0 stores data
    // uncompressed.
    return 0;
  }

  /**
   * Get a byte array object containing some amount of salt the
   * stream builder should mix into the key schedule.
   *
   * @return salt bytes
   * @throws IndexOutOfBoundsException
   * @throws InterruptedException
   * @throws GeneralSecurityException
   */
  public abstract byte[] getSalt() throws IndexOutOfBoundsException, InterruptedException, GeneralSecurityException;

  /**
   * Whether to operate in compatibility mode with older versions of the
   * file format's key stretching.
   *
   * @return true for "use compatibility mode"
   */
  public boolean doCompatStretching()
  {
    // Subclasses return true to use the older key-stretching behaviour.
    return false;
  }

}
