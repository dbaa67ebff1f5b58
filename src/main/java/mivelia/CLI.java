/*
 * Builds the command-line definition for the program and turns a raw argument array into parsed
 * results. setupCommandLineHandler registers every option on one CommandLine.CLBuilder, calling
 * the grouped r_* helpers and a few inline options in a fixed sequence, then prepares the builder
 * and attaches help text through set_help_texts. Many options carry a sanity lambda that
 * lowercases or rewrites the argument, prints long help and exits through localexit, or reports an
 * error through InformInquire and returns null. parseArgs is meant to run on the CommandLine this
 * produces. On a parse failure it prints the cause, help and a reason, then exits the JVM with the
 * CMDLINE_PARSE code.
 */
package mivelia;

import mivelia.crypto.MessageDigestAlgorithm;
import mivelia.io.Diag;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.wizard.CommandLine;
import mivelia.wizard.EncryptionWizard.EXIT;
import mivelia.wizard.ii.InformInquire;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URLClassLoader;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Locale;
import java.util.function.Function;

/**
 * Wrapper around the CLI for EW.
 */
final class CLI {

    private final URLClassLoader ucl;
    /**
     * Maps an EXIT code to a RuntimeException that callers throw to end processing. The help
     * branches in the sanity lambdas throw it with SUCCESS after printing, and parseArgs passes it
     * on to CommandLine.parse.
     */
    private final Function<EXIT, RuntimeException> localexit;
    /**
     * Checked only by helpBoldANSI, which compares it case-sensitively against "windows", so the
     * constructor's caller must supply that exact lowercase form for the Windows check to match.
     */
    private final String osName;
    /**
     * Passed in the short-letter slot for options that are registered without a one-letter form,
     * such as --version or --list-inputs.
     */
    private final char space = ' ';

    CLI(URLClassLoader ucl, Function<EXIT, RuntimeException> localexit, String osName) {
        this.ucl = ucl;
        this.localexit = localexit;
        this.osName = osName;
    }

    /**
     * Every option is registered on the single builder created here, and stream is handed to each
     * helper so that their help-printing sanity lambdas write to it. builder.prepare() produces
     * the CommandLine, and set_help_texts then attaches the prologue, epilogue and explain text
     * before it is returned.
     */
    CommandLine setupCommandLineHandler(PrintStream stream) {
        CommandLine.CLBuilder builder = new CommandLine.CLBuilder();
        r_CORE(builder, stream);
        r_config(builder, stream);
        // The default "-" is the OUTFILE spelling that the verbose help prologue documents as
        // standard output, so a bare --list-inputs prints to the console.
        builder.option(space, "list-inputs[=OUTFILE]", null, "Print pathnames of all inputs (to OUTFILE if given).  This happens after inputs are matched/expanded but before any further operations.  If -H is also given, this option is suppressed.  If no other primary actions ('*' options) are given, exits after printing.")
            .defaultArg("-")
            ;
        r_4main(builder, stream);
        // Marked exclusive like the other primary actions; the help epilogue states that only one
        // primary action may be given at a time.
        builder.option('s', "smart", "Let the Wizard GUI decide what to do based on the INPUT names, then exit after completion")
            .exclusive(true)
            ;
        r_genpass(builder, stream);
        r_hashing(builder, stream);
        r_match(builder, stream);
        r_secdel(builder, stream);
        r_output(builder, stream);
        builder.option('c', "compress", "Use compression for encryption and archiving");
        builder.option('o', null, "Overwrite existing files unconditionally");
        builder.option(space, "run-platform=CMD[:ARG]", null, "Perform platform-specifc command CMD with optional argument ARG, then exit.  Use '--run-platform=help' to see details for the current platform.")
            .exclusive(true)
            ;
        r_keyPassphrases(builder, stream);
        r_keyCertFiles(builder, stream);
        r_keyKeychains(builder, stream);
        r_metadata(builder, stream);
        builder.option('D', "delete-inputs", null, "Remove input files after successful encryption/decryption.  Influenced by -r if present.");
        r_keysize(builder, stream);
        // Registered with no description and publish(false), so it carries no help text of its
        // own.
        builder.option(space, "nofaildelete", null, null).publish(false);
        // The default argument is a full cipher transformation string (algorithm, mode and
        // padding), which is what the option tests when no ALG is given.
        builder.option(space, "cryptotest[=ALG]", null, "Print the JRE policy for key strength, then exit.")
            .exclusive(true)
            .publish(false)
            .defaultArg("AES/CBC/PKCS5Padding")
            ;
        r_diag(builder, stream);
        // The sanity check lowercases with Locale.ENGLISH and returns that lowercased form, so
        // "DELETE" is stored as "delete"; any word outside the three listed is reported and null
        // is returned.
        builder.option(space, "hmac-e17=REACT", null, "Specifies behavior if an HMAC large file Error 17 occurs.  REACT may be 'ignore' to leave the output in place, 'delete' to remove the output file, or 'ask' to prompt the user each time.  The default is 'ask'.")
            .sanity((s) -> {
                    // Locale.ENGLISH keeps lowercasing independent of the user's locale, so a
                    // Turkish default locale cannot turn an "I" into a dotless ı and make an
                    // accepted word fail to match.
                    String optarg = s.toLowerCase(Locale.ENGLISH);
                    switch(optarg) {
                    case "ignore":
                    case "delete":
                    case "ask":
                        return optarg;
                    }
                    informErrorText("Option error", "'%s' is not a supported reaction", optarg);
                    return null;
                }
                )
            ;

        r_prev_unsupported(builder, stream);

        // prepare() is called only after all registrations above, and set_help_texts returns the
        // same CommandLine it was given, so the caller receives the prepared line with its help
        // hooks attached.
        return set_help_texts(builder.prepare());
    }

