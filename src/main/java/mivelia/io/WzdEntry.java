package mivelia.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Name and attributes of one entry (file or directory) inside an encrypted file.
 */
public final class WzdEntry
{
/** Bits of {@link #flags()}; the 0x18 bits hold the type (0 regular file). */
static final int READONLY = 1, HIDDEN = 4, DIRECTORY = 8, LINK = 16, OTHER = 24;

private final String name;
private final int flags;
private final long mtime;
private final long atime;
private final String perms;

private WzdEntry(String name, int flags, long mtime, long atime, String perms)
{
	this.name = name;
	this.flags = flags;
	this.mtime = mtime;
	this.atime = atime;
	this.perms = perms;
}

/**
 * Entry for an existing file or directory (links followed), stored under {@code storedName};
 * attributes that cannot be read are reported to {@code uilog} and left out.
 */
public static WzdEntry newEntryExistingFile(Path full, String storedName, Consumer<String> uilog) throws IOException
{
	BasicFileAttributes a = Files.readAttributes(full, BasicFileAttributes.class);
	int flags = a.isRegularFile() ? 0 : a.isDirectory() ? DIRECTORY : a.isSymbolicLink() ? LINK : OTHER;
	String perms = null;
	PosixFileAttributeView posix = Files.getFileAttributeView(full, PosixFileAttributeView.class);
	DosFileAttributeView dos = Files.getFileAttributeView(full, DosFileAttributeView.class);
	try
	{
		if (posix != null)
		{
			Set<PosixFilePermission> p = posix.readAttributes().permissions();
			perms = PosixFilePermissions.toString(p);
			if (!p.contains(PosixFilePermission.OWNER_WRITE)) flags |= READONLY;
		}
		else if (dos != null)
		{
			DosFileAttributes d = dos.readAttributes();
			if (d.isReadOnly()) flags |= READONLY;
			if (d.isHidden()) flags |= HIDDEN;
		}
	}
	catch (IOException | UnsupportedOperationException x)
	{
		uilog.accept(String.format("The permissions of '%s' could not be read and are not stored:  %s", storedName, x.getMessage()));
	}
	return new WzdEntry(storedName.replace(File.separatorChar, '/'), flags,
		a.lastModifiedTime().toMillis(), a.lastAccessTime().toMillis(), perms);
}

/** Entry for data that exists only in memory: a regular file modified now. */
public static WzdEntry newEntry(String name)
{
	return new WzdEntry(name, 0, Instant.now().toEpochMilli(), 0L, null);
}

public int flags() { return flags; }
/** Relative, '/'-separated name. */
public String localName() { return name; }
/** 0 or less when unknown. */
public long lastModifiedMillis() { return mtime; }
/** 0 or less when unknown. */
public long lastAccessedMillis() { return atime; }
/** POSIX form such as <code>rwxr-x---</code>, or null. */
public String permissions() { return perms; }

void write(DataOutputStream d) throws IOException
{
	WzdFormat.writeString(d, name);
	d.writeInt(flags);
	d.writeLong(mtime);
	d.writeLong(atime);
	WzdFormat.writeString(d, perms != null ? perms : "");
}

static WzdEntry read(DataInputStream d) throws IOException
{
	String n = WzdFormat.readString(d);
	int f = d.readInt();
	long m = d.readLong(), a = d.readLong();
	String p = WzdFormat.readString(d);
	return new WzdEntry(n, f, m, a, p.isEmpty() ? null : p);
}

@Override
public String toString()
{
	return String.format("WzdEntry['%s' flags=%d mtime=%d atime=%d perms=%s]", name, flags, mtime, atime, perms);
}
}
