package mivelia.io;

import mivelia.Log;
import mivelia.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Transactional save-and-rename: data goes to a temporary sibling of the destination, and only
 * {@link #close()} moves it over the destination.  {@link #abort()} drops it instead.
 */
public class TSARFileOutputStream extends OutputStream
{
private static final Logger LOG = Log.getFor(TSARFileOutputStream.class);

/** Destinations claimed by streams still open in this process. */
private static final Set<Path> CLAIMED = ConcurrentHashMap.newKeySet();
/** Destinations this process has written. */
private static final Set<Path> CREATED = ConcurrentHashMap.newKeySet();

private final Path dest;
private final Path temp;
private final boolean claim;
private final FileChannel channel;
private final OutputStream out;
private boolean closed = false;

private TSARFileOutputStream(Path dest, Path temp, boolean claim, FileChannel channel)
{
	this.dest = dest;
	this.temp = temp;
	this.claim = claim;
	this.channel = channel;
	out = new BufferedOutputStream(Channels.newOutputStream(channel), 65536);
}

/** Same as {@link #mknew(Path, boolean, Path[])} without a suggested name. */
public static TSARFileOutputStream mknew(Path dest, boolean claim) throws IOException
{
	return mknew(dest, claim, null);
}

/**
 * Opens a new temporary sibling of {@code dest}.  With {@code claim}, the destination is reserved
 * for this stream until it is closed; if another open stream already holds it,
 * OverlappingFileLockException is thrown and {@code redirOut[0]} (if given) gets a file name
 * to base a substitute on.
 */
public static TSARFileOutputStream mknew(Path dest, boolean claim, Path[] redirOut) throws IOException
{
	final Path d = dest.toAbsolutePath().normalize();
	if (claim && !CLAIMED.add(d))
	{
		if (redirOut != null) redirOut[0] = d.getFileName();
		throw new OverlappingFileLockException();
	}
	try
	{
		Files.createDirectories(d.getParent());
		while (true)
		{
			Path t = FileUtils.randsibling(d.getParent(), d);
			try { return new TSARFileOutputStream(d, t, claim, FileChannel.open(t, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)); }
			catch (FileAlreadyExistsException raced) { LOG.trace("temporary {} taken, choosing again", t); }
		}
	}
	catch (IOException | RuntimeException x)
	{
		if (claim) CLAIMED.remove(d);
		throw x;
	}
}

/** True if this process wrote {@code p} through a committed stream. */
public static boolean isCreatedByUs(Path p)
{
	return CREATED.contains(p.toAbsolutePath().normalize());
}

public Path getDestination() { return dest; }
public Path getTemporary() { return temp; }

@Override
public void write(int b) throws IOException
{
	checkOpen();
	out.write(b);
}

@Override
public void write(byte[] b, int off, int len) throws IOException
{
	checkOpen();
	out.write(b, off, len);
}

@Override
public void flush() throws IOException
{
	checkOpen();
	out.flush();
}

/** Empties the temporary and starts writing from its beginning again. */
public void rewind() throws IOException
{
	checkOpen();
	out.flush();
	channel.truncate(0);
	channel.position(0);
}

/** Moves the temporary over the destination; TSARException if that fails.  Later calls do nothing. */
@Override
public void close() throws IOException
{
	if (closed) return;
	closed = true;
	try
	{
		out.close();
		Files.move(temp, dest, StandardCopyOption.REPLACE_EXISTING);
		CREATED.add(dest);
		LOG.trace("saved {} to {}", temp, dest);
	}
	catch (IOException iox)
	{
		deleteTemporary();
		throw new TSARException("Could not save '" + dest + "': " + iox.getMessage(), iox);
	}
	finally
	{
		if (claim) CLAIMED.remove(dest);
	}
}

/** Closes without saving: the temporary is removed and the destination left as it was. */
public void abort()
{
	if (closed) return;
	closed = true;
	try { channel.close(); }
	catch (IOException iox) { LOG.warn("closing temporary {}: {}", temp, Log.d(iox)); }
	deleteTemporary();
	if (claim) CLAIMED.remove(dest);
}

private void deleteTemporary()
{
	try { Files.deleteIfExists(temp); }
	catch (IOException iox) { LOG.warn("could not remove temporary {}: {}", temp, Log.d(iox)); }
}

private void checkOpen() throws IOException
{
	if (closed) throw new IOException("Output to '" + dest + "' is already closed.");
}
}
