package mivelia.wizard;

import mivelia.BuildConfig;
import mivelia.Constants;
import mivelia.util.StringUtils;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Option parser in the getopt style: short and long options mixed freely, grouped short flags,
 * abbreviated long names, attached or following mandatory arguments, attached-only optional
 * arguments, "--" to end options, and "@FILE" command files. Parsing also answers the built-in
 * --help, --help-explain, --version and --dump-version options.
 */
public final class CommandLine {

    /**
     * Called when an option is met during parsing, with the option, its argument, the raw words
     * still to be parsed and the names of the options seen so far. Returning false rejects the
     * command line (the handler reports why).
     */
    @FunctionalInterface
    public interface OnSeen {
        boolean seen(Opt opt, String optarg, String[] args, List<String> optlist);
    }

    /** Prints part of the help text; verbose is true for "-h -v". */
    @FunctionalInterface
    public interface HelpText {
        void print(PrintStream out, boolean verbose);
    }

    private static final int ARG_NONE = 0, ARG_REQUIRED = 1, ARG_OPTIONAL = 2;
    /** Column where option descriptions start in the help output. */
    private static final String HELP_INDENT = "                                ";
    /** Nesting limit for @FILE command files, which also stops a file that includes itself. */
    private static final int MAX_FILE_DEPTH = 32;

    /** One option: its names and argument form, set when registered, then its fluent settings. */
    public static final class Opt {
        private final char shortName;
        private final String spec, longName, brief, extended;
        private final int argMode;
        private boolean exclusive, multi, emptyArgAllowed, publish = true;
        private Supplier<String> defaultArg;
        private Function<String, String> sanity;
        private OnSeen onSeen;

        private Opt(char shortName, String spec, String brief, String extended) {
            this.shortName = shortName;
            this.spec = spec;
            this.brief = brief;
            this.extended = extended;
            // "name", "name=ARG" or "name[=ARG]"; the text after '=' only names the argument.
            int opt = spec == null ? -1 : spec.indexOf("[=");
            int req = spec == null ? -1 : spec.indexOf('=');
            if (opt >= 0) {
                longName = spec.substring(0, opt);
                argMode = ARG_OPTIONAL;
            } else if (req >= 0) {
                longName = spec.substring(0, req);
                argMode = ARG_REQUIRED;
            } else {
                longName = spec;
                argMode = ARG_NONE;
            }
        }

        public Opt exclusive(boolean b) { exclusive = b; return this; }
        public Opt multi(boolean b) { multi = b; return this; }
        public Opt defaultArg(String s) { defaultArg = () -> s; return this; }
        public Opt defaultArg(Supplier<String> s) { defaultArg = s; return this; }
        public Opt sanity(Function<String, String> f) { sanity = f; return this; }
        public Opt emptyArgAllowed(boolean b) { emptyArgAllowed = b; return this; }
        public Opt publish(boolean b) { publish = b; return this; }
        /** Ends the option's settings; an on-seen handler may follow. */
        public Opt done() { return this; }
        public Opt regOnSeen(OnSeen handler) { onSeen = handler; return this; }

        private String display() {
            return longName != null ? "--" + longName : "-" + shortName;
        }
    }

    /** Collects the option definitions, in the order they appear in the help. */
    public static final class CLBuilder {
        private final List<Opt> options = new ArrayList<>();

        public CLBuilder() {
        }

        public Opt option(char shortName, String longSpec, String brief) {
            return option(shortName, longSpec, brief, null);
        }

        public Opt option(char shortName, String longSpec, String brief, String extended) {
            Opt o = new Opt(shortName, longSpec, brief, extended);
            options.add(o);
            return o;
        }

        public CommandLine prepare() {
            return new CommandLine(new ArrayList<>(options));
        }
    }

    /** The options seen by a parse, with their arguments in order. */
    public static final class Results {
        private final List<Opt> table;
        private final Map<Opt, List<String>> got = new LinkedHashMap<>();

        private Results(List<Opt> table) {
            this.table = table;
        }

        public static Results emptyCommandLine() {
            return new Results(Collections.emptyList());
        }

        private List<String> valuesFor(String longName) {
            for (Opt o : table) {
                if (longName.equals(o.longName)) {
                    return got.get(o);
                }
            }
            return null; // never registered
        }

        public boolean seen(String longName) {
            return valuesFor(longName) != null;
        }

        public boolean seen(Character shortName) {
            for (Opt o : table) {
                if (o.shortName == shortName.charValue() && got.containsKey(o)) {
                    return true;
                }
            }
            return false;
        }

        /** The (first) argument, or null when not seen or seen without an argument. */
        public String argFor(String longName) {
            List<String> v = valuesFor(longName);
            return v == null ? null : v.get(0);
        }

        public List<String> argsFor(String longName) {
            List<String> v = valuesFor(longName);
            return v == null ? null : new ArrayList<>(v);
        }