    /**
     * Registers the general options: version output, help, verbosity, quiet mode, logging, user
     * mode and system information.
     */
    private void r_CORE(CommandLine.CLBuilder builder, PrintStream stream) {
        builder.option(space, "version", "Print version information, then exit");
        builder.option(space, "dump-version", null, "Print version information, then exit").publish(false);
        // The extra sentence is wrapped through helpBoldANSI, so it is bold on terminals that
        // accept ANSI codes and plain text otherwise.
        builder.option('h', "help", "Print this help, then exit.  "+helpBoldANSI("Add -v to see extended help for each option as well as additional/obscure options."));
        builder.option(space, "help-explain", "Print explanations and examples of using options, then exit");
        // multi(true) allows the option to repeat; the second text says that repetition raises the
        // level of detail.
        builder.option('v', "verbose", "Turn on additional output for whatever else is happening", "Repeating the option can yield greater details.").multi(true);
        builder.option('q', "quiet", "Turn off all console "+helpBoldANSI("and error")+" output not explicitly requested", "Indicate results via exit codes listed in --help-explain.");
        builder.option('L', "log=CONTROL", null, "Logging controls used for debugging.").multi(true);
        // With no argument the mode becomes "text". An explicit argument is lowercased, so "-uGUI"
        // is accepted as "gui", while anything other than text or gui is reported and gets null.
        builder.option('u', "usermode[=MODE]", null, "Force MODE ('gui' or 'text'), see --help-explain.")
            .defaultArg("text")
            .sanity((s) -> {
                    String optarg = s.toLowerCase(Locale.ENGLISH);
                    switch(optarg) {
                    case "text":
                    case "gui":
                        return optarg;
                    }
                    informErrorText("Option error", "'%s' is not a supported user mode.", optarg);
                    return null;
                }
                )
            ;
        builder.option(space, "sys-info", null, "Print lots of information about the current system and Encryption Wizard edition, then exit.");
    }

    /**
     * Registers -C/--config. Its sanity lambda handles three cases in order: "help" prints usage
     * and exits, an empty argument is passed through, and any other value must form a valid path
     * once an "@@" prefix is removed.
     */
    private void r_config(CommandLine.CLBuilder builder, PrintStream stream) {
        // emptyArgAllowed(true) lets "--config=" through to the sanity lambda, where the empty
        // string is returned unchanged; the help text states that this turns off loading and
        // saving of stored preferences.
        builder.option('C', "config=FILE", null, "Override location of the stored preferences file; use '--config=help' for details.")
            .emptyArgAllowed(true)
            .sanity((s) -> {
                    // The help test is case-insensitive, so "--config=HELP" also prints the text.
                    // Because it runs before the empty and path checks, a preferences file
                    // literally named "help" cannot be chosen this way.
                    if ( s.toLowerCase(Locale.ENGLISH).equals("help") ) {
                        stream.println();
                        stream.println(w80("This option overrides the location of the saved preferences file.  User configuration will be loaded from this file (if it exists) at startup, and written out at exit."));
                        stream.println("-CFILE or --config=FILE where the FILE is one of three forms:");
                        stream.println();
                        stream.println("    @@file.xml");
                        stream.println(StringUtils.wrap("The file will be stored in the same folder as the default saved preferences file.  This folder path depends on the platform and build edition.",
                                                        "\\s+", null, null, indent(8), 80));
                        stream.println("    /the/path/to/the/file.xml");
                        stream.println("    C:\\the\\path\\to\\the\\file.xml");
                        stream.println(StringUtils.wrap("The pathname may be absolute or relative, and should use the conventions appropriate to the current environment.",
                                                        "\\s+", null, null, indent(8), 80));
                        stream.println("    [empty]");
                        stream.println(StringUtils.wrap("An empty argument (i.e., '--config=') disables loading and saving stored preferences altogether.  Only the built-in defaults and the other command-line options will take effect.",
                                                        "\\s+", null, null, indent(8), 80));
                        // Printing help ends with the localexit exception instead of a return, so
                        // the help output is the last thing this option does.
                        throw localexit.apply(EXIT.SUCCESS);
                    }
                    // The empty case must come before Paths.get; otherwise the empty string would
                    // be checked as a path instead of being treated as the marker for no stored
                    // preferences.
                    if ( s.isEmpty() ) {
                        return s;
                    }

                    // The prefix is removed only for the validity test. For example,
                    // "@@/prefs.xml" loses three characters and "prefs.xml" is checked, and
                    // "@@prefs.xml" loses two. The value returned below is still the original s
                    // with its prefix.
                    String optarg = s; { // strip the '@@' prefix before checking the path
                        if ( (s.startsWith("@@/") || s.startsWith("@@\\")) ) {
                            optarg = s.substring(3);
                        } else if ( s.startsWith("@@") ) {
                            optarg = s.substring(2);
                        }
                    }
                    // Paths.get is called only for its InvalidPathException, raised when the
                    // string cannot form a path on this platform (for example, one containing a
                    // NUL character). The Path it builds is discarded.
                    try {
                        Paths.get(optarg);
                    } catch (InvalidPathException e) {
                        informErrorText("Bad config argument", "The -C/--config argument '%s' cannot be used as a filename.", optarg);
                        return null;
                    }

                    return s;
                }
                )
            ;
    }

