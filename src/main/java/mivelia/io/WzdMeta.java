package mivelia.io;

import mivelia.Log;
import mivelia.util.FileUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * User metadata of an encrypted file (title, author, ...), stored readable in the file header.
 */
public final class WzdMeta
{
private static final Logger LOG = Log.getFor(WzdMeta.class);

/** The metadata fields, each with the letter used in expressions and files. */
public static enum UserMeta
{
	TITLE('T', "Title"),
	AUTHOR('A', "Author"),
	SUBJECT('S', "Subject"),
	KEYWORDS('K', "Keywords"),
	COMMENTS('C', "Comments");
	
	public final char letter;
	public final String label;
	/** Shown as an input field to the user. */
	public final boolean visible;
	
	private UserMeta(char letter, String label)
	{
		this.letter = letter;
		this.label = label;
		this.visible = true;
	}
	
	/** The field for a letter in either case, or null. */
	static UserMeta ofLetter(char c)
	{
		for (UserMeta um : values())
			if (um.letter == Character.toUpperCase(c))
				return um;
		return null;
	}
}

private final Map<UserMeta,String> fields;

private WzdMeta(Map<UserMeta,String> fields)
{
	this.fields = fields;
}

/** Null for a null or empty map. */
public static WzdMeta fromMap(Map<UserMeta,String> map)
{
	if (map == null) return null;
	EnumMap<UserMeta,String> m = new EnumMap<>(UserMeta.class);
	map.forEach((k, v) -> { if (v != null) m.put(k, v); });
	return m.isEmpty() ? null : new WzdMeta(m);
}

public Map<UserMeta,String> asMap()
{
	return new EnumMap<>(fields);
}

/**
 * Parses <code>{L:value; L:value}</code>: pairs separated by semicolons, L one of the letters
 * T, A, S, K, C in either case.  IllegalArgumentException on anything else.
 */
public static WzdMeta newFromExpression(String expr)
{
	String s = expr.strip();
	if (!s.startsWith("{") || !s.endsWith("}") || s.length() < 2)
		throw new IllegalArgumentException("metadata expression must be enclosed in braces");
	EnumMap<UserMeta,String> m = new EnumMap<>(UserMeta.class);
	for (String pair : s.substring(1, s.length() - 1).split(";"))
	{
		pair = pair.strip();
		UserMeta um = pair.length() >= 2 && pair.charAt(1) == ':' ? UserMeta.ofLetter(pair.charAt(0)) : null;
		if (um == null)
			throw new IllegalArgumentException("'" + pair + "' is not of the form L:value with L one of T, A, S, K, C");
		m.put(um, pair.substring(2));
	}
	return new WzdMeta(m);
}

/**
 * Reads the first record of a file in the form {@link #writeOut} writes; null (logged) if the
 * file cannot be read or holds no fields.
 */
public static WzdMeta newFromFile(Path file)
{
	EnumMap<UserMeta,String> m = new EnumMap<>(UserMeta.class);
	try
	{
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
		{
			if (line.startsWith("#"))
			{
				if (m.isEmpty()) continue;
				break; // next record
			}
			UserMeta um = line.length() >= 2 && line.charAt(1) == ':' ? UserMeta.ofLetter(line.charAt(0)) : null;
			if (um != null) m.put(um, unescape(line.substring(2)));
			else if (!line.isBlank()) LOG.warn("Ignoring metadata line '{}' in {}", line, file);
		}
	}
	catch (IOException iox)
	{
		LOG.error("Cannot read metadata from {}: {}", file, Log.d(iox));
		return null;
	}
	return m.isEmpty() ? null : new WzdMeta(m);
}

/** Appends a record: a line <code># storedName</code>, then one <code>L:value</code> line per field. */
public void writeOut(FileUtils.NamedOpenFile out, String storedName)
{
	out.writer.println("# " + storedName);
	fields.forEach((um, v) -> out.writer.println(um.letter + ":" + escape(v)));
	out.writer.flush();
}

/** Keeps each value on one line. */
private static String escape(String v)
{
	return v.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
}

private static String unescape(String v)
{
	StringBuilder sb = new StringBuilder(v.length());
	for (int i = 0; i < v.length(); ++i)
	{
		char c = v.charAt(i);
		if (c == '\\' && i + 1 < v.length())
		{
			c = v.charAt(++i);
			c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
		}
		sb.append(c);
	}
	return sb.toString();
}

@Override
public String toString()
{
	StringBuilder sb = new StringBuilder("WzdMeta{");
	fields.forEach((um, v) -> sb.append(sb.length() > 8 ? "; " : "").append(um.letter).append(':').append(v));
	return sb.append('}').toString();
}
}
