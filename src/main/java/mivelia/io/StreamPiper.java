package mivelia.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Utility class used to watch for extra process outputs until something
 * closes the read connection.
 * <p>
 * Create a thread using something like:
 * <code>
 * ProcessBuilder.Redirect.PIPE,
 * ProcessBuilder.Redirect.PIPE,
 * ProcessBuilder.Redirect.INHERIT,
 * </code>
 * for input, output, error pipes, and on BOTH the output and
 * error some thread must be tasked with consuming from the pipes
 * in a synchronized fashion to avoid blocking on reads elsewhere.
 *
 */
public class StreamPiper implements Runnable {
  private final InputStream is;
  private final Consumer<String> lineEater;

  public StreamPiper(final InputStream is,
                     final Consumer<String> lineEater) {
    // Neither argument is checked; a null one fails only when run() starts.
    this.is = is;
    this.lineEater = lineEater;
  }

  public void run() {
    // InputStreamReader without a charset decodes with the platform default charset.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        Stream<String> lines = reader.lines()) {
      // Reads until end of stream so the process never blocks on a full pipe; lines arrive without
      // terminators, and an I/O error, including one wrapped by lines(), ends piping quietly.
      lines.forEach(this.lineEater);
    } catch (UncheckedIOException | IOException ioex) {
      // read side closed or failed; stop piping
    }
  }
}