    /**
     * Registers the four main file operations. Each one is a primary action and is marked
     * exclusive.
     */
    private void r_4main(CommandLine.CLBuilder builder, PrintStream stream) {
        builder.option('e', "encrypt", "Encrypt files individually")
            .exclusive(true)
            ;
        builder.option('a', "archive[=ARCNAME]", "Create an encrypted archive (in ARCNAME.wza if given, or specified by -t if not)")
            .exclusive(true)
            ;
        builder.option('d', "decrypt", "Decrypt files individually")
            .exclusive(true)
            ;
        builder.option('x', "expand[=PATH]", "Expand an archive (to PATH if given, or specified by -t if not)")
            .exclusive(true)
            ;
    }

    /**
     * Registers the password-generator options. Both numeric sanity checks reuse
     * NumberFormatException, so a value that is out of range and one that is not a number end in
     * the same error branch.
     */
    private void r_genpass(CommandLine.CLBuilder builder, PrintStream stream) {
        builder.option('G', "genpass[=COUNT]", "Print a (or COUNT) random password(s), then exit")
            .exclusive(true)
            .defaultArg("1")
            .sanity((s) -> {
                    try {
                        // A value below 1 is sent to the same catch block as an unparseable one:
                        // "0" and "abc" both produce the error and return null, while "3" is
                        // returned unchanged as the string "3".
                        if ( Integer.parseInt(s) < 1 ) {
                            throw new NumberFormatException();
                        }
                    } catch (NumberFormatException e) {
                        informErrorText("Bad genpass argument", "Argument to -G must be a positive integer.");
                        return null;
                    }
                    return s;
                }
                )
            ;
        builder.option(space, "genpass-param=FILE", null, "Overrides parameters for the password generator.  FILE may be a brace-enclosed expression instead of a filename, see --help-explain.  This option affects -G, -g, and the generator in the GUI.");
        // Hidden option with a default of "15". Its check rejects anything below 7, so "6" is
        // refused and "7" is accepted.
        builder.option('S', "genpass-safe[=TOTAL]", null, null)
            .publish(false)
            .defaultArg("15")
            .sanity((s) -> {
                    try {
                        if ( Integer.parseInt(s) < 7 ) {
                            throw new NumberFormatException();
                        }
                    } catch (NumberFormatException e) {
                        informErrorText("Bad genpass argument", "Argument to -S must be an integer greater than 6.");
                        return null;
                    }
                    return s;
                }
                )
            ;
    }

    /**
     * Registers hashing and the two formatting options for its output. Only -H maps its argument
     * to a canonical value; the case option only lowercases, and the separator option applies no
     * check.
     */
    private void r_hashing(CommandLine.CLBuilder builder, PrintStream stream) {
        builder.option('H', "hash[=TYPE]", "Print TYPE hash/checksum for each input file; use '--hash=help' for details", "Hashes may be written to a file by using -t with an OUTFILE.")
            .multi(true)
            .exclusive(true)
            .defaultArg(() -> MessageDigestAlgorithm.DEFAULT.algorithm)
            .sanity((s) -> {
                    // "help" and "user" are passed through lowercased as keywords. Any other name
                    // is resolved by MessageDigestAlgorithm.knownHashOption, and the algorithm
                    // name it holds is returned instead of the user's spelling.
                    String optarg = s.toLowerCase(Locale.ENGLISH);
                    if ( optarg.equals("help") ||
                         optarg.equals("user") )
                    {
                        return optarg;
                    }

                    MessageDigestAlgorithm mda = MessageDigestAlgorithm.knownHashOption(optarg);
                    if ( mda != null ) {
                        return mda.algorithm;
                    }

                    informErrorText("Unknown hash", "'%s' is not a known hash type; use '--hash=help' for a list.", optarg);
                    return null;
                }
                )
            ;
        // Accepts only upper or lower, in any letter case, and stores the lowercased word.
        builder.option(space, "hash-case=CASE", null, "Display -H output in CASE ('upper' or 'lower') text.  By default, uses the stored GUI settings.")
            .sanity((s) -> {
                    String optarg = s.toLowerCase(Locale.ENGLISH);
                    if ( optarg.equals("upper") || optarg.equals("lower") ) {
                        return optarg;
                    }
                    informErrorText("Option error", "'%s' is neither upper nor lower.", optarg);
                    return null;
                }
                )
            ;
        // emptyArgAllowed(true) is needed so that --hash-sep="" reaches the option as an empty
        // separator.
        builder.option(space, "hash-sep=CHAR", null, "When formatting -H output, insert CHAR between each byte (pair of hex digits).  Pass an empty string (--hash-sep=\"\") for no separator at all.  By default, uses the stored GUI settings.")
            .emptyArgAllowed(true)
            ;
    }

