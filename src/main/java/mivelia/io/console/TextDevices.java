package mivelia.io.console;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Makes {@link TextDevice}s: over the terminal when there is one, else over streams.
 */
public final class TextDevices {

    private static TextDevice DEFAULT;

    private TextDevices() {
    }

    /**
     * The device over the terminal, or over System.in and System.out when the program is not
     * attached to one (passwords are then read as plain lines). The same device is returned on
     * every call, so all readers share one input buffer.
     */
    public static synchronized TextDevice defaultTextDevice() {
        if (DEFAULT == null) {
            final Console c = System.console();
            DEFAULT = c != null && isTerminal(c) ? new ConsoleDevice(c) : streamDevice(System.in, System.out);
        }
        return DEFAULT;
    }

    /** A device reading lines from in and writing (with autoflush) to out. */
    public static TextDevice streamDevice(InputStream in, OutputStream out) {
        return new StreamDevice(new BufferedReader(new InputStreamReader(in)),
                new PrintWriter(new OutputStreamWriter(out), true));
    }

    /**
     * From Java 22 a Console exists even when the streams are redirected; it then answers
     * isTerminal() false. Before Java 22 there is no such method and a Console means a terminal.
     */
    private static boolean isTerminal(Console c) {
        try {
            return (Boolean) Console.class.getMethod("isTerminal").invoke(c);
        } catch (ReflectiveOperationException e) {
            return true;
        }
    }

    private static final class ConsoleDevice extends TextDevice {
        private final Console console;

        ConsoleDevice(Console console) {
            this.console = console;
        }

        @Override
        public TextDevice printf(String fmt, Object... args) {
            console.format(fmt, args);
            return this;
        }

        @Override
        public String readLine(String prompt) {
            try {
                return console.readLine("%s", prompt);
            } catch (IOError e) {
                throw new ConsoleException(e);
            }
        }

        @Override
        public char[] readPassword(String prompt) {
            try {
                return console.readPassword("%s", prompt);
            } catch (IOError e) {
                throw new ConsoleException(e);
            }
        }

        @Override
        public PrintWriter writer() {
            return console.writer();
        }
    }

    private static final class StreamDevice extends TextDevice {
        private final BufferedReader reader;
        private final PrintWriter writer;

        StreamDevice(BufferedReader reader, PrintWriter writer) {
            this.reader = reader;
            this.writer = writer;
        }

        @Override
        public TextDevice printf(String fmt, Object... args) {
            writer.printf(fmt, args);
            return this;
        }

        @Override
        public String readLine(String prompt) {
            writer.print(prompt);
            writer.flush();
            try {
                return reader.readLine();
            } catch (IOException e) {
                throw new ConsoleException(e);
            }
        }

        @Override
        public char[] readPassword(String prompt) {
            final String line = readLine(prompt);
            return line == null ? null : line.toCharArray();
        }

        @Override
        public PrintWriter writer() {
            return writer;
        }
    }
}
