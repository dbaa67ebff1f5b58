package mivelia.wizard;

/**
 * A fatal command-line mode error; one without a message means the user cancelled.
 */
public class CLIException extends RuntimeException {

    public CLIException() {
        super();
    }

    public CLIException(String msg) {
        super(msg);
    }

    public CLIException(String fmt, Object... args) {
        super(String.format(fmt, args));
    }

    public CLIException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