    /**
     * Registers -M/--match, which may repeat. Its check accepts SYN:PAT or SYN:PAT:DIR with a
     * known syntax word, prints help when the first field is "help", and reports anything else.
     */
    private void r_match(CommandLine.CLBuilder builder, PrintStream stream) {
        builder.option('M', "match=SYN:PAT[:DIR]", null,
                       "Match files under DIR with pattern PAT according to syntax SYN, "+
                       "and include the resulting filenames as INPUTs.  "+
                       "DIR defaults to the current directory.  "+
                       "Use '--match=help' for details."
                       )
            .multi(true)
            .sanity((s) -> {
                    // The limit of 3 keeps later colons inside DIR. For example,
                    // "glob:**.jpg:C:\foo" splits into "glob", "**.jpg" and "C:\foo" (lowercased
                    // here). Lowercasing affects only these parts; the accepted value returned is
                    // the original s.
                    String[] parts = s.toLowerCase(Locale.getDefault()).split(":", 3);
                    if ( parts.length == 3 || parts.length == 2 ) {
                        // PAT must be non-empty, and DIR must be non-empty when a third part is
                        // present. For example, "g:" (parts "g" and "") and "g:*.txt:" (empty DIR)
                        // both fall through to the error.
                        if ( !parts[1].isEmpty() && (parts.length != 3 || !parts[2].isEmpty()) ) {
                            switch(parts[0]) {
                            case "glob":
                            case "g":
                            case "regex":
                            case "regexp":
                            case "r":
                                return s;
                            }
                        }
                    }

                    // Reached only when the valid-syntax test failed. "help" alone splits into one
                    // part, so it lands here; "help:x" also lands here because "help" is not a
                    // syntax word.
                    if ( parts[0].equals("help") ) {
                        stream.println();
                        stream.println(w80("This option allows Encryption Wizard to selectively add files to its initial list of inputs, based on filename patterns.  Matched files are treated as if they had been listed on the command line explicitly."));
                        stream.println("-MSYN:PAT[:DIR] or --match=SYN:PAT[:DIR] where the parameters are:");
                        stream.println("    SYN    Syntax category for matching");
                        stream.print(StringUtils.wrap("Must be either 'g[lob]' or 'r[egex[p]]', this word itself is case-insensitive.",
                                                      "\\s+", null, null, indent(11), 80));
                        stream.println("    PAT    Pattern to match, see below for case-sensitivity");
                        stream.println("    DIR    Directory to search for matches");
                        stream.print(StringUtils.wrap("Any subdirectories will be searched also.  If not given, defaults to the current working directory.",
                                                      "\\s+", null, null, indent(11), 80));
                        stream.println();
                        stream.println(w80("This option will often need to be \"quoted\" or \\e\\s\\c\\a\\p\\e\\d as appropriate for your environment.  This option is meant to be used primarily in shells with severe limitations (e.g., CMD.EXE's argument limits)."));
                        stream.println("For an explanation of the supported "+helpBoldANSI("globbing")+" syntax, see");
                        stream.println("    http://docs.oracle.com/javase/tutorial/essential/io/fileOps.html#glob");
                        stream.println("For an explanation of the supported "+helpBoldANSI("regex")+" syntax, see");
                        stream.println("    (introduction)");
                        stream.println("    http://docs.oracle.com/javase/tutorial/essential/regex/index.html");
                        stream.println("    (technical reference)");
                        stream.format ("    http://docs.oracle.com/javase/%d/docs/api/java/util/regex/Pattern.html#sum\n\n", Constants.JRE_VERSION[0]);
                        stream.println(w80("Both glob and regex matches are case-insensitive on Windows and MacOS X, and case-sensitive otherwise."));
                        stream.println(w80("While modern globbing syntax is nearly universal, there is one potential catch.  "+
                                         helpBoldANSI("All searches are recursive,")+" but the '*' symbol will not match across directory separators.  "+
                                         "For that, '**' must be used instead as in the examples below."));
                        stream.println(w80("This option can be used more than once; each option performs a separate search, "+
                                         "and the results accumulate.  All searches are in addition to any pathnames explicitly listed.  For example:"));
                        stream.println("    -Mglob:**.jpg:C:\\foo  -Mglob:*.png:C:\\bar  C:\\baz\n");
                        stream.println(w80("will start the GUI with all '.jpg' files anywhere under C:\\foo, plus all '.png' files in C:\\bar (but not in any of its subdirectories), plus all files in C:\\baz no matter their names (the normal case)."));
                        stream.println("    -Mg:**/out/*.{iso,pdf}  -Hsha256\n");
                        stream.println(w80("will print SHA-256 hashes for all ISO and PDF files located in directories named 'out' "+
                                         "which are in turn located at any depth in the current directory."));
                        stream.println(w80("For complicated patterns, consider using '--list-inputs' in a quick dry run."));
                        // The help path always ends with the localexit exception, so the error
                        // report below runs only for a first field that is neither valid nor
                        // "help".
                        throw localexit.apply(EXIT.SUCCESS);
                    }

                    informErrorText("Bad match argument", "Format of -M/--match argument must be 'SYN:PAT[:DIR]' with a syntax of 'g[lob]' or 'r[egex[p]]'.");
                    return null;
                }
                )
            ;
    }

