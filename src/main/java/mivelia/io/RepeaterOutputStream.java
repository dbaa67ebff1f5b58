package mivelia.io;

import mivelia.util.LambdaExceptionUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Send write information for an object to multiple destinations at once,
 * using some java-8 stream should-I-go-parallel logic to determine
 * whether to fork the stream to non-sequential destination streams.
 * <p>
 * Keeps its own copy of the stream array given to the constructor.
 *
 */
public class RepeaterOutputStream extends OutputStream
{
  /**
   * Spliterator characteristics for the stream over the destinations.
   * <ul>
   * <li> {@code Spliterator.ORDERED}: preserve order
   * <li> {@code Spliterator.NONNULL}: no element is null
   * <li> {@code Spliterator.IMMUTABLE}: stops stream from being modified
   * </ul>
   */
  private static final int CHARACTERISTICS = Spliterator.IMMUTABLE
      | Spliterator.NONNULL
      | Spliterator.ORDERED;

  /**
   * Non-home destination nodes to copy writes to.
   */
  protected final OutputStream[] others;


  /**
   * Control stream multiplexing using the same logic you'd see in a java.stream
   * construct - the destination streams are eminently parallelizable, but everything
   * is more fun when things are allowed to run in series.  Parallel operation is only
   * allowed if more than two destination streams end up attached to the instance.
   */
  private final boolean parallel_p;

  /**
   * Create a new splitter instance with a pre-provided list of destination streams.
   *
   * @param writetargets destination streams that get every write
   * @throws NullPointerException if the destination streams are not provided
   * @throws IllegalArgumentException if no destination streams are given
   */
  public RepeaterOutputStream(OutputStream ... writetargets)
  {
    // A null array throws NullPointerException and an empty one IllegalArgumentException.
    if (Objects.requireNonNull(writetargets).length == 0) {
      throw new IllegalArgumentException("empty list of destination streams");
    }
    // Null elements are rejected up front so the NONNULL characteristic holds.
    for (OutputStream one:writetargets) Objects.requireNonNull(one);
    // The copy means later changes to the caller's array do not change the destinations.
    this.others = Arrays.copyOf(writetargets, writetargets.length);
    // If we have more than two output targets, I guess things
    // could be interleaved; turn parallel_p on.
    this.parallel_p = this.others.length > 2;
  }

  /**
   * Create a new splitter instance with a pre-provided list of destination streams.
   *
   * @param writetargets destination streams that get every write
   * @throws NullPointerException if the destination streams are not provided
   */
  public RepeaterOutputStream(final Collection<OutputStream> writetargets)
  {
    this(writetargets.toArray(new OutputStream[0]));
  }

  /**
   * Create a new stream to perform all member writes over.
   *
   * @return a stream over all the media we wrap
   */
  private Stream<OutputStream> stream()
  {
    // In parallel mode the destinations are visited in no fixed order, but forEach finishes before
    // returning, so each destination still sees writes in call order.
    return StreamSupport.stream(
        Spliterators.spliterator(this.others, 0, this.others.length, CHARACTERISTICS),
        this.parallel_p);
  }

  /**
   * Execute a potentially checked consumer over all the streams, throwing any IOExceptions
   * runtimey fashion.
   *
   * @param tx action to perform on each destination stream
   */
  private void foreach(LambdaExceptionUtil.Consumer_WithExceptions<OutputStream, IOException> tx)
      throws IOException
  {
    // The first IOException aborts the pass; in sequential mode earlier destinations already have
    // the data and later ones do not.
    this.stream().forEach(LambdaExceptionUtil.rethrowConsumer(tx));
  }

  @Override
  public void write(byte[] b, int off, int len)
      throws IOException
  {
    foreach((f) -> f.write(b, off, len));
  }

  @Override
  public void write(byte[] b)
      throws IOException
  {
    foreach((f) -> f.write(b));
  }

  @Override
  public synchronized void write(int b)
      throws IOException
  {
    foreach((f) -> f.write(b));
  }

  @Override
  public synchronized void flush()
      throws IOException
  {
    foreach((f) -> f.flush());
  }

  @Override
  public void close()
      throws IOException
  {
    // try-with-resources closes each destination even if its flush throws; every destination
    // is closed before the first failure is rethrown.
    IOException failure = null;
    for (OutputStream f : this.others) {
      try (OutputStream g = f) { g.flush(); }
      catch (IOException e) {
        if (failure == null) failure = e;
        else if (failure != e) failure.addSuppressed(e);
      }
    }
    if (failure != null) throw failure;
  }
}
