package mivelia.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream whose close() leaves the wrapped output stream open.
 *
 */
public class NonClosingOutputStream extends FilterOutputStream {

  /**
   * close() neither flushes nor closes target, so callers must flush any buffered data themselves.
   */
  public NonClosingOutputStream(OutputStream target) {
    super(target);
  }

  /**
   * do nothing; don't close stuff, please.
   *
   * @throws IOException
   */
  @Override
  public void close() throws IOException {}

  /**
   * the filteroutputstream write does a byte by byte which is bad.
   *
   * @param b
   * @param offset
   * @param len
   * @throws IOException
   */
  @Override
  public void write(byte[] b, int offset, int len) throws IOException {
    // Passes the range in one call instead of FilterOutputStream's byte-by-byte loop.
    this.out.write(b, offset, len);
  }
}