    /**
     * Registers the passphrase sources: repeatable -p, per-file random passwords with -g, and
     * --pass-file. None of these registrations adds a sanity check.
     */
    private void r_keyPassphrases(CommandLine.CLBuilder builder, PrintStream stream) {
        builder.option('p', "pass=PASSWORD", "Specify a passphrase for encryption {+} or decryption {1}")
            .multi(true)
            ;
        builder.option('g', "randper=OUTFILE", null,
                       "For each input file with -e, generate a random password as the encryption key " +
                       "(or include it as an encryption key if others are also supplied); " +
                       "store the pairs of passwords and input filenames to OUTFILE.  " +
                       "For -a, generate and store only a single password."
                       )
            ;
        builder.option(space, "pass-file=FILE", null,
                       "Like -p but reads PASSWORD from the first line of FILE, " +
                       "after trimming leading and trailing whitespace."
                       )
            ;
    }

    /**
     * Registers the certificate PIN and the repeatable certificate-file option.
     */
    private void r_keyCertFiles(CommandLine.CLBuilder builder, PrintStream stream) {
        builder.option('P', "pin=PASSWORD", "Specify a PIN/passphrase for unlocking private X.509 certificates");
        builder.option('k', "x509=FILE", "Read X.509 certificates from FILE for encryption {+} or decryption {1}")
            .multi(true)
            ;
    }

    /**
     * Registers the repeatable keychain-loading option. The registration does no check on the .wzk
     * requirement stated in its help text.
     */
    private void r_keyKeychains(CommandLine.CLBuilder builder, PrintStream stream) {
        builder.option('y', "keychain=KEYCHAIN", "Load KEYCHAIN during startup", "KEYCHAIN must be a .wzk file.")
            .multi(true)
            ;
    }

    /**
     * Registers -t/--output. Its sanity lambda makes a bare name explicitly relative to the
     * current directory.
     */
    private void r_output(CommandLine.CLBuilder builder, PrintStream stream) {
        builder.option('t', "output=PATH", "Override default output location",
                       "PATH can always be a directory; PATH may be a file if only one file is being written.")
            .sanity((s) -> {
                    // A name with neither the platform separator nor '/' gets "." plus the
                    // separator in front. For example, "out.txt" becomes "./out.txt" on Unix and
                    // ".\out.txt" on Windows, while "dir/out.txt" and "/tmp" are returned
                    // unchanged.
                    if ( !s.contains(File.separator) && !s.contains("/") ) {
                        return "."+File.separator+s;
                    } else {
                        return s;
                    }
                }
                )
            ;
    }

    /**
     * Registers -K/--keysize. The check compares exact strings, with no trimming or case handling.
     */
    private void r_keysize(CommandLine.CLBuilder builder, PrintStream stream) {
        builder.option('K', "keysize=BITS", null,
                       "Specify key length, see --help-explain"
                       )
            .sanity((s) -> {
                    // Only the literal strings "128" and "256" pass, so a value such as "0256" or
                    // " 256" is reported as not a valid AES key length.
                    switch (s) {
                    case "128":
                    case "256":
                        return s;
                    // 192 gets its own message because it is a legal AES length that this option
                    // still refuses, with null returned just as for other rejected values.
                    case "192":
                        informErrorText("Option error", "While 192-bit is a valid key length for the AES algorithm, it is not currently supported in Encryption Wizard; you probably want 256 instead.");
                        return null;
                    }
                    informErrorText("Option error", "'%s' is not a valid AES key length", s);
                    return null;
                }
                )
            ;
    }

    /**
     * Registers -m/--meta. Its sanity check handles only the help request; a brace expression is
     * returned as-is and is not parsed here.
     */
    private void r_metadata(CommandLine.CLBuilder builder, PrintStream stream) {
        builder.option('m', "meta=FILE", "Read/store file metadata in FILE",
                       "Read metadata for encryption and archiving, store metadata for decryption and expansion.  "+
                       "When reading, FILE may be a brace-enclosed expression instead of a filename; use '--meta={help}' for details.  "+
                       "When storing, FILE follows the same rules as other OUTFILEs."
                       )
            .sanity((s) -> {
                    // The comparison ignores case, so "{HELP}" also prints the help. A plain
                    // "help" without braces does not match and is returned as a filename.
                    if ( s.equalsIgnoreCase("{help}") ) {
                        stream.println();
                        stream.println(w80("If the FILE given to the -m/--meta option is enclosed in curly braces, "+
                                         "then it is parsed as a list of metadata key-value pairs instead of an actual filename. "+
                                         "The list is separated by semicolons (and optional whitespace following the semicolon).  "+
                                         "Each pair consists of a letter specifying the metadata field, "+
                                         "a colon, and the field value.  "+
                                         "Letter keys are case-insensitive:"));
                        stream.println("    T    Title");
                        stream.println("    A    Author");
                        stream.println("    S    Subject");
                        stream.println("    K    Keywords");
                        stream.println("    C    Comments");
                        stream.println();
                        stream.println("For example:");
                        stream.println("    -m \"{T:Some Title; A:$USERNAME}\"");
                        stream.println("            This assumes a Unix-ish shell setting $USERNAME.");
                        stream.println("    -m '{C:Random keywords are funny!;K:variable-speed corn muffins}'");
                        stream.println();
                        stream.println("At least one key-value pair must be present.");
                        throw localexit.apply(EXIT.SUCCESS);
                    }
                    // Every value other than the help request, including a brace list, is returned
                    // unchanged.
                    return s;
                }
                )
            ;
    }

