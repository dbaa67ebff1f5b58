package mivelia.util;

import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.io.EWFile;
import mivelia.io.NonClosingOutputStream;
import mivelia.util.desktop.DesktopProvider;
import mivelia.util.task.Job;
import mivelia.util.task.JobManager;
import mivelia.util.task.Jobs;
import mivelia.wizard.EncryptionWizard;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;

import static mivelia.Constants.isDebug;
import static mivelia.Constants.toggledErr;
import static mivelia.Log.d;
import static mivelia.util.SysUtils.CLNote;
import static java.util.Objects.requireNonNull;

public final class FileUtils
{

	static
	{
		CLNote(FileUtils.class).println("INIT");
	}

	/**
	 * Standard prefix given to temporary files
	 */
	public static final String TMP_PREFIX = "ewzd.";

	/**
	 * Standard suffix given to temporary files
	 */
	public static final String TMP_SUFFIX = ".tmp";

	/**
	 * Holder class: the logger, buffer size and root set are created on the first method call that
	 * touches Shared, not when FileUtils loads.
	 */
	private static class Shared
	{
		static
		{
			CLNote(Shared.class).println("INIT");
		}

		static final Logger LOGGER = Log.getFor(FileUtils.class);
		static final int BUFSIZE = EncryptionWizard.getStaticParam("io.copybuf", "copying buffer size", 8192);