        public int times_seen(String longName) {
            List<String> v = valuesFor(longName);
            return v == null ? 0 : v.size();
        }

        public boolean seenExclusiveActions() {
            return got.keySet().stream().anyMatch(o -> o.exclusive);
        }

        private void record(Opt o, String arg) {
            if (o.exclusive) {
                for (Opt p : got.keySet()) {
                    if (p.exclusive && p != o) {
                        throw new IllegalArgumentException(String.format(
                                "Options '%s' and '%s' are both primary actions; only one may be given.",
                                p.display(), o.display()));
                    }
                }
            }
            List<String> v = got.get(o);
            if (v == null || !o.multi) {
                v = new ArrayList<>(1);
                got.put(o, v);
            }
            v.add(arg);
        }
    }

    private final List<Opt> options;
    private HelpText prologue, epilogue;
    private Consumer<PrintStream> explain;
    private Results results = Results.emptyCommandLine();

    private CommandLine(List<Opt> options) {
        this.options = options;
    }

    public CommandLine setHelpPrologue(HelpText h) { prologue = h; return this; }
    public CommandLine setHelpEpilogue(HelpText h) { epilogue = h; return this; }
    public CommandLine setHelpExplain(Consumer<PrintStream> c) { explain = c; return this; }

    public Results getSeenOptions() {
        return results;
    }

    /**
     * Parses argv, keeping the seen options for {@link #getSeenOptions()}, and returns the INPUT
     * words in order. Help and version requests are printed to standard output and end with
     * {@code throw localexit.apply(EXIT.SUCCESS)}.
     *
     * @throws IllegalArgumentException on any error in the command line
     */
    public String[] parse(String[] argv, String progName, Function<EncryptionWizard.EXIT, RuntimeException> localexit) {
        final Results r = new Results(options);
        final List<String> inputs = new ArrayList<>();
        // each pending word with its @FILE nesting depth
        final Deque<Map.Entry<String, Integer>> words = new ArrayDeque<>();
        for (String w : argv) {
            words.add(new AbstractMap.SimpleImmutableEntry<>(w, 0));
        }
        boolean optionsEnded = false;
        while (!words.isEmpty()) {
            final Map.Entry<String, Integer> entry = words.pollFirst();
            final String w = entry.getKey();
            if (optionsEnded) {
                inputs.add(w);
            } else if (w.equals("--")) {
                optionsEnded = true;
            } else if (w.startsWith("@") && w.length() > 1) {
                expandFile(w.substring(1), entry.getValue() + 1, words);
            } else if (w.startsWith("--")) {
                final int eq = w.indexOf('=');
                final Opt o = findLong(eq < 0 ? w.substring(2) : w.substring(2, eq));
                String arg = eq < 0 ? null : w.substring(eq + 1);
                if (o.argMode == ARG_NONE && arg != null) {
                    throw new IllegalArgumentException("Option '" + o.display() + "' takes no argument.");
                }
                if (o.argMode == ARG_REQUIRED && arg == null) {
                    arg = nextWord(o, words);
                }
                seen(r, o, arg, arg != null, words);
            } else if (w.startsWith("-") && w.length() > 1) {
                // a group of short options; one taking an argument ends the group
                for (int i = 1; i < w.length(); i++) {
                    final Opt o = findShort(w.charAt(i));
                    // "-t C:\My Work" quoted as one word: the blank after the letter is no part of the argument
                    final String rest = w.substring(i + 1).replaceFirst("^\\s+", "");
                    if (o.argMode == ARG_NONE) {
                        seen(r, o, null, false, words);
                        continue;
                    }
                    if (!rest.isEmpty()) {
                        seen(r, o, rest, true, words);
                    } else if (o.argMode == ARG_REQUIRED) {
                        seen(r, o, nextWord(o, words), true, words);
                    } else {
                        seen(r, o, null, false, words);
                    }
                    break;
                }
            } else {
                inputs.add(w);
            }
        }
        results = r;

        if (r.seen("help")) {
            print_help(System.out, progName, r.seen("verbose"));
            throw localexit.apply(EncryptionWizard.EXIT.SUCCESS);
        }
        if (r.seen("help-explain")) {
            explain.accept(System.out);
            System.out.flush();
            throw localexit.apply(EncryptionWizard.EXIT.SUCCESS);
        }
        if (r.seen("version") || r.seen("dump-version")) {
            System.out.println(Constants.EWFULL);
            System.out.println("Version " + Constants.VERSION);
            if (r.seen("dump-version")) {
                System.out.println(BuildConfig.source);
            }
            System.out.flush();
            throw localexit.apply(EncryptionWizard.EXIT.SUCCESS);
        }
        return inputs.toArray(new String[0]);
    }

