package mivelia.io;

import java.io.IOException;

/** The final save (move of the temporary over the destination) of a {@link TSARFileOutputStream} failed. */
public class TSARException extends IOException
{
private static final long serialVersionUID = 1L;

public TSARException(String message, Throwable cause) { super(message, cause); }
}