    /**
     * Registers -r/--secure-delete. Its lowercased argument must be on, off or excl, and "help"
     * prints the explanation and exits.
     */
    private void r_secdel(CommandLine.CLBuilder builder, PrintStream stream) {
        // With no argument the value is "on", which matches the help text's description of the
        // default when HOW is omitted.
        builder.option('r', "secure-delete[=HOW]", "Controls secure file deletion; use '--secure-delete=help' for details")
            .defaultArg("on")
            .sanity((s) -> {
                    // Lowercasing first means "EXCL" or "Off" are accepted and stored in
                    // lowercase.
                    final String optarg = s.toLowerCase(Locale.ENGLISH);
                    switch(optarg) {
                    case "on":
                    case "off":
                    case "excl":
                        return optarg;
                    case "help":
                        stream.println();
                        stream.println(w80("This option controls the use of secure deletion whenever Encryption Wizard needs to remove a file."));
                        stream.println("-rHOW/--secure-delete[=HOW] where HOW is one of:");
                        stream.println("    off    Disable secure deletion:");
                        stream.print(StringUtils.wrap("Plain old file unlinking by the operating system.",
                                                      "\\s+", null, null, indent(11), 80));
                        stream.println("    on     Enable secure deletion:");
                        stream.print(StringUtils.wrap("See below for details.  This is the default when 'HOW' is not specified.",
                                                      "\\s+", null, null, indent(11), 80));
                        stream.println("    excl   Exclusive action:");
                        stream.print(StringUtils.wrap("Immediately delete all files listed on the command line using secure deletion, "+
                                                      "then exit.  Encryption Wizard will perform no other actions, "+
                                                      "including showing the main GUI.",
                                                      "\\s+", null, null, indent(11), 80));
                        stream.println("    help   Show this text and exit.\n");

                        stream.println(w80("The approach here is often described as \"NISPOM\" or \"DoD 5220.22-M\" but that directive does not in fact specify implementation methods.  This approach actually is described in the DSS (Defense Security Service) Clearing and Sanitization Matrix as \"method D\":  overwriting the contents with a zero (0x00), overwriting with its bitwise complement (0xFF), then overwriting with a random value."));
                        stream.println(w80("Encryption Wizard builds a secure hash signature for the random data being written during the third pass.  Then it performs a 4th read-only pass over the data to verify the signature; if they do not match, then it is highly likely that either your storage hardware is failing or your system has already been compromised.  If the signatures match, only then is the file finally deleted."));
                        // The exit code shown in this text is read from EXIT.SECDELETE.value(), so
                        // the printed number always matches the enum.
                        stream.println(w80("In the case of --secure-delete=excl the exit code will be zero if all files are successfully erased and removed, or "+EXIT.SECDELETE.value()+" if there are any errors.  Files are left behind on error to permit investigation by the user."));
                        stream.println(w80("It should be noted that all file overwriting approaches such as this one meet the DSS criteria for \"clearing\" only.  THIS DOES NOT QUALIFY AS SANITIZING THE FILE, as we are neither degaussing nor physically destroying the storage media."));

                        // As with the other help branches, the switch never falls out of this
                        // case, because the localexit exception is thrown here.
                        throw localexit.apply(EXIT.SUCCESS);
                    }
                    informErrorText("Option error", "'%s' is not a secure deletion option", optarg);
                    return null;
                }
                )
            ;
    }

    /**
     * Registers the hidden --file option. Instead of a sanity check it has an on-seen handler that
     * runs the Diag utility as soon as the option is encountered.
     */
    private void r_diag(CommandLine.CLBuilder builder, PrintStream stream) {
        builder.option(space, "file", null, "Run the Diag file(1)-style utility, then exit.")
            .publish(false)
            .done()
            .regOnSeen((opt, optarg, args, optlist) -> {
                    EXIT code = EXIT.SUCCESS;
                    try {
                        // The handler's args are passed straight to Diag.main as its own argument
                        // array.
                        Diag.main(args);
                    } catch (IOException e) {
                        // Only an IOException is caught. It is printed in the form "[class]:
                        // <<message>>", with String.valueOf turning a null message into "null",
                        // and the exit code becomes HARDFAIL.
                        stream.format(Locale.ENGLISH, "[%s]: <<%s>>", e.getClass().getCanonicalName(), String.valueOf(e.getMessage()));
                        code = EXIT.HARDFAIL;
                    }
                    // The handler never returns normally: it always throws the localexit
                    // exception, with SUCCESS or HARDFAIL depending on whether Diag.main raised an
                    // IOException.
                    throw localexit.apply(code);
                }
                )
            ;
    }