    /** Checks and records one instance of an option, then runs its on-seen handler. */
    private void seen(Results r, Opt o, String arg, boolean explicit, Deque<Map.Entry<String, Integer>> words) {
        if (!explicit && o.defaultArg != null) {
            arg = o.defaultArg.get();
        }
        if (explicit && arg.isEmpty() && !o.emptyArgAllowed) {
            throw new IllegalArgumentException("Option '" + o.display() + "' needs a non-empty argument.");
        }
        // A default is already in the form the sanity check returns (-H's is an algorithm name).
        if (explicit && o.sanity != null) {
            final String given = arg;
            arg = o.sanity.apply(given);
            if (arg == null) {
                throw new IllegalArgumentException("Bad argument '" + given + "' for option '" + o.display() + "'.");
            }
        }
        r.record(o, arg);
        if (o.onSeen != null) {
            final String[] rest = words.stream().map(Map.Entry::getKey).toArray(String[]::new);
            final List<String> optlist = r.got.keySet().stream().map(Opt::display).collect(Collectors.toList());
            if (!o.onSeen.seen(o, arg, rest, optlist)) {
                throw new IllegalArgumentException(""); // the handler has reported the problem
            }
        }
    }

    private static String nextWord(Opt o, Deque<Map.Entry<String, Integer>> words) {
        if (words.isEmpty()) {
            throw new IllegalArgumentException("Option '" + o.display() + "' requires an argument.");
        }
        return words.pollFirst().getKey();
    }

    /** Replaces "@name" with the words of the file, split like a shell does. */
    private static void expandFile(String name, int depth, Deque<Map.Entry<String, Integer>> words) {
        if (depth > MAX_FILE_DEPTH) {
            throw new IllegalArgumentException("Command files nested too deeply at '@" + name + "'; does a file include itself?");
        }
        final List<String> got;
        try {
            got = StringUtils.tokenize(new String(Files.readAllBytes(Paths.get(name))));
        } catch (IOException | InvalidPathException e) {
            throw new IllegalArgumentException("Cannot read command file '" + name + "':  " + e, e);
        }
        for (int i = got.size() - 1; i >= 0; i--) {
            words.addFirst(new AbstractMap.SimpleImmutableEntry<>(got.get(i), depth));
        }
    }

    /** An exact long name, or else the one option whose long name starts with the given text. */
    private Opt findLong(String name) {
        final List<Opt> prefixed = new ArrayList<>();
        for (Opt o : options) {
            if (o.longName == null) {
                continue;
            }
            if (o.longName.equals(name)) {
                return o;
            }
            if (!name.isEmpty() && o.longName.startsWith(name)) {
                prefixed.add(o);
            }
        }
        if (prefixed.size() == 1) {
            return prefixed.get(0);
        }
        if (prefixed.isEmpty()) {
            throw new IllegalArgumentException("Unknown option '--" + name + "'.");
        }
        throw new IllegalArgumentException("Option '--" + name + "' is ambiguous; it could be any of "
                + prefixed.stream().map(Opt::display).collect(Collectors.joining(", ")) + ".");
    }

    private Opt findShort(char c) {
        for (Opt o : options) {
            if (o.shortName == c && c != ' ') {
                return o;
            }
        }
        throw new IllegalArgumentException("Unknown option '-" + c + "'.");
    }

    /**
     * Prints the usage line, prologue, option table and epilogue. Options without a brief
     * description appear only in verbose help; unpublished options never do. A null verbose
     * means brief.
     */
    public void print_help(PrintStream out, String progName, Boolean verbose) {
        final boolean v = Boolean.TRUE.equals(verbose);
        out.format("Usage:  java -jar %s [OPTION]... [INPUT]...%n", progName);
        if (prologue != null) {
            prologue.print(out, v);
        }
        for (Opt o : options) {
            String text = o.brief != null && v && o.extended != null
                    ? o.brief + (o.brief.matches(".*[.!?]") ? "  " : ".  ") + o.extended
                    : o.brief != null ? o.brief : v ? o.extended : null;
            if (!o.publish || text == null) {
                continue;
            }
            if (o.multi && !text.contains("{+}")) {
                text += " {+}";
            }
            final String names = "  " + (o.shortName != ' ' ? "-" + o.shortName + (o.spec != null ? ", " : "") : "    ")
                    + (o.spec != null ? "--" + o.spec : "");
            final String mark = o.exclusive ? " *  " : "    ";
            final int col = HELP_INDENT.length() - mark.length();
            final String body = StringUtils.wrap(text, "\\s+", " ", "\n", HELP_INDENT, 80);
            if (names.length() <= col) {
                out.print(String.format("%-" + col + "s", names) + mark + body.substring(HELP_INDENT.length()));
            } else {
                out.println(names + mark);
                out.print(body);
            }
        }
        out.println();
        if (epilogue != null) {
            epilogue.print(out, v);
        }
        out.flush();
    }
}
