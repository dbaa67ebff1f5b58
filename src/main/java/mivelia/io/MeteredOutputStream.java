package mivelia.io;

import mivelia.Log;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;

/**
 * Meter the size of an output stream.
 *
 *
 */
class MeteredOutputStream extends FilterOutputStream {

  private static final Logger _LOG = Log.getFor(MeteredOutputStream.class);
  private long _bytesWritten;
  private boolean _closed;

  /**
   * Construct a new MeteredOutputStream, and treat <code>destination</code> as
   * the backing store for the stream wrapper.
   *
   * @param destination
   */
  public MeteredOutputStream(OutputStream destination)
  {
    super(destination);
    _bytesWritten = 0;
    _closed = false;
  }

  /**
   * Number of bytes actually written to the destination stream.
   *
   * @return total of all bytes written to the backing stream
   */
  public long bytesWritten()
  {
    return _bytesWritten;
  };

  /**
   * Method implementation is the same as {@link FilterOutputStream#write(int)},
   * except that the number of bytes written is incremented appropriately.
   *
   * @param b The byte to write.
   * @exception IOException if the stream is closed, or something stopped the write
   */
  @Override
  public void write(int b) throws IOException
  {
    if (_closed) {
      throw new IOException("stream is closed");
    }
    // The count only grows after the backing write returns, so a failed write is not counted.
    out.write(b);
    ++_bytesWritten;
  }

  /**
   * Writes the range straight to the backing stream,
   * and the number of bytes written is incremented appropriately.
   *
   * @param bs The data to write.
   * @param off The start offset in the data.
   * @param len the number of bytes to write.
   * @exception IOException if the stream is closed, or something stopped the write
   */
  @Override
  public void write(byte[] bs, int off, int len) throws IOException
  {
    if (_closed) {
      throw new IOException("stream is closed");
    }
    // The whole range goes to the backing stream in one call, not FilterOutputStream's
    // byte-by-byte loop.
    out.write(bs, off, len);
    _bytesWritten += len;
  }

  /**
   * Writes the whole array straight to the backing stream,
   * and the number of bytes written is incremented appropriately.
   *
   * @param bs The data to write.
   * @exception IOException if the stream is closed or something stopped the write
   */
  @Override
  public void write(byte[] bs) throws IOException
  {
    if (_closed) {
      throw new IOException("stream is closed");
    }
    // Writes through out directly instead of calling write(bs, 0, len), so this path
    // updates the count itself.
    out.write(bs, 0, bs.length);
    _bytesWritten += bs.length;
  }

  /**
   * Flushes the backing stream and marks this stream as closed; the
   * backing stream itself is left open.
   *
   * @throws IOException
   */
  @Override
  public void close() throws IOException
  {
    try {
      _LOG.debug("flushing output stream {}", this.out);
      // A flush failure is logged, not thrown, and the stream is still marked closed; out is never
      // closed here, so its owner must close it.
      this.out.flush();
    } catch (IOException ioex) {
      _LOG.warn("Error flushing stream during close():  {}", Log.d(ioex));
    }
    _closed = true;
  }
}