    /**
     * Registers the hidden -w and -l letters. Each has an on-seen handler that reports a message
     * explaining the change and then returns false.
     */
    private void r_prev_unsupported(CommandLine.CLBuilder builder, PrintStream stream) {
        builder.option('w', null, null)
            .publish(false)
            .done()
            .regOnSeen((opt, optarg, args, optlist) -> {
                    informErrorText("Unsupported option",
                                    "The -w option is no longer supported. "+
                                    "In fact, we believe it to be unused in real-world applications.  "+
                                    "If you have a need for this functionality, please contact us at <%s>.",
                                    "outreach@support.example");
                    // The handler returns false after the message has been reported.
                    return false;
                }
                )
            ;
        builder.option('l', null, null)
            .publish(false)
            .done()
            .regOnSeen((opt, optarg, args, optlist) -> {
                    informErrorText("Unsupported option",
                                    "The -l option is no longer needed; Encryption Wizard no longer removes its input files by default.  "+
                                    "You can use the '-D/--delete-inputs' option to remove files after processing, "+
                                    "and the '-r/--secure-delete' option to modify that behavior.  "+
                                    "Feedback on this change is welcomed at <%s>.",
                                    "outreach@support.example");
                    return false;
                }
                )
            ;
    }

    /**
     * Attaches three help callbacks to the prepared line and returns that same line: a prologue
     * that depends on verbosity, a fixed epilogue with the legend, and the long explain text.
     */
    private final CommandLine set_help_texts(CommandLine line) {
        return line
            .setHelpPrologue((stream, verbose) -> {
                    stream.println();
                    // The INPUT and OUTFILE explanations appear only in verbose help; non-verbose
                    // help gets just the leading blank line.
                    if ( verbose ) {
                        stream.println(StringUtils.wrap("Each INPUT may be a regular file or a directory.  "+
                                                        "Regular files are used directly, directories are recursively expanded.  "+
                                                        "If a regular file INPUT name starts with '@' then its contents will replace that '@file' on the command line; "+
                                                        "see '--help-explain' for more."));

                        stream.println(StringUtils.wrap("Any filename described below as 'OUTFILE' supports additional syntax.  "+
                                                        "If an OUTFILE name is prefixed with a '+' then it will be appended to instead of overwritten.  "+
                                                        "If OUTFILE is simply '-' then the text will be written to standard output."));
                    }
                }
                )
            .setHelpEpilogue((stream, verbose) -> {
                    stream.println("{+} if option is specified more than once, arguments will accumulate rather\n    than each instance replacing the previous one");
                    stream.println("{1} option can be specified only once");
                    stream.println(" *  option is a primary action");
                    stream.println();
                    stream.println(StringUtils.wrap("Only one primary action may be specified at a time. "+
                                                    "If no primary action is specified, "+
                                                    "starts the GUI (and adds any INPUTs). "+
                                                    "Use '--help-explain' for more information about command line options."));
                }
                )
            .setHelpExplain((PrintStream stream) -> {
                    stream.println();
                    stream.println("No distinction is made between short and long options.  They can be");
                    stream.println("intermixed freely:");
                    stream.println("\t-x --output=../../expanded -q\n");
                    stream.println("Some options take arguments:");
                    stream.println("\t--option=ARG\targument is mandatory");
                    stream.println("\t--option[=ARG]\targument is itself optional and will have a default\n");
                    stream.println("Mandatory arguments to long options are mandatory for short options too:");
                    stream.println("\t--pass=MYPASSWORD   <==>   -p MYPASSWORD\n");
                    stream.println("Short options without arguments can be combined into a group:");
                    stream.println("\t-c -o -e   <==>   -coe\n");
                    stream.println("Be careful with grouping short options taking optional arguments:");
                    stream.println("\t-ox        <==>   '-o' and '-x' (with '-x' taking its default arg)");
                    stream.println("\t-x o       <==>   '-x' with its default arg, followed by 'o' as");
                    stream.println("\t                  a filename argument; probably not what you want");
                    stream.println("\t-xo        <==>   '-x' with an argument of 'o'");
                    stream.println("When in doubt, use the long form.\n");
                    stream.println("Long options can be abbreviated if the result is unambiguous:");
                    stream.println("\t--verbos   <==>   --verbose");
                    stream.println("\t--verbo    <==>   --verbose");
                    stream.println("\t--verb     <==>   --verbose");
                    stream.println("\t--ver      <==>   error, is that --verbose or --version?\n");
                    stream.println("Option arguments containing spaces or other special punctuation should be\nescaped or quoted, as appropriate for your environment:");
                    stream.println("\tmaybe -t \"C:\\My Work\\My Files\"");
                    stream.println("\tor    -t \"C:\\\\My Work\\\\My Files\"");
                    stream.println("\tor    \"-t C:\\My Work\\My Files\"\n");
                    stream.println(w80("Specifying a command file (with \"@FILE\") reads all of FILE "+
                                     "as additional parameters to Encryption Wizard, whether they are "+
                                     "additional options or input pathnames.  "+
                                     "Contents of command files are separated by whitespace.  "+
                                     "Quoting, backslash escaping, and recursive @FILE options are all "+
                                     "supported; see the User's Guide."));
                    stream.println("Option processing can be halted early by an isolated double-dash.  Any\nsubsequent parameters will be treated as input pathnames unconditionally:");
                    stream.println("\t--encrypt --pass=whatever -- -file-with-strange-name.txt\n");
                    stream.println("Options marked with '{+}' can be repeated as appropriate:");
                    stream.println("\t--hash=md5 --hash=sha256 --hash=sha512\n");
                    stream.print(w80("The exit value will be 0 in the case of successful operations, "+
                                     "or a positive number in the case of errors.  If an error occurs but "+
                                     "-q has been specified, then the only way to determine which error it was is by the exit value:"));
                    // The exit-code table is built by walking EXIT.values(), so every constant
                    // appears, in declaration order, with its value and its user explanation.
                    for ( EXIT e : EXIT.values() ) {
                        stream.format("\t%d\t%s\n", e.value(), e.user_explanation_code());
                    }
                    stream.print('\n');
                    stream.println(w80("The -u/--usermode option overrides the type of console interaction and output.  This is typically not needed, and is provided for backwards compatability and unusual situations."));
                    stream.println(w80("The -K/--keysize option overrides the choice of AES key length.  The default is to use the stored value from the GUI's advanced options settings (the equivalent of either -K128 or -K256, depending on the edition of Encryption Wizard).  Specifying anything higher than -K128 requires special JRE files as described in the User's Guide."));
                    stream.print(w80("The -G/--genpass option defaults to using the same parameters as the GUI would have used; "+
                                     "if you have not saved special defaults in the GUI, the built-in parameters for your edition will be used.  "+
                                     "New parameters may be substituted with --genpass-param=FILE, where FILE has the same format as the saved 'passgen.conf' file.  FILE may also "+
                                     "be a brace-enclosed expression instead of a filename, of the form '{TOTAL,MINUPPER,MINLOWER,MINSPECIAL,MINDIGITS}' "+
                                     "where specifying 0 as a minimum disables that class, for example,"));
                    stream.println("\t--genpass-param='{12,2,2,0,1}'   <==> no specials at all");
                    stream.println(w80("Note that not every parameter can be changed via brace expressions.  "+
                                     "Be aware that if your custom edition of Encryption Wizard enforces parameter minimums, they will still apply when --genpass-param is used."));
                }
                )
            ;
    }

