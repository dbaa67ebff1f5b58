package mivelia.io.console;

import java.io.PrintWriter;

/**
 * Text input and output for command-line mode, either on the console or over plain streams.
 * I/O failures surface as {@link ConsoleException}.
 */
public abstract class TextDevice {

    public abstract TextDevice printf(String fmt, Object... args);

    /** @return the line typed, or null at end of input */
    public abstract String readLine(String prompt);

    /** @return the password typed (without echo where possible), or null at end of input */
    public abstract char[] readPassword(String prompt);

    public abstract PrintWriter writer();
}
