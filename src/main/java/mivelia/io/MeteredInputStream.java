package mivelia.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provide a delegate wrapper for a stream object that won't allow reading
 * beyond a certain plaintext size value.  Provides an input stream to read
 * from with an accompanying remaining size field.
 *
 */
public class MeteredInputStream extends InputStream
{
  private long _size;
  private long _remaining;
  private InputStream _stream;
  private boolean _closed;

  /**
   * Supply a provided input stream with a size meter.
   *
   * Note that no strict type checking is performed - if you have a MeteredInputStream
   * and provide it, it's valid to create a MeteredInputStream, however it will be
   * difficult to determine how many bytes you can still read with confidence.
   *
   * @param input stream to wrap size metering
   * @param size plaintext size of data in the ciphertext stream
   */
  public MeteredInputStream(InputStream input, long size)
  {
    if (input == null) {
      throw new NullPointerException();
    }

    _stream = input;
    _size = size;
    _remaining = size;
    _closed = false;
  }

  /**
   * Returns the size this stream was metered to when instantiated.
   *
   * @return metered size
   */
  public long size()
  {
    return _size;
  }

  /**
   * Returns the number of bytes remaining to be read from the decryption stream.
   *
   * @return number of remaining bytes to be read from this stream
   */
  @Override
  public int available()
  {
    if (_closed) {
      return 0;
    }
    // Reports the meter, clamped to int, not how much the wrapped stream can supply without
    // blocking; 3,000,000,000 remaining reports Integer.MAX_VALUE.
    return (_remaining > Integer.MAX_VALUE)? Integer.MAX_VALUE : (int)_remaining;
  }

  /**
   * Skips the remaining metered bytes and marks the stream closed.
   *
   * @throws IOException
   */
  @Override
  public void close() throws IOException
  {
    if (_closed) return;
    // Skipping the unread remainder leaves the wrapped stream positioned past the metered region;
    // the wrapped stream itself is not closed.
    skip(_remaining);
    _stream = null;
    _closed = true;
  }

  /**
   * Read one byte from the wrapped stream, unless the meter has run out.
   *
   * @return the byte read, or -1 once the metered size is used up
   */
  @Override
  public int read() throws IOException
  {
    if (_closed) {
      throw new IOException("Stream is closed");
    }
    // Once the meter reaches zero this reports end of stream even if the wrapped stream holds more
    // data.
    if (_remaining == 0) {
      return -1;
    } else {
      int value = _stream.read();
      --_remaining;
      return value;
    }
  }

  /**
   * Reads up to a specified number of bytes, never past the metered size, and stores them in
   * the buffer. Returns the number of bytes actually read or -1 if the metered size is used up.
   *
   * @param buffer
   * @param offset
   * @param requested
   * @return number of bytes read
   * @throws IOException
   */
  @Override
  public int read(byte[] buffer, int offset, int requested) throws IOException
  {
    if (_closed) {
      throw new IOException("Stream is closed");
    }
    if (_remaining == 0) {
      return -1;
    } else {
      // Asking for 8192 bytes with 100 remaining reads at most 100; the cast is safe because this
      // branch only runs when _remaining is below an int.
      int truncation = (requested > _remaining)? (int)_remaining : requested;
      int amount = _stream.read(buffer, offset, truncation);
      _remaining -= amount;
      return amount;
    }
  }

  /**
   * Reads up to the buffer's length in bytes, never past the metered size, and stores them in the buffer.
   * Returns the number of bytes actually read or -1 if the metered size is used up.
   *
   * @param buffer to read bytes into
   * @return number off bytes read
   * @throws IOException
   */
  @Override
  public int read(byte[] buffer) throws IOException
  {
    return read(buffer, 0, buffer.length);
  }
  /**
   * Skips over and discards a specified number of bytes from this input stream
   *
   * @param trunc
   * @return number of bytes skipped
   */
  @Override
  public long skip(long trunc) throws IOException
  {
    if (_closed) {
      throw new IOException("Stream is closed");
    }
    // Never skips past the metered size, whatever the caller asks for.
    trunc = (trunc > _remaining)? _remaining : trunc;
    long value = _stream.skip(trunc);
    _remaining -= value;
    return value;
  }
}
