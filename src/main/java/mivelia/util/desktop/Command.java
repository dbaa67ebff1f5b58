package mivelia.util.desktop;

import mivelia.Constants;
import mivelia.Log;
import mivelia.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
An internal command for subprocess launching.

<p>This class is similar to {@link java.lang.ProcessBuilder} but makes a more
object-oriented approach with more-detailed logging and support for differing
modes of execution.
See {@link #exec()}, {@link #execute()}, and {@link #execute(java.util.List)}.
</p>

<p>When started via {@link #exec()}, the underlying {@link ProcessBuilder} instance is configured to redirect the
subprocess' error output stream into the streamed input for easier reading.</p>

<h3>Loggings</h3>
Logging output is of the following form:
 <ul><li><code>TRACE ([<i>cmdLabel</i>]! <i>cmdRepresentation</i>)</code>
     <li><code>TRACE ([<i>cmdLabel</i>]&gt; <i>cmdOutputLine</i>)</code>
 </ul>
where:
 <ul><li><em>cmdLabel</em> is a human readable title from the command creator.
     <li><em>cmdRepresentation</em> is the executable and arguments joined by spaces.
     <li><em>cmdOutputLine</em> The task's output.
 </ul>

**/
public class Command {
    
    private final String _label;
    private final String _executable;
    private final List<String> _args;
    
    private boolean _doFinestLogging = true;

/**
Constructs a new Command instance.

@param label A human-readable name for the command in a log message.
@param executable The name of an executable file to run.
@param args Any arguments, or <code>null</code> for none.
@throws NullPointerException If <code>label</code> or <code>executable</code> is <code>null</code>.
**/
    public Command(String label, String executable, String...args) {
        // A null varargs array becomes an empty list. The other constructor copies either list, so
        // nothing here is shared with the caller's array.
        this(label, executable, args != null ? Arrays.asList(args) : Collections.emptyList());
    }
/**
Constructs a new Command instance from a list of arguments.

@param label A human-readable name for the command in a log message.
@param executable The name of an executable file to run.
@param args A non-null list of arguments, which is copied.
@throws NullPointerException If <code>label</code> or <code>executable</code> is <code>null</code>.
**/
    public Command(String label, String executable, List<String> args) {
        // Both names are rejected before any field is assigned. A null args list is not checked
        // here and fails in the copy below with NullPointerException.
        if (label == null || executable == null) {
            throw new NullPointerException();
        }
        
        _label = Objects.requireNonNull(label);
        _executable = Objects.requireNonNull(executable);
        // The copy keeps later changes to the caller's list out of this command. args() hands out
        // this same mutable list, so edits made through it change every later run.
        _args = new LinkedList<>(args);
    }

/**
Sets this instance's flag for finest logging.

Finest logging displays the entire command and each line spit out from the subprocess.
Otherwise only the process exit value is logged.

@param flag What value to set (default is <code>true</code> for chatty logging).
**/
    public void doFinestLogging(boolean flag) { _doFinestLogging = flag; }

/**
Returns this command's user-provided human-readable label.
**/
    public String label() { return _label; }
    
/**
Returns this command's main executable name/filename as provided by user.
**/
    public String executable() { return _executable; }
    
/**
Returns this command's list of arguments.
**/
    public List<String> args() { return _args; }
/**
Constructs a Process Builder instance from this command.

<p>This is primarily provided as an alternative to {@link #exec()}.</p>

@return An instance for the executable followed by the arguments.
**/
    public ProcessBuilder makePB() {
        // The executable is prepended to a copy, leaving _args untouched: executable "ls" with
        // args ["-l"] gives ["ls", "-l"].
        LinkedList<String> fullCmd = new LinkedList<>(_args);
        fullCmd.add(0, _executable);
        return new ProcessBuilder(fullCmd);
    }

/**
Starts this command as a new process.

<p>The process' output merges error stream with the main output, and if finest logging
is enabled then the command itself is logged.</p>

@return the new subprocess' {@link Process} container or <code>null</code> on error starting the subprocess
**/
    public Process exec() {
        final Logger logger = Log.getFor(Log.Cat.SUBPROCESS, "Command");

        LinkedList<String> fullCmd = new LinkedList<>(_args);
        fullCmd.add(0, _executable);
        
        try {
            ProcessBuilder procBuilder = new ProcessBuilder(fullCmd);
            // Merging stderr into stdout lets the single reader in executeImpl drain both. An
            // unread stream can fill its pipe buffer and stall the subprocess.
            procBuilder.redirectErrorStream(true);
            
            // The joined command string is only built when trace output would actually be written.
            if (_doFinestLogging && logger.isTraceEnabled()) {
                logger.trace("[{}]! {}", _label, StringUtils.join(fullCmd.toArray(new String[0]), " "));
            }

            // Only IOException is turned into a null return; other exceptions from start() reach
            // the caller.
            return procBuilder.start();
        } catch (IOException exc) {
            logExecExp(logger, "Failed to start subprocess '" + _label + "'", exc);
        }
        
        return null;
    }
/**
Executes the command and waits, returning the command's exit value.

@return exit code, or <code>-1</code> if the process could not even start.
@see #execute(java.io.PrintStream) 
@see #execute(java.util.List) 
**/
    public int execute() {
        return executeImpl(null);
    }

/**
Executes the command, waits, and stores subprocess output to given list.

@param lines List to which each result line is added, or can be <code>null</code> to discard output
@return Exit code or <code>-1</code> if the process could not even start.
@see #execute(java.io.PrintStream) 
**/
    public int execute(List<String> lines) {
        // A null list becomes a null consumer, which executeImpl replaces with a no-op so the
        // output is still drained.
        return executeImpl(lines != null ? lines::add : null);
    }

/**
Executes the command, waits, and prints subprocess output to given stream.

@param filteredOutput where to send a non-blank, trimmed line of output
@return Exit code or <code>-1</code> if the process could not even start.
**/
    public int execute(PrintStream filteredOutput) {
        // println adds the platform line separator after each trimmed line.
        return executeImpl(filteredOutput != null ? filteredOutput::println : null);
    }

/**
Executes the command, waits, and passes each non-blank, trimmed output line to the given consumer.

@return Exit code or <code>-1</code> if there was a problem.
**/
    private int executeImpl(Consumer<String> filteredOutput) {
        final Logger logger = Log.getFor(Log.Cat.SUBPROCESS, Command.class);
        
        // Stays -1 when the process cannot start or its exit value cannot be read.
        int status = -1;
        final Process proc = exec();
        if (proc == null) {
            return status;
        } else if (filteredOutput == null) {
            // Output is still read to the end even when nobody wants it, so the subprocess never
            // blocks on a full pipe.
            filteredOutput = s -> { };
        }
        
        // Reading stops at end of stream, which normally means the process closed its output or
        // exited. Bytes are decoded with the platform default charset.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are trimmed and blank ones dropped before both the trace log and the
                // consumer see them.
                line = line.trim();
                if (line.length() > 0) {
                    // SLF4J placeholders defer formatting, so this costs little when trace is off.
                    if (_doFinestLogging) logger.trace("[{}]> {}", _label, line);
                    filteredOutput.accept(line);
                }
            }
        } catch (IOException io) {
            logExecExp(logger, "I/O error reading subprocess output", io);
            proc.destroy();
        } catch (Exception ex) {
            logExecExp(logger, "Callback error reading subprocess output", ex);
            proc.destroy();
        }
        
        try {
            // give some time for any interprocess comms
            Thread.sleep(100);
            // exitValue() does not wait. If the process is still running after the 100 ms pause,
            // IllegalThreadStateException leaves status at -1.
            status = proc.exitValue();
        } catch (IllegalThreadStateException ex) {
            logExecExp(logger, "Process unfinished still!", ex);
        } catch (InterruptedException ex) {
            logExecExp(logger, "Interrupted while waiting for process exit", ex);
            Thread.currentThread().interrupt();
            try {
                status = proc.exitValue();
            } catch (IllegalThreadStateException unfinished) {
                // still running; status stays -1
            }
        } finally {
            // Runs on every path, so the subprocess is always told to terminate before returning.
            proc.destroy();
        }
        
        // This result line is logged whether or not finest logging is enabled.
        logger.trace("[{}]= {}", _label, status);
        return status;
    }

    /**
     * In debug mode the full stack trace is logged; otherwise only a one-line summary from Log.d.
     */
    private void logExecExp(Logger logger, String msg, Throwable exp) {
        if (Constants.isDebug()) {
            logger.warn(msg, exp);
        } else {
            logger.warn("{};  {}", msg, Log.d(exp));
        }
    }

    /** A non-portable, potentially verbose description of this command for debug logging. **/
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        
        for (int i = 0; i < _args.size(); i++) {
            // Each argument is tagged with its index, e.g. ["-a", "b"] gives "(0)-a| (1)b| ".
            b.append(String.format("(%d)%s| ", i, _args.get(i)));
        }
        
        return "Command[name='" + _label + "', exec=" + _executable +
                ", args[" + b.toString() + "]]";
    }
}
