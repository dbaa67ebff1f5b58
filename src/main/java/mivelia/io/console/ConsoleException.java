package mivelia.io.console;

/**
 * Unchecked failure of a {@link TextDevice}, usually wrapping the underlying I/O error.
 */
public class ConsoleException extends RuntimeException {

    public ConsoleException(Throwable cause) {
        super(cause);
    }
}
