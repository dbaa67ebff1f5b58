/*
 * Wraps an slf4j Logger and filters by level. Every trace and debug call, and every isTraceEnabled
 * and isDebugEnabled check, is answered here as disabled and discarded. Info, warn and error calls
 * and checks pass unchanged to the wrapped logger, with the same marker, argument and throwable
 * overloads.
 */
package mivelia;

import org.slf4j.Logger;
import org.slf4j.Marker;

// Drops trace and debug output; info, warn and error go to the
// wrapped logger.
class ThresholdLogger implements org.slf4j.Logger {
    /**
     * The wrapped logger is stored without a null check. A null delegate fails with
     * NullPointerException on the first call that is passed through, such as getName or info.
     */
    private final Logger delegate;

    public ThresholdLogger(Logger delegate) {
        this.delegate = delegate;
    }
    public String getName() {
        return this.delegate.getName();
    }

    /**
     * Returning false lets callers that check first skip building trace messages. Calls made
     * without the check still land in the empty bodies below.
     */
    public boolean isTraceEnabled() { return false; }
    
    public boolean isDebugEnabled() { return false; }

    /**
     * For info, warn and error the answer comes from the delegate's own configuration, so output
     * appears only when both this wrapper and the delegate allow that level.
     */
    public boolean isInfoEnabled() { return this.delegate.isInfoEnabled(); }

    public boolean isWarnEnabled() { return this.delegate.isWarnEnabled(); }

    public boolean isErrorEnabled() { return this.delegate.isErrorEnabled(); }

    public boolean isTraceEnabled(Marker m) { return false; }
    
    public boolean isDebugEnabled(Marker m) { return false; }

    public boolean isInfoEnabled(Marker m) { return this.delegate.isInfoEnabled(m); }

    public boolean isWarnEnabled(Marker m) { return this.delegate.isWarnEnabled(m); }

    public boolean isErrorEnabled(Marker m) { return this.delegate.isErrorEnabled(m); }

    /**
     * The bodies are empty, so no formatting happens and the arguments and throwables are dropped;
     * the caller has already evaluated them.
     */
    public void trace(String m) { };

    public void trace(String m, Object p) { };

    public void trace(String m, Object p1, Object p2) { };

    public void trace(String m, Object... params) { };

    public void trace(String m, Throwable e) { };

    public void trace(Marker mr, String m) { };

    public void trace(Marker mr, String m, Object p) { };

    public void trace(Marker mr, String m, Object p1, Object p2) { };

    public void trace(Marker mr, String m, Object... params) { };

    public void trace(Marker mr, String m, Throwable e) { };
    

    /**
     * Debug output is discarded the same way as trace, whether or not a marker or throwable is
     * given.
     */
    public void debug(String m) { };

    public void debug(String m, Object p) { };

    public void debug(String m, Object p1, Object p2) { };

    public void debug(String m, Object... params) { };

    public void debug(String m, Throwable e) { };

    public void debug(Marker mr, String m) { };

    public void debug(Marker mr, String m, Object p) { };

    public void debug(Marker mr, String m, Object p1, Object p2) { };

    public void debug(Marker mr, String m, Object... params) { };

    public void debug(Marker mr, String m, Throwable e) { };
    

    /**
     * Each overload forwards its arguments unchanged to the matching delegate overload.
     */
    public void info(String m) { delegate.info(m); };

    public void info(String m, Object p) { delegate.info(m,p); };

    public void info(String m, Object p1, Object p2) { delegate.info(m,p1,p2); };

    /**
     * The params array is passed on as the delegate's varargs array itself, not wrapped as a
     * single element.
     */
    public void info(String m, Object... params) { delegate.info(m, params); };

    public void info(String m, Throwable e) { delegate.info(m, e); };

    public void info(Marker mr, String m) { delegate.info(mr, m); };

    public void info(Marker mr, String m, Object p) { delegate.info(mr, m, p); };

    public void info(Marker mr, String m, Object p1, Object p2) { delegate.info(mr, m, p1, p2); };

    public void info(Marker mr, String m, Object... params) { delegate.info(mr, m, params); };

    public void info(Marker mr, String m, Throwable e) { delegate.info(mr, m, e); };
    

    /**
     * Warn calls reach the delegate exactly as info calls do.
     */
    public void warn(String m) { delegate.warn(m); };

    public void warn(String m, Object p) { delegate.warn(m, p); };

    public void warn(String m, Object p1, Object p2) { delegate.warn(m, p1, p2); };

    public void warn(String m, Object... params) { delegate.warn(m, params); };

    public void warn(String m, Throwable e) { delegate.warn(m, e); };

    public void warn(Marker mr, String m) { delegate.warn(mr, m); };

    public void warn(Marker mr, String m, Object p) { delegate.warn(mr, m, p); };

    public void warn(Marker mr, String m, Object p1, Object p2) { delegate.warn(mr, m, p1, p2); };

    public void warn(Marker mr, String m, Object... params) { delegate.warn(mr, m, params); };

    public void warn(Marker mr, String m, Throwable e) { delegate.warn(mr, m, e); };
    

    /**
     * Error calls are forwarded too, so the delegate's own level settings still decide what
     * appears.
     */
    public void error(String m) { delegate.error(m); };

    public void error(String m, Object p) { delegate.error(m, p); };

    public void error(String m, Object p1, Object p2) { delegate.error(m, p1, p2); };

    public void error(String m, Object... params) { delegate.error(m, params); };

    public void error(String m, Throwable e) { delegate.error(m, e); };

    public void error(Marker mr, String m) { delegate.error(mr, m); };

    public void error(Marker mr, String m, Object p) { delegate.error(mr, m, p); };

    public void error(Marker mr, String m, Object p1, Object p2) { delegate.error(mr, m, p1, p2); };

    public void error(Marker mr, String m, Object... params) { delegate.error(mr, m, params); };

    public void error(Marker mr, String m, Throwable e) { delegate.error(mr, m, e); };
    
}