		/**
		 * Taken once, so roots that appear later in the JVM's life are not in the set.
		 */
		static final Set<Path> ROOTS = StreamSupport
			.stream(FileSystems.getDefault().getRootDirectories().spliterator(), false)
			.peek(path -> LOGGER.trace("Discovered filesystem root {}", path))
			.collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));

	} // end nested class Shared

	/**
	 * Separate holder so the secure RNG is built only when randsibling first needs it.
	 */
	private static class RngHolder
	{
		static
		{
			CLNote(RngHolder.class).println("INIT");
		}

		private static final SecureRandom RNG;

		static
		{
			SecureRandom rng = null;
			try
			{
				rng = Hut8.getActive().getSecureRandom();
			}
			catch (GeneralSecurityException gse)
			{
				Shared.LOGGER.error("Failed to fetch FileUtils output RNG source", gse);
			}

			// Failing here makes RngHolder unusable. Every later randsibling call then fails with
			// NoClassDefFoundError; no weaker generator is used.
			if (rng == null)
			{
				throw new ExceptionInInitializerError("secure PRNG creation failure in FileUtils");
			}

			RNG = rng;
		}
	}


	/**
	 * Closes the given {@link Closeable} instance as seriously as possible: it is closed up to three times,
	 * with a short pause and a garbage collection after each close, stopping at the first failure.
	 *
	 * @param shutdown the instance to seriously close
	 */
	public static void close_seriously(final Closeable shutdown)
	{
		// shutdown must be non-null. close may run up to three times, so it must tolerate repeated
		// calls.
		final Runtime rt = Runtime.getRuntime();

		for (int pass = 3; pass > 0; pass--)
		{
			try
			{
				shutdown.close();
				Thread.sleep(10);
				rt.gc();
			}
			catch (IOException | InterruptedException swallowed)
			{
				// Stops at the first failure or interrupt. The interrupt status is cleared and not
				// restored.
				return;
			}
		}
	}



	/**
	 * Renames a file, retrying a few times if the source is still present afterwards.
	 *
	 * @param src  the original file name
	 * @param dest the final file name
	 *
	 * @return {@code true} if successful
	 */
	public static boolean rename_seriously(final Path src, final Path dest)
	{
		if (Files.notExists(src)) // don't wait on something not there!
		{
			Shared.LOGGER.warn("Cannot rename; source file '{}' does not exist!", src);
			return false;
		}

		boolean success = false;
		FileAlreadyExistsException bugpartial = null;
		Path aside = null;
		try
		{
			int passes = 0;
			// An existing destination is moved aside before any move is tried, and is put back
			// if the rename fails.
			final Path destdir = dest.toAbsolutePath().getParent();
			if (destdir != null && Files.exists(dest, LinkOption.NOFOLLOW_LINKS))
			{
				aside = randsibling(destdir, dest);
				Files.move(dest, aside);
			}
			unlink(dest); // make sure there isn't already something there.
			// Up to three passes, repeated only while the source still exists.
			do
			{
				++passes;
				try
				{
					// An interrupt during this sleep skips the move for that pass. The interrupt
					// status is cleared and never restored.
					Thread.sleep(10); // hope not to be interrupted by this, but...
					Files.move(src, dest, StandardCopyOption.REPLACE_EXISTING);
					Thread.sleep(10);
				}
				catch (FileAlreadyExistsException faee) // Java bug 8021384...
				{
					if (bugpartial == null)
					{
						Shared.LOGGER.error("Java bug 8021384 detected, will " +
							"try to work around it.  Stack trace follows.", faee);
						bugpartial = faee;
						// Only the first FileAlreadyExistsException is recorded; continue in a
						// do-while jumps to the loop condition, so that pass still counts.
						continue;
					}
				}
				catch (InterruptedException swallowed) { }
			} while (Files.exists(src) && passes < 3);

			// Success means dest is present and src is gone, whatever the passes reported.
			if (Files.exists(dest) && Files.notExists(src)) { success = true; }
		}
		catch (IOException ioe)
		{
			Shared.LOGGER.error("Failed to rename file", ioe);
		}
		finally
		{
			if (success)
			{
				Shared.LOGGER.trace("mv {} -> {}", src, dest);
				if (aside != null) { unlink(aside); }
			}
			else
			{
				Shared.LOGGER.error("Failed to rename '{}' to '{}'", src, dest);
				if (aside != null && Files.exists(aside, LinkOption.NOFOLLOW_LINKS)
					&& Files.notExists(dest, LinkOption.NOFOLLOW_LINKS))
				{
					try { Files.move(aside, dest); }
					catch (IOException ioe) { Shared.LOGGER.error("Failed to restore '{}' from '{}'", dest, aside, ioe); }
				}
				if (bugpartial != null)
				{
					// If a FileAlreadyExistsException was seen and the rename still failed, this
					// throws an Error instead of returning false.
					throw new InternalError("Java bug 8021384", bugpartial);
				}
			}
		}


		return success;
	} // end method rename_seriously


	/**
	 * The actual deletion implementation.
	 *
	 * @param path     the file
	 * @param attempts the number of attempts; negative for unlimited, zero for the default of three
	 * @param log      the method to output to
	 *
	 * @return true if succesful
	 *
	 * @throws Exception for compat with lambdas
	 */
	private static boolean unlinkImpl(final Path path, final int attempts, final Consumer<String> log) throws Exception
	{
		// An absent path counts as deleted without any attempt.
		if (Files.notExists(path)) { return true; }

		final int tries;
		final String left;
		// Negative means unlimited tries and zero means three. Each try waits 250 ms after a GC,
		// so three failing tries take at least 750 ms.
		if (attempts < 0)
		{
			tries = Integer.MAX_VALUE;
			left = "<unlimited>";
		}
		else
		{
			tries = attempts > 0 ? attempts : 3;
			left = Integer.toString(tries);
		}
		int try_num = 0;
		do
		{
			try_num++;
			log.accept(String.format("Deletion on '%s' attempt %d of %s.", path, try_num, left));
			try
			{
				System.gc();
				Thread.sleep(250);
				Files.delete(path);
			}
			catch (Exception e)
			{
				log.accept(String.format("Attempt %d failed (%s):  %s",
					try_num, e.getClass().getName(), e.getMessage()));
				// Retrying cannot empty a directory, so this stops at once.
				if (e instanceof DirectoryNotEmptyException) { break; }
			}
		} while (Files.exists(path) && try_num < tries);

		if (Files.notExists(path))
		{
			log.accept(String.format("Deleted '%s' after %d attempt(s).", path, try_num));
			return true;
		}
		else
		{
			log.accept(String.format("Tried to delete '%s' but failed after %d attempts, giving up.", path, try_num));
			return false;
		}

	}

	/**
	 * Unlink a file.
	 *
	 * @param path     the file to remove
	 * @param attempts the number of attempts to use while giving<code>Files.delete</code> another chance
	 * @param log      receives progress messages
	 *
	 * @return {@code true} if the file is not present after this call.
	 */
	public static boolean unlink(final Path path, final int attempts, final Consumer<String> log)
	{
		// null counts as nothing to remove.
		if (path == null) { return true; }

		boolean removed = false;

		try
		{
			// Exceptions, including ones thrown by log, turn into false.
			removed = unlinkImpl(path, attempts, log);
		}
		catch (Exception e)
		{
			// NOP
		}

		return removed;
	}

	/**
	 * Unlink a file, with default options and no log-messaging.
	 *
	 * @param path the file to remove
	 *
	 * @return {@code true} if the file is not present after this call.
	 */
	public static boolean unlink(final Path path)
	{
		return unlink(path, 3, s -> {});
	}

	/**
	 * Attempt to unlink a filesystem object; if it fails, schedule it for deletion on shutdown.
	 *
	 * @param obj the object to be deleted
	 */
	public static void unlinkNowOrEventually(final Path obj)
	{
		// Scheduling happens only after the default three timed attempts fail.
		if (!FileUtils.unlink(obj)) { FileUtils.unlinkAtShutdown(obj); }
	}


	/**
	 * Returns an unmodifiable set of this JVM-visible filesystem's roots.
	 *
	 * @return see description
	 *
	 * @see java.nio.file.FileSystem#getRootDirectories
	 */
	public static Set<Path> roots() { return Shared.ROOTS; }

	/**
	 * <p>Copies all bytes from the input stream to the output stream. Does not close or flush either stream.</p>
	 *
	 * @param from  the input stream to read from
	 * @param to    the output stream to write to
	 *
	 * @return the number of bytes copied
	 *
	 * @throws IOException In case of an I/O problem
	 */
	public static long copyStream(final InputStream from, final OutputStream to)
		throws IOException
	{
		long total = 0L;
		final byte[] buf = new byte[Shared.BUFSIZE];
		int curr;
		// read returns -1 at end of stream; a 0 return also stops the copy. With the default
		// 8192-byte buffer, a 20000-byte stream takes at least three reads.
		while ((curr = from.read(buf)) > 0)
		{
			to.write(buf, 0, curr);
			total += curr;
		}
		return total;
	}


	/**
	 * Ensure {@code dir} exists and is a directory.
	 *
	 * @param dir the directory expected.
	 *
	 * @throws UncheckedIOException if the file isn't a directory and can't be made one
	 */
	public static void ensureDir(final Path dir)
		throws UncheckedIOException
	{
		if (dir == null) { return; }

		if (Files.isDirectory(dir)) { return; }

		try
		{
			// A non-directory already at dir, such as a regular file, is deleted first. A symlink
			// to a directory passes the check above unchanged.
			Files.deleteIfExists(dir);
			Files.createDirectories(dir);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("Failed creating directory path " +
				dir.toString(), e);
		}
	}


	/**
	 * Returns the lowest readable directory in the given path, walking up through the parents
	 * until one is found.
	 *
	 * <p><b>N.B.:</b> Null in, null out.</p>
	 *
	 * @param path the path to process for a lowest directory
	 *
	 * @return the name of the lowest directory in the path, or the last path examined if none is found
	 */
	public static Path lowestDir(Path path)
	{
		if (path == null) { return null; }

		Path test = null;

		// Links are not followed, so a symlinked directory counts as unusable and the walk goes
		// up. The loop ends when no parent is left.
		while (path != null && (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) || !Files
			.isReadable(path)) && (path != test))
		{
			test = path;
			path = path.getParent();
		}
		// When nothing qualifies, the topmost path examined is returned. Example: relative "a/b/c"
		// with none existing gives "a".
		return (path != null) ? path : test;
	}

	/**
	 * Open an output file, or {@link System#out}, for use as an output value.
	 *
	 * @param ufile  the filename for the file-to-be-opened; a leading '+' for
	 *               append, '-' for standard output, otherwise filename.
	 *
	 * @return the NamedOpenFile object; see class description for details.
	 *
	 * @throws IOException if the name is empty or unusable, or the file cannot be opened
	 */
	public static NamedOpenFile openOUTFILE(String ufile)
		throws IOException
	{
		int nameLength = requireNonNull(ufile, "OUTFILE name is null!").length();
		String dotSlash = "." + File.separator;
		Path path = null;
		boolean append = false;
		// The "./" check uses the platform separator, and both prefixes are stripped in this
		// order. Example: "./+log" appends to "log".
		if (ufile.startsWith(dotSlash))
		{
			nameLength -= dotSlash.length();
			ufile = ufile.substring(dotSlash.length());
		}

		append = ufile.startsWith("+");
		if (append)
		{
			--nameLength;
			ufile = ufile.substring(1);
		}

		// nameLength is the length after stripping. "+" or "./" alone leave 0 and are rejected.
		if (nameLength < 1) { throw new IOException("OUTFILE name is empty"); }
		/*
		 * Note that the only alternate value (for now) is '-' which
		 * is taken as meaning standard output.  We now return a
		 * special value object for this case.  NO OTHER FILENAMES
		 * SHALL START WITH THIS CHARACTER until it is either
		 * important that they do or a better solution is devised.
		 */

		if (ufile.equals("-"))
		{
			// "-" (also "+-", since the '+' is already stripped) means standard output. The
			// pathname is only a label and no permissions are set.
			path = Paths.get("standard output");
			NamedOpenFile retval = new NamedOpenFile(path);
			// Wrapped so closing this writer leaves System.out open; autoflush is on.
			retval.writer = new PrintWriter(new NonClosingOutputStream(System.out), true);

			return retval;
		}

		try
		{
			path = SysUtils.getUserBaseDir().resolve(ufile);
		}
		catch (InvalidPathException ipe)
		{
			Shared.LOGGER.error("OUTFILE name cannot be parsed as a filename!", ipe);
			throw new IOException(ipe);
		}

		final Path fn = path.getFileName();
		if (fn == null)
		{
			final String excuse = "OUTFILE name is only a directory!";
			Shared.LOGGER.error(excuse);
			throw new IOException(excuse);
		}

		// CREATE and WRITE always; '+' adds APPEND, otherwise an existing file is truncated.
		final EnumSet<StandardOpenOption> options = EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		if (append) { options.add(StandardOpenOption.APPEND); }
		else { options.add(StandardOpenOption.TRUNCATE_EXISTING); }

		final NamedOpenFile rtnf = new NamedOpenFile(path, Charset.defaultCharset(), options.toArray(new
			StandardOpenOption[0]));
		// Rethrows any failure the constructor caught, so callers never get a writer-less instance
		// from this method.
		rtnf.checkOpen();
		// false gives owner-only permissions.
		sanePermissions(rtnf.pathname, false);

		return rtnf;
	} // end method openOUTFILE(String)


	/**
	 * Cached configuration directory, set on first resolution.
	 */
	private static Path _CFPATH = null;

	/**
	 * Return a path to the given general configuration file.
	 *
	 * @param file the filename to gen up a path for
	 *
	 * @return a configuration path, or an exception fail value.
	 */
	public static final Path getConfigFile(final String file)
	{
		return getConfigFile(DesktopProvider.getInstance().getApplicationDataPath(false), file);
	}

	/**
	 * Return a path to the given general configuration file, saved relative to
	 * the given path.
	 *
	 * @param roots the base directory to start resolution from
	 * @param file  the filename to gen up a path for
	 *
	 * @return a configuration path, or an exception fail value.
	 */
	public static final Path getConfigFile(final Path roots, final String file)
	{
		try
		{
			// Cached on the first call, so the roots argument of later calls is ignored.
			if (_CFPATH == null) { _CFPATH = roots.resolve("config" + '-' + Constants.CONFIG_TAG); }

			return _CFPATH.resolve(file);
		}
		catch (Exception e)
		{
			final String msg = Constants.EWFULL + " getConfigFile resolution failure";
			Shared.LOGGER.error(msg, e);
			// No exception escapes: on failure a relative path built from the message text is
			// returned.
			return Paths.get(msg);
		}
	}

	/**
	 * Get a {@link NamedOpenFile} at the platform-specific default data path for a given prefs file.
	 *
	 * @param name     the filename for the file-to-be-opened.  If already existing, if possible it will be deleted before
	 *                 return.
	 * @param encoding the optional charset of the writer desired
	 *
	 * @return the NOF instance of {@code name} open in the default config location, which may have failed for
	 * any one of a number of reasons, or {@code null} on failure.
	 */
	public static final NamedOpenFile writingConfigFile(final String name, final Charset... encoding)
	{
		try
		{
			final Path cfg_fn = getConfigFile(name);

			// Relies on getConfigFile having set _CFPATH.
			if (Files.notExists(_CFPATH)) { ensureDir(_CFPATH); }

			// Deletes any old file first, so a failed open leaves no config file at all.
			Files.deleteIfExists(cfg_fn);
			// Defaults to US_ASCII when no charset is given. Only the first charset is used.
			final Charset C = (encoding == null || encoding.length < 1) ? StandardCharsets.US_ASCII : encoding[0];

			return new NamedOpenFile(cfg_fn, C);
		}
		catch (Exception e)
		{
			Shared.LOGGER.error("writingConfigFile failure", e);
		}

		return null;
	}

	/**
	 * Abstracted functional interface to {@code BasicFileAttributes} visitors.
	 */
	@FunctionalInterface
	public static interface PathVisit
	{
		/**
		 * The operation to perform visiting each attached node (be it a file or another directory).
		 *
		 * @param path      the instance of path currently being visited
		 * @param attrs     the {@code BasicFileAttributes} associated with the current path instance
		 * @param is_file   {@code true} if the path is a file, {@code false} if a directory
		 *
		 * @return          an adaptation of the current path, or {@code null} to exclude from the list
		 *
		 * @throws IOException  to terminate expansion
		 */
		Path visit(Path path, BasicFileAttributes attrs, boolean is_file) throws IOException;
	} // end interface PathVisit





	/**
	 * Class used to encapsulate a named {@link PrintWriter}.
	 *
	 * <p>Emitters can control the precise behavior of these objects through use of {@code EnumSet}'s and the
	 * {@link StandardOpenOption OpenOption(s)} class.</p>
	 *
	 * @see Files#newBufferedWriter(Path,Charset,OpenOption...)
	 */
	public static class NamedOpenFile
	{
		static
		{
			CLNote(NamedOpenFile.class).println("INIT");
		}

		private static final boolean debugging = isDebug("io.outfile");
		private static final PrintStream debug = toggledErr("io.outfile");

		/**
		 * Provides access to the wrapped file object handle.
		 */
		public final Path pathname;

		/**
		 * Accessor for the opened file being wrapped.
		 */
		public PrintWriter writer;

		/**
		 * Instance failure-trap field.  If not {@code null}, indicates that the NOF instance is no good.
		 */
		private IOException failure = null;

		/**
		 * Automagic instantiated open file object.
		 *
		 * @param pathname the file to target, relative to the user base directory.
		 * @param cset     the character set for the file
		 * @param options  opens should (obviously) begin with {@code CREATE} and should end with one of
		 *                 {@code APPEND}, {@code WRITE}, {@code SYNC}, or {@code DSYNC} -- see the actual
		 *                 {@link StandardOpenOption} class for details.
		 */
		public NamedOpenFile(Path pathname, final Charset cset,
			final OpenOption... options)
		{
			PrintWriter wtmp = null;
			try
			{
				// Resolved against the user base directory; an absolute argument is kept as is.
				pathname = SysUtils.getUserBaseDir()
					.resolve(requireNonNull(pathname, "NOF cannot take a null path"));

				if (Files.isDirectory(pathname))
				{
					Shared.LOGGER.error("NOF pathname is a directory!");
					final String excuse = String.format("Path '%s' already exists and is a directory!",
						pathname);
					throw new IOException(excuse);
				}

				final BufferedWriter bw = (Files.newBufferedWriter(pathname,
					requireNonNull(cset), options));
				debug.format("NOF opened writer for %s with options %s%n",
					pathname, Arrays.deepToString(options));
				try
				{
					// Called after the writer has created the file, so the real path can be
					// resolved. On success pathname holds links and relative parts resolved.
					pathname = pathname.toRealPath();
				}
				catch (IOException ioe)
				{
					Shared.LOGGER.warn("NOF pathname still doesn't exist even after the writer!");
					throw ioe;
				}
				// In debug mode close is made repeat-safe and logs only its first call.
				if (debugging)
				{
					wtmp = new PrintWriter(bw)
					{
						private boolean unclosed = true;

						@Override
						public void close()
						{
							if (unclosed)
							{
								debug.println("NOF calling close for "
									+ NamedOpenFile.this.pathname.toString());
								super.close();
								unclosed = false;
							}
						}
					};
				}
				else
				{
					wtmp = new PrintWriter(bw);
				}
			}
			catch (IOException e)
			{
				failure = e;
				Shared.LOGGER.error("NOF failure", e);
				return;
			}
			finally
			{
				// Assigned in finally, so both final-style fields are set on every path, including
				// the early return after a failure. On failure writer is null and pathname is the
				// resolved but unreal path.
				this.pathname = pathname;
				this.writer = wtmp;
			}
		}

		/**
		 * Create a new instance with the given pathname.
		 *
		 * @param pathname the pathname for the new instance
		 */
		private NamedOpenFile(Path pathname)
		{
			this.pathname = pathname;
			this.writer = null;
		}

		/**
		 * Closes the writer and reopens the target file as a raw output stream.
		 *
		 * @return the output stream to reopen the target file
		 */
		public OutputStream restream()
			throws IOException
		{
			FileUtils.close_seriously(writer);
			return Files.newOutputStream(pathname);
		}

		/**
		 * Checks the NOF instance open if it's suspected to have possibly failed during
		 * initialization.  This throws the stored exception if any (which is presumably
		 * from the standard opening process).
		 *
		 * @throws IOException a reference to the open failure exception, if it exists
		 */
		public void checkOpen()
			throws IOException
		{
			if (failure != null) { throw failure; }
		}
	} // end class NamedOpenFile




	/**
	 * Lists the direct children of a directory that match a glob pattern.
	 *
	 * @param basedir the base directory (only direct children will be searched)
	 * @param spec    the matching spec in file glob pattern format
	 * @param extra   an optional extra filter to use ({@code null} to accept all)
	 *
	 * @return the matching paths; empty if {@code basedir} is not a directory
	 *
	 * @throws IOException if the directory cannot be read
	 */
	public static List<Path> glob(
		final Path basedir, String spec, Predicate<Path> extra)
		throws IOException
	{

		final List<Path> rvec = new ArrayList<>();
		// A missing or non-directory basedir gives an empty, modifiable list.
		if (!Files.isDirectory(basedir)) { return rvec; }

		extra = extra == null ? (Path x) -> {return true;} : extra;
		try
		{
			try (DirectoryStream<Path> entries = Files.newDirectoryStream(basedir, spec))
			{
				for (Path g : entries)
				{
					if (extra.test(g)) { rvec.add(g); }
				}
			}

			return rvec;
		}
		catch (DirectoryIteratorException die)
		{
			// Unwraps the iteration failure to its underlying IOException.
			throw die.getCause();
		}
	}

	/**
	 * Test to see if a given {@link File} or {@link Path} (or any other {@code Object} that will print the same way)
	 * has
	 * an extension.
	 *
	 * @param o the filesystem object to test with
	 * @param ext the extension to search for (please give the <i>actual</i> extension, not just a suffix; separator are
	 * optional)
	 *
	 * @return {@code true} if the object has a matching extenstion.
	 */
	public static boolean hasExtension(final Object o, final String ext)
	{
		if (o == null || ext == null) { throw new NullPointerException("hasExtension test on null argument"); }
		final String fns = o.toString();
		final int e_l = ext.length();

		// Case-insensitive suffix match. "a.TXT" matches both ".txt" and "txt". An ext longer than
		// the name gives a negative offset and false; an empty ext always matches.
		return (fns.regionMatches(true, fns.length() - e_l, ext, 0, e_l));
	}


	/**
	 * Split a filesystem object at a separator character (default is {@code '.'} (dot)
	 *
	 * @param   o    the filesystem object
	 * @param   sep  if given, the first element will be used as the separator
	 *
	 * @return       the field breakdown as a {@code List}
	 */
	public static List<String> splitSeparator(final Path o, final Character... sep)
	{
		Path lapath = o.getFileName(); // it *should* never be null, but...
		// A root path has no file name, so the whole path becomes the single element.
		if (lapath == null)
		{
			final ArrayList<String> retarry = new ArrayList<>(3);
			retarry.add(o.toString());
			return retarry;
		}

		return splitSeparator(lapath.toString(), sep);
	}

	private static Boolean _nosplitcache = null;

	/**
	 * A weak cache for regex split operations.
	 */
	private static WeakHashMap<Object, WeakReference<List<String>>> _splitCache = null;

	/**
	 * Split a filesystem object at a separator character (default is {@code '.'} (dot).
	 *
	 * @param   o    the filename
	 * @param   sep  if given, the single character that this one time is taken as meaning separator
	 *
	 * @return       the field breakdown as a {@code List}
	 */
	public static List<String> splitSeparator(final String o, final Character... sep)
	{
		final String ssep = (sep != null && sep.length > 0) ? sep[0].toString() : ".";
		// Escaped so the separator is matched literally by split: '.' becomes "\.".
		final String s2 = '\\' + ssep;

		if (_nosplitcache == null) { _nosplitcache = isDebug("nosplitcache"); }
		// The debug flag is read once, on the first call.
		if (_nosplitcache) { return new LinkedList<>(Arrays.asList(o.split(s2))); }

		List<String> retlist = null;
		// The key is a freshly built string that nothing else references, so cached entries may
		// disappear at any GC.
		final String cachekey = o + "::" + s2;

		if (_splitCache != null)
		{
			final WeakReference<List<String>> ckhit = _splitCache.get(cachekey);
			if (ckhit != null) { retlist = ckhit.get(); }
		}
		else
		{
			_splitCache = new WeakHashMap<>();
		}

		if (retlist == null)
		{
			retlist = Arrays.asList(o.split(s2));
			_splitCache.put(cachekey, new WeakReference<>(retlist));
		}

		// A fresh copy every time, so callers may change it; stripExtension and randsiblingext do.
		return new LinkedList<>(retlist);
	}

	/**
	 * Returns an empty {@code String} if the given filesystem object has no extension, or the last "." (dot)
	 * delimited element otherwise.
	 *
	 * @param o the filesystem object to check for an extension
	 *
	 * @return the extension (without leading dot), or an empty string if no extension is seen.
	 */
	public static String getExtension(final Path o)
	{
		final Path F = requireNonNull(o, "getExtension on null argument");
		final List<String> exts = splitSeparator(F);
		// split drops trailing empty fields. "archive.tar.gz" gives "gz", "README" and "a." give
		// "", and ".bashrc" gives "bashrc".
		if (exts.size() == 1) { return ""; }
		return exts.get(exts.size() - 1);
	}

	/**
	 * Returns whatever prefix exists before the last extension.  If no extension is found,
	 * the file name is returned as-is.
	 *
	 * @param o the filesystem object to strip the extension from
	 *
	 * @return this returns the file's name without its last extension.
	 */
	public static String stripExtension(final Path o)
	{
		final Path F = requireNonNull(o, "getExtension on null argument");
		final List<String> exts = splitSeparator(F);
		int esiz = exts.size();
		if (esiz == 1) { return exts.get(0); }
		// Two fields mean one extension, so the first field is the stem; ".bashrc" gives "".
		if (esiz == 2) { return exts.get(0); }
		// Example: "a.tar.gz" gives "a.tar".
		exts.remove(--esiz);
		return StringUtils.join(exts, ".");
	}


	/**
	 * Normalize an extension for comparison.  This downcases it and drops a leading dot.
	 *
	 * @param ext the extension to normalize
	 *
	 * @return a normalized version of the extension
	 */
	public static String normalizeExtension(String ext)
	{
		// Lower-cased with the root locale; only one leading dot is dropped, so ".TXT" gives
		// "txt".
		ext = requireNonNull(ext, "normalizeExtension given a null argument").toLowerCase(Locale.ROOT);
		int len = ext.length();

		if (len <= 0) { return ext; }

		if (ext.charAt(0) == '.')
		{
			// A lone '.' is rejected, but an empty string passes through.
			if (len == 1) { throw new IllegalArgumentException("invalid extension (only '.')"); }

			ext = ext.substring(1);
		}
		return ext;
	}

	/**
	 * Ensure that a file passed in has one of the given extensions, and if
	 * not, add the first one to the argument.
	 *
	 * @param file the file to be tested for extension correctness
	 * @param exts the list of possible/valid extensions.
	 *
	 * @return the file given, or the extension fixed argument.
	 * @note This returns a relative pathname unless the argument is an absolute
	 * path.
	 */
	public static Path ensureExtension(final Path file, final String... exts)
	{
		if (requireNonNull(file, "null file arg").getNameCount() == 0)
		{
			throw new IllegalArgumentException("file arg has zero elements");
		}

		if (requireNonNull(exts, "").length == 0)
		{
			throw new IllegalArgumentException("one or more extensions are required");
		}

		final String ext = normalizeExtension(getExtension(file));
		Path retval = null;

		for (final String e : exts)
		{
			if (ext.equals(normalizeExtension(e)))
			{
				retval = file;
				break;
			}
		}

		if (retval == null) // no match, so resolve a good extension
		{
			// exts[0] is appended verbatim after a dot. ("report", "pdf") gives "report.pdf".
			retval = file.resolveSibling(file.getFileName() + "." + exts[0]);
		}

		return retval;
	} // end method ensureExtension(Path,String...)

	/**
	 * Normalize the extension of the {@code Path} object given.
	 *
	 * @param path the path to fetch the extension from
	 *
	 * @return the normalized extension (see {@link FileUtils#normalizeExtension(String)} for details on
	 * normalization).
	 */
	public static String getNormalizedExtension(final Path path)
	{
		return normalizeExtension(getExtension(path));
	}





	/**
	 * Finds the common base path of a list of files by comparing the full paths of its first and last entries.
	 *
	 * @param wflist the {@link List} of files to process.
	 *
	 * @return {@code null} for an empty list; the file's own base path for a single file; otherwise the
	 * common leading elements (with the root, if any), the root if only the root is shared, or {@code null}
	 * if no commonality can be determined.
	 */
	public static Path getCommonOrBasePath(final List<EWFile> wflist)
	{
		final int listSize = requireNonNull(wflist, "getCommonOrBasePath null argument").size();

		switch (listSize)
		{
			case 0:
				return null;
			case 1:
				return wflist.get(0).getBasePath();
			default:
			{
				// Only the first and last entries are compared, so the result assumes the list
				// order puts the extremes there.
				final Path p0 = wflist.get(0).getFullPath();
				final Path pN = wflist.get(listSize - 1).getFullPath();
				final int ln = getLongestCommonElements(p0, pN, null);
				if (ln > 0)
				{
					// Example: /a/b/c and /a/b/d/e share 2 names, so the result is /a/b with the
					// root put back.
					Path common = p0.subpath(0, ln);
					Path root = p0.getRoot();
					if (root != null) { common = root.resolve(common); }
					return common;
				}
				if (ln == 0)
				{
					return p0.getRoot();
				}
				else
				{
					return null;
				}
			}
		}//!! end switch
	}//!! end method getCommonOrBasePath(List<EWFile>)

	/**
	 * Get the number of leading directory elements that {@code p0} and {@code p1} have
	 * in common, assuming both paths start with the same root directory.
	 *
	 * @param p0 the first path object
	 * @param p1 the second path object
	 * @param DBG the given {@link PrintStream}, if prsent, will be used for viewing
	 * debug data during operation.
	 * @return the number of layers in common; -1 if the roots differ, -2 if the
	 * absolute paths could not be fetched.
	 */
	static int getLongestCommonElements(final String p0, final String p1, PrintStream DBG)
	{
		return getLongestCommonElements(Paths.get(p0), Paths.get(p1), DBG);
	}

	/**
	 * Get the number of leading directory elements that {@code p0} and {@code p1} have
	 * in common, assuming both paths start with the same root directory.
	 *
	 * @param p0 the first path object
	 * @param p1 the second path object
	 * @param DBG the given {@link PrintStream}, if prsent, will be used for viewing
	 * debug data during operation.
	 *
	 * @return the number of layers in common; -1 if the roots differ, -2 if the
	 * absolute paths could not be fetched.
	 */
	public static int getLongestCommonElements(Path p0, Path p1, PrintStream DBG)
	{
		int retval = 0;
		if (DBG == null) { DBG = Constants.nullsinkprinter(); }

		DBG.format("path0 <<%s>> count %d, path1 <<%s>> count %d\n", p0, p0.getNameCount(), p1, p1.getNameCount());

		// Decided before toAbsolutePath, so an empty relative path counts as root only and gives 0
		// when the roots match.
		boolean onlyroots = p0.getNameCount() == 0 || p1.getNameCount() == 0;

		try
		{
			p0 = p0.toAbsolutePath();
			p1 = p1.toAbsolutePath();
		}
		catch (IOError ioe)
		{
			Shared.LOGGER.error("Failure fetching path information", ioe);
			return -2;
		}
		final Path p0r = p0.getRoot();
		final Path p1r = p1.getRoot();

		DBG.format("p0 <<%s>>, p1 <<%s>>, p0r <<%s>>, p1r <<%s>>, onlyroots %s\n", p0, p1, p0r, p1r, onlyroots);

		/* null-proofing */
		if ((p0r == null && p1r != null)
			|| (p0r != null && p1r == null)) { return -1; }
		// Different roots, such as two drive letters, give -1 before any names are compared.
		if (p0r != null && (!p0r.equals(p1r))) { return -1; }
		if (onlyroots) { return 0; }

		// The final file name counts too: /a/b against /a/b gives 2.
		final int end = Math.min(p0.getNameCount(), p1.getNameCount());

		for (; retval < end; ++retval)
		{
			DBG.format("\t%d/%d:  <<%s>> versus <<%s>>\n", retval, end, p0.getName(retval), p1.getName(retval));
			if (!p0.getName(retval).equals(p1.getName(retval))) { break; }
		}
		DBG.format("\treturning %d\n", retval);
		return retval;
	}






	/**
	 * Validate a potential file name.
	 *
	 * @param s   the filename string
	 * @param out the first element, if not {@code null}, will be used to pass back the adjusted name using a successfully parsed {@link Path}.
	 * The second element, if given and non-null <b>and</b> a root is successfully extracted from the name, will be passed back the
	 * resulting relative path.
	 *
	 * @return true if the name parsed without any adjustment
	 */
	public static boolean isSafeName(String s, final Path... out)
	{
		Path target = null, rooted_p = null;
		int num = 2;

		if (s == null || s.isEmpty())
		{
			Shared.LOGGER.warn("Testing for a safe name on a null/empty argument?!");
			return false;
		}

		// Up to three passes: the name as given, then with punctuation other than _ : . / \
		// replaced, then cleaned by ridiculously_portable_name. num counts 2, 1, 0 and is
		// decremented only after a failed pass.
		do
		{
			try
			{
				for (int pos = 0; pos < s.length(); pos++)
				{
					final char d = s.charAt(pos);
					// '\177' is an ISO control character and not \p{Punct}, so it survives the
					// second pass and is replaced only on the third.
					if (bad_portable_chars.indexOf(d) != -1)
					{
						throw new InvalidPathException(s, String
							.format("Problematic %s character", Character.getName(d)), pos);
					}
				}

				target = Paths.get(s);

				if (target.isAbsolute())
				{
					Path rootp = target.getRoot();
					if (rootp != null)
					{
						try
						{
							rooted_p = rootp.relativize(target);
						}
						catch (IllegalArgumentException iae)
						{
							Shared.LOGGER.warn("Path '{}' cannot be made relative to '{}':  {}", target, rootp, d(iae));
						}
					}
				}
			}
			catch (InvalidPathException ipe)
			{
				String msg = "Bad potential filename ({}), retrying with '{}'.";
				switch (num)
				{
				case 2:
					s = s.replaceAll("[\\p{Punct}&&[^_:\\./\\\\]]", "_");
					break;
				case 1:
					s = ridiculously_portable_name(s);
					break;
				default:
					msg = "Cannot use filename ({}), giving up.";
					break;
				}
				Shared.LOGGER.warn(msg, ipe.getMessage(), s);
			}
		} while (target == null && num-- > 0);

		if (target == null) { return false; }

		if (out != null && out.length > 0)
		{
			out[0] = target;
			// out[1] stays null unless the name is absolute and has a root.
			if (out.length > 1) { out[1] = rooted_p; }
		}

		// True only when the first pass parsed the name; a name repaired on a later pass returns
		// false, but out[0] still receives the usable path.
		return num == 2;
	} // end method isSafeName(String,Path...)

	/**
	 * '\177' is also caught by isISOControl; the other characters are the reserved ones.
	 */
	private static final String bad_path_chars = "<>:\"|?*" + '\177';
	private static final String bad_portable_chars = "" + '\177';

	/**
	 * The definition of the "ridiculously portable file name", that is to say the kind that filters
	 * out junk characters and then works pretty much regardless.  A specific whitelist would probably
	 * be better, but then you can't have names in Korean or whatever.  Control characters, the Windows
	 * no-no's and trailing whitespace are replaced; the rest is left as-is.
	 * @param junk the filesystem object to clean.
	 * @param sub  if given, the first element is the replacement character (default {@code '_'})
	 * @return a "safe" filename
	 */
	private static String ridiculously_portable_name(final String junk, final Character... sub)
	{
		boolean cleaning = false;
		final char[] name = junk.toCharArray();
		final char replacement = sub != null && sub.length > 0 ? sub[0] : '_';

		for (int P = 0; P < name.length; P++)
		{
			if (Character.isISOControl(name[P])
				|| bad_path_chars.indexOf(name[P]) != -1)
			{
				name[P] = replacement;
				cleaning = true;
			}
		}// !! end for loop


		// Only trailing whitespace is replaced; leading whitespace stays. Example: "a<b> " gives
		// "a_b__".
		for (int P = name.length - 1; P >= 0 && Character.isWhitespace(name[P]); P--)
		{
			name[P] = replacement;
			cleaning = true;
		}

		// Returns the same instance when nothing was replaced.
		if (cleaning) { return new String(name); }
		return junk;
	} // end method ridiculously_portable_name(String, Character...)


	/**
	 * Calculates a total size for an {@link EWFile} array, counting only regular files.
	 *
	 * @param list the {@code EWFile[]} list in question
	 *
	 * @return the total size of the given list.
	 */
	public static long totalSize(final EWFile[] list)
	{
		return totalSize(Arrays.asList(requireNonNull(list, "totalSize called on null list")));
	}

	/**
	 * Calculates a total size for an {@link EWFile} list, counting only regular files.
	 *
	 * @param list the {@code List<EWFile>} in question
	 *
	 * @return the total size of the given list.
	 */
	public static long totalSize(final List<EWFile> list)
	{
		return requireNonNull(list, "totalSize called on null list")
			.stream().filter(EWFile::isFile).mapToLong(EWFile::getFileSize).sum();
	}
	/**
	 * Holds the results from a directory tree expansion operation.  The internal
	 * lists in the {@code List[]} array are populated based off the paths
	 * given.
	 */
	public static class Expansion
	{
		/** The container for the expanded node lists.
		 * The element positions match the positions of the roots given as the
		 * {@code expandTree} parameter.
		 */
		public final List<Path> lists[];

		/**
		 * Number of listed files
		 */
		public int listed_file_count;

		/**
		 * Those paths that were unreadable or could not be examined.
		 */
		public final List<Path> troublesome_files;

		private Expansion(int N)
		{
			// Unchecked generic array. Each slot is filled only after its job result is collected.
			lists = new List[N];
			listed_file_count = 0;
			troublesome_files = new LinkedList<>();
		}

	} // end nested class Expansion

	/**
	 * Creates an {@code Expansion} object from the paths given, recursively
	 * following subdirectories; each root is walked as a separate job.  Every
	 * file and directory is passed to {@code onItem}, and non-null results are listed.
	 *
	 * @param onItem       maps each visited path to the listed value
	 * @param enforce_sane if set, unreadable files are skipped and reported as troublesome
	 * @param roots        the roots to expand
	 *
	 * @return the expansion result
	 */
	public static Expansion expandTree(final PathVisit onItem,
		final boolean enforce_sane, final Path... roots)
	{
		@SuppressWarnings("resource")
		final JobManager JM = Jobs.newManager("fexp");
		final Job[] js = new Job[roots.length];

		for (int i = 0; i < roots.length; ++i)
		{
			final Path F = roots[i];
			js[i] = JM.work(() ->
			{
				final ArrayList<Path> nodes = new ArrayList<>(25);
				final ArrayList<Path> damaged = new ArrayList<>();

				try
				{
					Files.walkFileTree(F, EnumSet.noneOf(FileVisitOption.class), Integer.MAX_VALUE,
						new SimpleFileVisitor<Path>()
				{
					@Override
					public FileVisitResult visitFile(Path f, BasicFileAttributes attrs)
					throws IOException
					{
						FileVisitResult retQ = super.visitFile(f, attrs);
						try
						{
							// Only files get the readability check; directories that cannot be
							// opened arrive through visitFileFailed.
							if (enforce_sane && !Files.isReadable(f))
							{
								Shared.LOGGER.error("File '{}' is not readable and will be skipped.", f);
								damaged.add(f);
								return retQ;
							}
							Path mapped = onItem.visit(f, attrs, true);
							if (mapped != null) { nodes.add(mapped); }
						}
						catch (Exception e)
						{
							// A failure in onItem is recorded as troublesome and TERMINATE stops
							// this root's walk. walkFileTree then returns normally, so nodes
							// gathered so far are still returned.
							visitFileFailed(f, new IOException(e.getMessage(), e));
							return FileVisitResult.TERMINATE;
						}
						return retQ;
					}

					@Override
					public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
					throws IOException
					{
						Path mapped;
						FileVisitResult retQ = super.preVisitDirectory(dir, attrs);
						try
						{
							if ((mapped = onItem.visit(dir, attrs, false)) != null) { nodes.add(mapped); }
						}
						catch (Exception e)
						{
							visitFileFailed(dir, new IOException(e.getMessage(), e));
							return FileVisitResult.TERMINATE;
						}
						return retQ;
					}

					@Override
					public FileVisitResult visitFileFailed(Path f, IOException ex)
					throws IOException
					{
						Shared.LOGGER.error("Error examining '{}' (will skip) due to:  {}", f, d(ex));
						damaged.add(f);
						return FileVisitResult.SKIP_SUBTREE;
					}
				});

				}
				catch (IOException ex)
				{
					Shared.LOGGER.error("Error expanding '{}' due to:  {}", F, d(ex));
					// An IOException escaping the walk discards this root's partial results.
					return SysUtils.Pair.mkpair(Collections.emptyList(), Collections.emptyList());
				}

				return SysUtils.Pair.mkpair(nodes, damaged);

			});
		}

		final Expansion retobj = new Expansion(roots.length);

		for (int i = 0; i < roots.length; ++i)
		{
			try
			{
				// Results are collected in root order, so lists[i] always matches roots[i].
				final SysUtils.Pair<List<Path>,List<Path>> result = (SysUtils.Pair<List<Path>,List<Path>>) js[i].get();
				retobj.lists[i] = result.getFirst();
				retobj.listed_file_count += retobj.lists[i].size();
				retobj.troublesome_files.addAll(result.getSecond());
			}
			catch (InterruptedException | ExecutionException E)
			{
				// A failed or interrupted job leaves an empty list and adds nothing to
				// troublesome_files.
				retobj.lists[i] = Collections.emptyList();
			}
		}

		JM.shutdownBlocking(2);
		return retobj;
	}//!! end method expandTree(PathVisit,boolean,Path...)

	/**
	 * Execute {@code expandTree()} with the defaults: only files are listed, unreadable files are skipped.
	 *
	 * @param roots valid paths to convert into a proper list
	 *
	 * @return the {@code expansion} object created for the paths
	 */
	public static Expansion expandTree(final Path... roots)
	{
		// Directories map to null, so only regular files are listed.
		return expandTree((f, a, isf) -> (isf ? f : null), true, roots);
	} // end method expandTree(Path...)





	/**
	 * Saves a URL resource to a file in the given directory.
	 *
	 * @param src        resource to load
	 * @param targetdir  target directory to store resource in
	 * @param asname     explicit name to use; {@code null} for the URL resource's name part.
	 *
	 * @return the name of the file created
	 *
	 * @throws IOException if the directory is not writable or the resource cannot be stored
	 */
	public static final Path saveResourceToFile(final URL src,
		final Path targetdir, String asname)
		throws IOException
	{
		requireNonNull(targetdir, "target directory is null");
		if (!Files.isDirectory(targetdir) || !Files.isWritable(targetdir))
		{
			throw new IOException("target path is not a writeable directory");
		}

		if (asname == null)
		{
			final Path srcPath;
			try
			{
				// Works only for URL schemes with an installed file-system provider; others fail
				// here.
				srcPath = Paths.get(requireNonNull(src, "source resource is null").toURI());
			}
			catch (IllegalArgumentException | FileSystemNotFoundException | URISyntaxException J)
			{
				Shared.LOGGER.error("source resource filename invalid", J);
				throw new IllegalArgumentException("wrapped exception", J);
			}
			asname = srcPath.getFileName().toString();
		}

		Path retobj = null;
		try
		{
			retobj = targetdir.resolve(asname);
		}
		catch (InvalidPathException ipe)
		{
			Shared.LOGGER.error("target resource filename invalid", ipe);
			throw ipe;
		}

		Throwable pending_err = null;
		boolean failed = true;

		try (final InputStream in = src.openStream())
		{
			// Any Throwable, including an Error, removes the partial target and is rethrown below
			// as an IOException.
			Files.copy(in, retobj, StandardCopyOption.REPLACE_EXISTING);

			failed = false;
		}
		catch (Throwable t)
		{
			pending_err = t;
			Shared.LOGGER.error("Error while storing resource:  {}", d(t));
		}
		finally
		{
			if (failed)
			{
				try
				{
					Files.deleteIfExists(retobj);
				}
				catch (Exception swallowed)
				{
					// A failed delete replaces the original failure as the reported cause.
					pending_err = swallowed;
					Shared.LOGGER.error("Error deleting partially stored file", swallowed);
				}
			}
		}

		if (failed) { throw new IOException(pending_err); }
		return retobj;
	}


	/**
	 * Sets owner-centred permissions on a file, trying ACLs first, then POSIX
	 * permissions, then the plain {@link File} flags.
	 *
	 * @param obj_p    the filesystem object
	 * @param ifexists <b>if</b> the object exists, should it be set
	 *                 world-readable? (There is no world-write ever.)
	 */
	public static void sanePermissions(final Path obj_p, final boolean ifexists)
	{

		// Missing objects are left alone; ifexists only decides world readability.
		if (Files.notExists(obj_p)) { return; }

		boolean no_joy = true;
		boolean acl_cap = false;
		boolean posix_cap = false;

		final AclFileAttributeView AV = Files.getFileAttributeView(obj_p, AclFileAttributeView.class);
		acl_cap = AV != null;
		posix_cap = Files.getFileAttributeView(obj_p, PosixFileAttributeView.class) != null;
		try
		{
			if (acl_cap)
			{
				final FileSystem FS = obj_p.getFileSystem();
				final UserPrincipalLookupService upls = FS
					.getUserPrincipalLookupService();
				final UserPrincipal uspr = upls
					.lookupPrincipalByName(System.getProperty("user.name"));

				final AclEntry.Builder ab = AclEntry.newBuilder()
					.setType(AclEntryType.ALLOW)
					.setPrincipal(uspr)
					.setFlags(AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT)
					.setPermissions(EnumSet.allOf(AclEntryPermission.class));

				final List<AclEntry> entries = AV.getAcl();
				// Prepended so this full-access ALLOW entry for the current user comes before
				// existing entries, which are kept. Once ACLs are set, ifexists has no effect.
				entries.add(0, ab.build());

				AV.setAcl(entries);
				no_joy = false;
			}
		}
		catch (UnsupportedOperationException uoe)
		{
			acl_cap = false;
			Shared.LOGGER.warn("Filesystem claims it's POSIX but doesn't support POSIX ops!");
		}
		catch (IOException ioe)
		{
			Shared.LOGGER.error("Failed to set ACL permissions:  {}", d(ioe));
		}
		finally
		{
			if (!no_joy) { return; }
		}

		if (posix_cap)
		{
			try
			{
				// Example: a directory with ifexists false gets rwx------, and a file with
				// ifexists true gets rw-r--r--.
				final String mode = Files.isDirectory(obj_p) ? ifexists ? "rwxr-xr-x" : "rwx------"
					: ifexists ? "rw-r--r--" : "rw-------";
				Files.setPosixFilePermissions(obj_p, PosixFilePermissions.fromString(mode));
				no_joy = false;
			}
			catch (UnsupportedOperationException uoe)
			{
				posix_cap = false;
				Shared.LOGGER.warn("Filesystem claims it's POSIX but doesn't support POSIX ops!");
			}
			catch (IOException ioe)
			{
				Shared.LOGGER.error("Failed to set POSIX permissions:  {}", d(ioe));
			}
			finally
			{
				if (!no_joy) { return; }
			}
		}

		File jf = obj_p.toFile();
		jf.setReadable(false, false);
		jf.setWritable(false, false);
		// First clears access for everyone, then grants it to the owner only, or to everyone when
		// ifexists is set.
		jf.setReadable(true, !ifexists);
		jf.setWritable(true, !ifexists);

	}


	/**
	 * This gives back a random-sequence pathname, which is extremely similar
	 * to that used by some temporary files.
	 *
	 * @param root    the directory the new name is resolved in
	 * @param context a path whose file name is used as the base of the new name
	 *
	 * @return a name for a new temporary file
	 */
	public static Path randsibling(final Path root, final Path context)
	{
		// context must have a file name; a root path has none.
		return root.resolve(randsiblingtmp(root, context.getFileName().toString()));
	}


	/**
	 * This produces a randomized temporary file name not yet present in {@code root},
	 * using the standard temporary prefix and suffix.  No file is created.
	 *
	 * @param root   the directory the name must be free in
	 * @param prefix to be included; non-word characters are removed.
	 *
	 * @return the randomized file name
	 */
	public static String randsiblingtmp(final Path root, final String prefix)
	{
		// Non-word characters are removed, so no '%' reaches the format. Example: "my file" gives
		// "ewzd.myfile42.tmp".
		return randsibling(root, (x) -> TMP_PREFIX + x + "%d" + TMP_SUFFIX, prefix.replaceAll("\\W", ""));
	}

	/**
	 * This produces a randomized file name not yet present in {@code root}, inserting
	 * {@code ext} and a random number before the last extension.  No file is created.
	 *
	 * @param root   the directory the name must be free in
	 * @param prefix the base file name
	 * @param ext    the element to insert
	 *
	 * @return the randomized file name
	 */
	public static String randsiblingext(final Path root, final String prefix, final String ext)
	{
		return randsibling(root, (x) -> {
			List<String> elements = splitSeparator(x.replace("%", "%%"));
			int last = elements.size();
			// The marker goes before the last field. "data.csv" with "bak" gives "data.bak42.csv";
			// "data" gives "data.bak42".
			elements.add((last == 1 ? last : last - 1), ext + "%d");
			return StringUtils.join(elements, ".");
		}, prefix);
	}

	/**
	 * This produces a randomized file name not yet present in {@code root}.  The format
	 * produced by {@code form} receives a random number below 1000.  No file is created.
	 *
	 * @param root   the directory the name must be free in
	 * @param form   turns the prefix into a format string with one {@code %d}
	 * @param prefix to be passed to {@code form}.
	 *
	 * @return the randomized file name
	 */
	public static String randsibling(final Path root, final UnaryOperator<String> form, final String prefix)
	{
		// Loops with no attempt limit and returns only once a free name is found; N is in 0..999
		// and three values are always rejected, so at most 997 names exist per format. No file is
		// created, so the name is known to be free only at the moment of the check.
		final SecureRandom RNG = RngHolder.RNG;
		// The result must hold exactly one %d and is passed to String.format, so a '%' coming from
		// the prefix is read as a format code.
		final String pfs = form.apply(prefix);
		Path retobj = null;
		String recalc = null;
		int retry;

		do
		{
			retry = 0;
			final int N = RNG.nextInt(1000);
			switch (N)
			{
			/* Can't allow just any old number in. */
			case 420:
			case 666:
			case 911:
				retry = 1;
				break;
			default:
				recalc = String.format(pfs, N);
				retobj = root.resolve(recalc);
			}

		} while (retry != 0 || Files.exists(retobj));

		Shared.LOGGER.trace("randsibling '{}' -> '{}'", prefix, recalc);
		return recalc;
	} // end method randsibling





	/**
	 * Temporary file provider.  The temporary directory according to
	 * {@link System#getProperty(String)} {@code "mivelia.load.tmpdir"} or, failing that,
	 * {@code "java.io.tmpdir"} is used.  Files it tracks are removed at shutdown.
	 */
	static final class Temp
	{

		/**
		 * The directory temporary files are created in.
		 */
		static final Path dir;

		static
		{
			CLNote(Temp.class).println("INIT");
			// Read once when Temp first loads; later property changes have no effect.
			dir = Paths.get(SysUtils.getFirst(new String[] { System.getProperty("mivelia.load.tmpdir"), System.getProperty("java.io.tmpdir") }));
		}

		private static final boolean isDebugging = isDebug("io.temp");
		private static final PrintStream debug = toggledErr("io.temp");

		/**
		 * A list of currently created and presumed-active but not yet known-deleted temporary files.
		 */
		private static final List<Path> created = new LinkedList<>();

		/**
		 * Set-aside {@link TempCallback}s; see {@link #temp(String, TempCallback)} for details.
		 */
		private static final Map<Path,TempCallback> prepost = new HashMap<>(4, 0.75F);

		private final static FileAttribute<?>[] emptyPerms;
		private static FileAttribute<?>[] perms;

		static
		{
			/*
			 * Owner-only read/write where POSIX permissions are supported;
			 * no explicit attributes otherwise.
			 */
			emptyPerms = new FileAttribute<?>[0];
			// Owner read/write only, applied at creation where the default filesystem supports
			// POSIX.
			if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix"))
			{
				perms = new FileAttribute<?>[1];
				perms[0] = PosixFilePermissions
					.asFileAttribute(EnumSet
						.of(PosixFilePermission.OWNER_READ,
							PosixFilePermission.OWNER_WRITE));
			}
			else { perms = emptyPerms; }

			/*
			 * At shutdown, remove every tracked file, running its callback
			 * (or the default no-op one) before and after removal.
			 */
			SysUtils.registerCleanup("temp file removal", err ->
			{
				// Runs at shutdown. Files from temp() sit at the head of the list and
				// unlinkAtShutdown entries at the tail, so the newest temp files go first and
				// explicitly scheduled paths go last.
				if (created.size() == 0) { return 0; }
				final TempCallback tc_default = new TempCallback();
				final ListIterator<Path> TLI = created.listIterator();

				while (TLI.hasNext())
				{
					Path P = null;
					TempCallback callback = null;
					try
					{
						P = TLI.next();
						if (P == null || Files.notExists(P))
						{
							TLI.remove();
							continue;
						}
					}
					catch (Exception e)
					{
						debug.format("Error during deref, halting removal loop:  %s%n", d(e));
						break;
					}
					finally
					{
						// Removal runs in finally, so each callback is taken from the map at most
						// once, even if the loop halts.
						callback = prepost.remove(P);
					}

					if (callback == null) { callback = tc_default; }
					try
					{
						// A non-zero pre result keeps the file both on disk and in the list, and
						// post is not run.
						if (callback.pre(P, err) != 0) { continue; }
					}
					catch (Exception K)
					{
						debug.format("Error during pre-remove, " +
							"skipping dequeue and removal:  %s%n", d(K));
						K.printStackTrace(debug);
						continue;
					}

					if (!unlink(P, 3, debug::println))
					{
						debug.format("Error during remove, skipping post." + "%n");
						continue;
					}

					// The entry leaves the list only after a successful unlink, so the returned
					// count equals the files left behind.
					TLI.remove();
					try
					{
						// The post result is ignored; a null result throws here and is only
						// logged.
						callback.post(P, err).intValue();
					}
					catch (Exception postfail)
					{
						debug.format("Error during post-remove:  %s%n", d(postfail));
						postfail.printStackTrace(debug);
					}// !! end post-remove try/catch
				}// !! end while(TLI.hasNext())

				// should be empty now.
				final int tct = created.size();
				if (tct > 0)
				{
					debug.format("Problem cleaning up temporary files (%d remaining):%n", tct);
					final ListIterator<Path> TLIR = created.listIterator(tct);
					while (TLIR.hasPrevious())
					{
						Path B = TLIR.previous();
						debug.format("    %s%n", B);
					}
				}

				return tct;
			}); // !! end lambda
		}

	} // end nested class Temp



	/**
	 * Callbacks run around the removal of a temporary file at shutdown.  The default
	 * implementation does nothing.
	 */
	public static class TempCallback
	{

		/**
		 * Runs right <i>before</i> a temporary file is removed.
		 *
		 * @param P the file about to be removed (will have {@link Files#notExists(Path, java.nio.file.LinkOption...)} false)
		 * @param errs the stream given to the cleanup; this will also be used in post
		 *
		 * @return the expected return value is 0; any non-zero value leaves the file in place.
		 *
		 * @throws Exception on failure; the file is then left in place.
		 */
		public Integer pre(final Path P, final PrintStream errs)
			throws Exception
		{
			return 0;
		}

		/**
		 * Runs right <i>after</i> a temporary file has been removed.
		 *
		 * @see #pre
		 *
		 * @param F     the now non-existant file
		 * @param errs  the stream given to the cleanup
		 *
		 * @return a status value, which is not used.
		 *
		 * @throws Exception if something bad occurs; it is only logged.
		 */
		public Integer post(final Path F, final PrintStream errs)
			throws Exception
		{
			return 0;
		}

	} // end nested class TempCallback



	/**
	 * Creates a temporary file that is removed at shutdown.
	 *
	 * @param prefix optional name part; non-word characters are removed.
	 * @param tcb    optional callback run around the removal at shutdown
	 *
	 * @return the absolute path of the created file
	 */
	public static Path temp(final String prefix, final TempCallback tcb)
	{
		String err_tmpl = null;
		Exception failure = null;
		int C = Temp.created.size();

		int tri = 1 + 1;
		// The counter is the current list size plus one. The list also grows through
		// unlinkAtShutdown and shrinks during cleanup, so the number is not unique; createTempFile
		// supplies the unique part. Example: 3 entries and prefix "log-x" give "ewzd.4logx." +
		// random + ".tmp".
		String chunk = (C + 1)
			+ ((prefix == null) ? "" : prefix.replaceAll("\\W", ""));

		Path madefile = null;
		chunk = TMP_PREFIX + chunk + ".";

		// Two attempts at most. After a failure the POSIX attribute is dropped for this and every
		// later call, because Temp.perms is overwritten.
		while (madefile == null && tri-- > 0)
		{
			try
			{
				madefile = Files
					.createTempFile(Temp.dir, chunk, TMP_SUFFIX, Temp.perms)
						.toAbsolutePath();
			}
			catch (IOException oops)
			{
				// retry without explicit permissions
				Temp.perms = Temp.emptyPerms;
				err_tmpl = "Unable to create temporary file!";
				failure = oops;
			}
		}// !! end while(madefile == null && tri-- > 0)

		if (madefile == null)
		{
			Shared.LOGGER.error(err_tmpl, failure);
			throw new RuntimeException(err_tmpl, failure);
		}// !! end if(madefile == null)

		if (!Files.isWritable(madefile))
		{
			throw new RuntimeException("Created file cannot "
				+ "be written; check umask!");
		}
		if (Temp.isDebugging)
		{
			Temp.debug.format("FileUtils.temp() created file %d at '%s'\n"
				, (C + 1), madefile.toString());
		}

		// Added at the head so cleanup removes the newest file first.
		Temp.created.add(0, madefile);
		if (tcb != null) { Temp.prepost.put(madefile, tcb); }

		return madefile;
	} // end method temp(String,TempCallback)


	/**
	 * Create a temporary file that is removed at shutdown.
	 *
	 * @param prefix optional name part
	 *
	 * @return the created temporary {@link Path}
	 */
	public static Path temp(final String prefix)
	{
		return temp(prefix, null);
	}

	/**
	 * @see #temp
	 */
	public static Path temp()
	{
		return temp(null);
	}


	/**
	 * Adds the given path to the list of files removed at shutdown.
	 *
	 * @param P the path to remove during shutdown
	 */
	public static void unlinkAtShutdown(Path P)
	{
		// No duplicate check; a second entry for the same path is dropped during cleanup once the
		// file is gone.
		Temp.created.add(P);
	} // end method unlinkAtShutdown(Path)


	/**
	 * Test the given {@link Path} to see if it is still present in the list of temporary files to be deleted.
	 *
	 * @param F the {@link Path} to probe
	 *
	 * @return {@code true} if the argument is in the list of temporary files to be deleted before JVM shutdown.
	 */
	public static boolean isMarkedForDeletion(Path F)
	{
		// Plain Path.equals: temp() stores absolute paths, so a relative path to the same file
		// does not match.
		return Temp.created.contains(F);
	}


}// !! end class FileUtils
