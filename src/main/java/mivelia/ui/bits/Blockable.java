/*
 * Blocks a caller on an AWT secondary event loop until another call releases it, so the caller
 * waits while events keep being dispatched. startBlocking lazily creates this instance's loop and
 * enters it, and stopBlocking exits it. A static counter tracks how many callers are inside enter
 * across all instances, and stopBlocking checks it before exiting.
 */
package mivelia.ui.bits;

import mivelia.Constants;
import mivelia.Log;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class Blockable {
    /**
     * Number of startBlocking calls currently inside SecondaryLoop.enter, counted across all
     * instances.
     */
    private static final AtomicInteger ACTIVE = new AtomicInteger(0);

    private SecondaryLoop sloop;
    private PrintStream dbg;
    {
        // Short instance tag for debug prefixes; the supplier below reads ACTIVE when it is
        // called, not once here.
        String sid = String.valueOf(hashCode() % 10000) + '/';
        //noinspection StringConcatenationMissingWhitespace
        dbg = Constants.toggledPrefixed("blockable", System.err, () -> sid + ACTIVE.get());
    }

    public void startBlocking() {
        synchronized (Blockable.class) {
            if (sloop == null) {
                dbg.println("startBlocking first time");
                EventQueue evq = AccessController.doPrivileged(
                        (PrivilegedAction<EventQueue>) Toolkit.getDefaultToolkit()::getSystemEventQueue);
                sloop = evq.createSecondaryLoop();
            } else {
                dbg.println("startBlocking redux");
            }
        }

        // Incremented before enter, which blocks until exit is called, so stopBlocking can see a
        // blocked caller; enter returns false at once if this loop is already running.
        ACTIVE.incrementAndGet();
        if(!sloop.enter()) {
            dbg.println("enter failed!");
            Logger logger = Log.getFor(Blockable.class);
            logger.warn("Secondary event loop already active; not blocking!");
            logger.warn("Report this as a bug to TENS please!  Dumping stack:", new Exception("for bug report").fillInStackTrace());
        }
        ACTIVE.decrementAndGet();
    }

    public void stopBlocking() {
        if(sloop != null) {
            if (ACTIVE.get() > 0) {
                dbg.println("stopBlocking exit on existing secondary loop...");
                if(!sloop.exit()) {
                    dbg.println("   ...exit error");
                }
            } else {
                dbg.println("stopBlocking called but nothing currently blocked, NOP");
            }
        }
    }
}
