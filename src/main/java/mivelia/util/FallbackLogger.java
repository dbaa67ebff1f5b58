package mivelia.util;

import java.io.PrintStream;

import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

/**
 * The logger handed out before Logback is set up: it prints warnings and errors (and, when asked,
 * informational messages) straight to a stream.
 */
public class FallbackLogger extends LegacyAbstractLogger {

    private final PrintStream out;
    private final boolean infoToo;

    /**
     * @param out where the messages go
     * @param infoToo also print INFO messages
     */
    public FallbackLogger(PrintStream out, boolean infoToo) {
        this.out = out;
        this.infoToo = infoToo;
        this.name = "fallback";
    }

    @Override
    public boolean isTraceEnabled() { return false; }

    @Override
    public boolean isDebugEnabled() { return false; }

    @Override
    public boolean isInfoEnabled() { return infoToo; }

    @Override
    public boolean isWarnEnabled() { return true; }

    @Override
    public boolean isErrorEnabled() { return true; }

    @Override
    protected String getFullyQualifiedCallerName() {
        return null;
    }

    @Override
    protected void handleNormalizedLoggingCall(Level level, Marker marker, String msg, Object[] args, Throwable t) {
        out.println(level + " " + MessageFormatter.basicArrayFormat(msg, args));
        if (t != null) {
            t.printStackTrace(out);
        }
    }
}