    /**
     * Returns the parsed options paired with the remaining non-option arguments. If argv is empty,
     * parsing is skipped and an empty result is paired with the same array.
     */
    SysUtils.Pair<CommandLine.Results, String[]> parseArgs(CommandLine line, String[] argv, String envname) {
        // For an empty argv, the result comes from CommandLine.Results.emptyCommandLine() instead
        // of from the line, and line.parse is not called.
        if ( argv.length == 0 ) {
            return SysUtils.Pair.mkpair(CommandLine.Results.emptyCommandLine(), argv);
        }

        try {
            // localexit is passed to parse so the parser can end the run in the same way the help
            // branches above do.
            String[] rest = line.parse(argv, envname, localexit);
            return SysUtils.Pair.mkpair(line.getSeenOptions(), rest);
        } catch (IllegalArgumentException e) {
            // report the first non-empty message found along the cause chain
            String msg = null;
            Throwable cur = e;
            // The loop follows the cause chain until it finds a non-empty message. For example, an
            // exception with a null message whose cause says "Unknown option" yields "Unknown
            // option". If no link has a message, msg is null or empty when the loop ends.
            while ( cur != null && ((msg = cur.getMessage()) == null || msg.isEmpty()) ) {
                cur = cur.getCause();
            }
            // The message line is printed only if some exception in the chain had text; the help
            // and exit below happen in either case.
            if ( !(msg == null || msg.isEmpty()) ) {
                System.err.print("IllegalArgumentException while parsing command line:  ");
                System.err.println(msg);
            }
            // The full help goes to standard error, so the usage text appears next to the error
            // message instead of on standard output.
            line.print_help(System.err, envname, null);
            System.err.println(EXIT.CMDLINE_PARSE.formatted_reason());
            // Exits the JVM with the CMDLINE_PARSE code after printing its formatted reason.
            System.exit(EXIT.CMDLINE_PARSE.value());
            // The compiler does not know that System.exit ends the method, so this rethrow is what
            // satisfies its requirement that the method return or throw.
            throw e;
        }
    }


    /**
     * Wraps text in the ANSI bold code (ESC[1m) and the reset code (ESC[0m). The only case that
     * returns plain text is Windows with no TERM variable set, where such codes would show as raw
     * characters.
     */
    private String helpBoldANSI(String s) {
        if ( osName.equals("windows") && System.getenv("TERM") == null ) {
            return s;
        }

        return "\033[1m"+s+"\033[0m";
    }

    /**
     * Passes 80 to StringUtils.wrap as the width for the help paragraphs, so they are laid out for
     * an 80-column terminal.
     */
    private String w80(String s) {
        return StringUtils.wrap(s, Integer.valueOf(80));
    }

    /**
     * Joins repetitions copies of str with no separator, so a count of 0 gives an empty string. A
     * negative count makes Collections.nCopies throw IllegalArgumentException.
     */
    private String reps(String str, int repetitions) {
        return String.join("", Collections.nCopies(repetitions, str));
    }

    /**
     * Builds a run of spaces used as the hanging indent for wrapped help text. For example,
     * indent(11) lines text up under entries like "    off    ", which are 4 + 3 + 4 = 11
     * characters wide.
     */
    private String indent(int count) {
        return reps(" ", count);
    }

    /**
     * Every option error in this class goes through this helper, which forwards the type, the
     * format text and its arguments unchanged to InformInquire.informErrorText.
     */
    private void informErrorText(String errtype, String errtext, Object... extra) {
        InformInquire.informErrorText(errtype, errtext, extra);
    }

}
