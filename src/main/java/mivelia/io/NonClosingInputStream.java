package mivelia.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream with close() method that does nothing, to stop automatic
 * (and unwanted) closure of internal input stream.
 *
 */
public class NonClosingInputStream extends FilterInputStream
{
  /**
   * Decorate an input stream to prevent close calls from closing the source stream.
   *
   * @param sourceInput stream to wrap
   */
  public NonClosingInputStream(InputStream sourceInput)
  {
    // Closing this wrapper, for example at the end of a try-with-resources block, leaves
    // sourceInput open for the caller.
    super(sourceInput);
  }

  /**
   * Does nothing; the wrapped stream stays open.
   */
  @Override
  public void close() throws IOException {}

}
