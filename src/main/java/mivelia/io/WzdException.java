package mivelia.io;

/**
 * A failure reading or writing encrypted files, optionally tagged for callers that treat some
 * causes specially ("badkey", "overwrite", "nofiles").
 */
public class WzdException extends java.io.IOException
{
private static final long serialVersionUID = 1L;

private String ancillary;

public WzdException(String message) { super(message); }
public WzdException(String message, Throwable cause) { super(message, cause); }

/** Tag this failure; null removes the tag. */
public void setAncillary(String tag) { ancillary = tag; }

/** True if {@code t} or one of its causes is a WzdException tagged {@code tag}. */
public static boolean compAncillary(Throwable t, String tag)
{
	for (; t != null; t = t.getCause())
		if (t instanceof WzdException && tag != null && tag.equals(((WzdException)t).ancillary))
			return true;
	return false;
}
}
