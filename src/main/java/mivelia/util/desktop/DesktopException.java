package mivelia.util.desktop;

/**
 * A failure of a desktop service (opening a location, file associations, platform options).
 * Unchecked, since {@link DesktopProvider#getInstance()} raises it without declaring it.
 */
public class DesktopException extends RuntimeException {
    private static final long serialVersionUID = 5210398316476517394L;

    public DesktopException(String message) {
        super(message);
    }

    public DesktopException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The message is {@code String.format(fmt, args)}. */
    public DesktopException(String fmt, Object... args) {
        super(String.format(fmt, args));
    }
}
