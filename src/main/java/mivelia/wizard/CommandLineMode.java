package mivelia.wizard;

import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.crypto.MessageDigestAlgorithm;
import mivelia.crypto.MessageDigestSource;
import mivelia.crypto.SecureRandomSource;
import mivelia.io.EWFile;
import mivelia.io.SecureEraser;
import mivelia.io.WzdCallbackHandler;
import mivelia.io.WzdException;
import mivelia.io.WzdMeta;
import mivelia.io.WzdTransformer;
import mivelia.io.console.ConsoleException;
import mivelia.io.console.TextDevice;
import mivelia.io.console.TextDevices;
import mivelia.ui.bits.PostProcInputHandling;
import mivelia.util.EscrowKeyManager;
import mivelia.util.FileUtils;
import mivelia.util.KeyStoreUtils;
import mivelia.util.Pass;
import mivelia.util.PassGenSettings;
import mivelia.util.PasswordGenerator;
import mivelia.util.task.Job;
import mivelia.util.task.JobManager;
import mivelia.wizard.ii.InformInquire;
import mivelia.wizard.prefs.ConfigManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Consumer;

/**
 * This is the codepath for running EncryptionWizard in command-line mode.
 *
 */
public class CommandLineMode {

    /**
     * This shared empty array serves both as the toArray argument and as the value meaning "no
     * passphrases". Having zero length, it can never hold an element.
     */
    private final static Pass[] EPA = new Pass[0]; // N.B.:  immutable!

    // The parsed command line
    private static CommandLine.Results cliFlags = null;

    private static ConfigManager confMgr = null;

    // Whether to talk or not.
    private static boolean talking_p = true;

    private static TextDevice io;

    // Crypto provider.
    private static Hut8 g_crypto = null;

    /**
     * Never null; it starts and falls back to EPA. Callers turn an empty list into null before
     * handing it to a transformer.
     */
    private static Pass[] g_passphrases = EPA;
    private static PublicKey[] g_publickeys = null;
    private static KeyPair g_privatekey = null;

    // Reference to the JobManager kept updated of the current transform.
    private static JobManager g_job_manager = null;

    // Metadata object used for encryption or in or out, set by "meta"
    private static WzdMeta g_metadata_in = null;
    private static FileUtils.NamedOpenFile g_metadata_out = null;

    // Are we going to overwrite output files?
    private static Constants.UserChoice g_overwrite = null;

    // Store the destination set by any of -o, -a, or -x.
    // It's "best evidence", whatever is set by one of those gets here.
    private static String g_destination = null;

    // Password generator parameters, fetched earlier on
    private static PassGenSettings g_passgen_set = null;

    // Components of the randper file. . .
    private static PasswordGenerator g_randper_passgen = null;
    private static FileUtils.NamedOpenFile g_randper_output = null;

    // Increment printout for encryption
    private static int g_lastPercentPrinted = 0;

    // Count of files skipped due to not overwriting and files failed
    private static int g_skippedCount = 0;
    private static int g_failedCount = 0;

    // Entry point for command-line mode.  Exits the program on failure.
    public static void startCLI(final CommandLine.Results cli, final Job<List<EWFile>> job, final Hut8 crypto) {
        try {
            // A false result, meaning the actions ran but failed, exits with HARDFAIL.
            if (!doStart(cli, job.getNT(), crypto)) {
                EncryptionWizard.exit(EncryptionWizard.EXIT.HARDFAIL);
            }
        } catch (ConsoleException e) {
            exithard(e);
        } catch (CLIException e) {
            // a CLIException without a message means the user cancelled
            if (e.getMessage() == null) {
                EncryptionWizard.exit(EncryptionWizard.EXIT.CANCEL);
            }
            exithard(e);
        }
    }

    private static void exithard(final Exception e) {
        InformInquire.informErrorText("Unrecoverable error", e.getMessage());
        if (cliFlags.seen("log")) {
            EncryptionWizard.logFailure("Unrecoverable error", e);
        }
        EncryptionWizard.exit(EncryptionWizard.EXIT.HARDFAIL);
    }

    // Internal.  Throws exceptions for fatal command-line errors.
    private static boolean doStart(final CommandLine.Results cli, final List<EWFile> inputs,
            final Hut8 crypto) {
        confMgr = ConfigManager.getPreferences();
        cliFlags = cli;
        g_crypto = crypto;
        // setup talking, put the source and sink in
        talking_p = InformInquire.CURRENT() != InformInquire.Interactivity.ATTIC;
        if (talking_p) {
            io = TextDevices.defaultTextDevice();
        } else {
            io = TextDevices.streamDevice(Constants.nullsource(),
                    Constants.nullsink());
        }
        g_passgen_set = getPassGenSettings(cliFlags.argFor("genpass-param"),
                cliFlags.seen("genpass-safe"),
                cliFlags.argFor("genpass-safe"));
        g_destination = cliFlags.seen("output") ? cliFlags.argFor("output") : null;
        if (inputs.size() < 1 || cliFlags.seen("genpass")) {
            // Without input files, only password generation can be done.
            if (cliFlags.seen("genpass")
                    || cliFlags.seen("genpass-safe")) {
                // --genpass-safe alone, or --genpass without an argument, generates one password.
                int genpass = 1;
                try {
                    String _tmp = cliFlags.argFor("genpass");
                    if (_tmp != null) {
                        genpass = Integer.parseInt(_tmp);
                        if (genpass < 1) {
                            // Zero and negative counts get the same message as non-numeric text.
                            throw new NumberFormatException();
                        }
                    }
                } catch (NumberFormatException e) {
                    throw new CLIException("Argument to --genpass must be a positive integer.");
                }
                return doGenPass(genpass, g_passgen_set, g_crypto);
            }
            // else bail on this one:
            InformInquire.informErrorText("Argument error",
                    "No input files given!");
            EncryptionWizard.exit(EncryptionWizard.EXIT.CMDLINE_PARSE);
        }
        // Handle non-mutually exclusive options first...        
        if (cliFlags.seen("hash")) {
            String format = "%1$s: %2$s%n";
            boolean doiterate = false;
            // Seen once, verbose adds the algorithm in brackets. Seen twice, it also prints full
            // paths instead of stored names. Three or more falls back to the plain "name: hash"
            // form.
            switch (cliFlags.times_seen("verbose")) {
                case 2:
                    doiterate = true;
                    // fall through
                case 1:
                    format = "%1$s [%3$s]: %2$s%n";
                    break;
                default:
                    break;
            }

            // A "-" here redirects to the same device as is used for interactive io.
            if (g_destination == null
                    || g_destination.equals("./-")
                    || g_destination.equals(".\\-")) {
                g_destination = "-";
            }
            PrintWriter pw;
            try {
                pw = FileUtils.openOUTFILE(g_destination).writer;
            } catch (IOException e) {
                throw new CLIException("Failed to open '%s' for writing:  %s",
                        g_destination, Log.d(e));
            }
            // The writer is closed when hashing ends, which also does the flush that doFileHashes
            // leaves to its caller.
            try (PrintWriter hash_target = pw) {
                return doFileHashes(cliFlags.argsFor("hash"), inputs, hash_target, format, doiterate);
            }
        }
        // Only "excl" means secure-delete alone, without a transform. Otherwise the flag sets
        // secureErase on the transform.
        if (cliFlags.seen("secure-delete")
                && cliFlags.argFor("secure-delete").equals("excl")) {
            // The failure callback does nothing because the list is not used afterwards.
            if (!doSecDelete(inputs, io.writer(), g_crypto, g_crypto, (final EWFile ef) -> {
            }, talking_p)) {
                EncryptionWizard.exit(EncryptionWizard.EXIT.SECDELETE);
            }
            return true;
        }
        WzdTransformer.Mode mode;
        // When several primary actions are given, archive wins, then decrypt, then encrypt, then
        // expand.
        if (cliFlags.seen("archive")) {
            mode = WzdTransformer.Mode.ARCHIVE;
        } else if (cliFlags.seen("decrypt")) {
            mode = WzdTransformer.Mode.DECRYPT;
        } else if (cliFlags.seen("encrypt")) {
            mode = WzdTransformer.Mode.ENCRYPT;
        } else if (cliFlags.seen("expand")) {
            mode = WzdTransformer.Mode.EXPAND;
        } else {
            throw new CLIException("Command-line mode activated without a primary action option!");
        }

        // 1 - passphrases are ignored in favor of the X.509 private key
        int x509_only = 0;
        PublicKey[] x509_keys = null;
        if (cliFlags.seen("x509")) {
            // When enciphering, every --x509 file supplies a recipient public key; otherwise only
            // the first argument names the keystore.
            if (mode.isEnciphering()) {
                x509_keys = accessPublicKeys(cliFlags.argsFor("x509"));
            } else {
                // Only need one key here . . .
                g_privatekey = accessPrivateKey(cliFlags.argFor("x509"));
                // Ok, now we need to see if passphrase decryption was also selected, so we'll not prompt
                // for them later . . .  no need to give people a headache.
                if (cliFlags.seen("pass") || cliFlags.seen("pass-file")) {
                    x509_only = 1;
                    g_passphrases = EPA;  // disable any passphrases, we have decipherable X.509
                    if (talking_p) {
                        io.printf("Warning:  ignoring passphrases in favor of X.509 certificate%n");
                    }
                }
            }
        }
        if (mode.isEnciphering()) {
            // This runs even without --x509 (a null argument), so escrow keys can still be added
            // to the recipient set.
            g_publickeys = gatherPublicKeys(x509_keys);
        }

        // Only the short -o flag turns on overwriting; otherwise existing outputs are never
        // overwritten. The callback handler returns this same value.
        g_overwrite = cliFlags.seen(Character.valueOf('o')) ? Constants.UserChoice.ALWAYS : Constants.UserChoice.NEVER;
        if (cliFlags.seen("meta")) {
            final String meta_str = cliFlags.argFor("meta");
            // A leading brace marks an inline expression; anything else is a file name.
            if (meta_str.charAt(0) == '{') {
                // direct de-encoding version, only for encryption
                if (!mode.isEnciphering()) {
                    throw new CLIException("Brace-expression metadata is only used for constructing new metadata (encrypting or archiving).");
                }
                try {
                    g_metadata_in = WzdMeta.newFromExpression(meta_str);
                } catch (Exception e) {
                    throw new CLIException("Failed to parse metadata expression, " + Log.d(e), e);
                }
            } else {
                // For encryption the metadata is read from the file; for
                // decryption the file is opened for metadata output.
                if (mode.isEnciphering()) {
                    // De-encode the metadata from a file.
                    Path metafn = Paths.get(meta_str);
                    if (!Files.isReadable(metafn)) {
                        if (talking_p) {
                            io.printf("Metadata requested from '%s' but that file cannot be opened for reading!%n", meta_str);
                        }
                        return false;
                    }
                    g_metadata_in = WzdMeta.newFromFile(metafn);
                } else {
                    try {
                        g_metadata_out = FileUtils.openOUTFILE(meta_str);
                        // checkOpen can throw after g_metadata_out was assigned, so the message
                        // prefers the opened pathname when one exists.
                        g_metadata_out.checkOpen();
                    } catch (IOException e) {
                        io.printf("could not open '%s' for metadata output:  %s%n",
                                g_metadata_out != null ? g_metadata_out.pathname.toString() : meta_str, Log.d(e));
                        return false;
                    }
                }
            }
        }
        if (mode.isEnciphering() && cliFlags.seen("randper")) {
            try {
                g_randper_output = FileUtils.openOUTFILE(cliFlags.argFor("randper"));
                g_randper_output.checkOpen();
            } catch (IOException e) {
                io.printf("Could not open '%s' for password output:  %s%n",
                        g_randper_output != null ? g_randper_output.pathname.toString() : cliFlags.argFor("randper"),
                        Log.d(e));
                return false;
            }
            try {
                // One generator is built here and shared by doEncrypt and doArchive.
                g_randper_passgen = new PasswordGenerator(g_passgen_set, g_crypto);
            } catch (WzdException e) { // cannot get SRBG
                throw new CLIException("Random number generator failure!", e);
            }
        }
        // Prompt for a password when no other source of keys was given.
        char[] guess1 = null;
        // Prompting happens only when talking and no other key source was given. A silent run with
        // no sources goes on with an empty passphrase list.
        if (talking_p && !cliFlags.seen("pass") && !cliFlags.seen("pass-file") && !cliFlags.seen("x509") && !cliFlags.seen("randper")) {
            boolean do_another_try = false;
            if (System.console() == null) {
                InformInquire.informErrorText("Console warning", "Pseudoterminals don't support proper passphrase masking.  We'll try to kludge it...");
            }
            if (mode.isEnciphering()) {
                // An empty entry asks again. The flag is never reset, so once any empty entry has
                // been seen, the next empty one cancels. A mismatch repeats both prompts.
                while (1 == 1) {
                    guess1 = io.readPassword("Enter password: ");
                    char[] guess2 = null;
                    if (guess1 == null || guess1.length == 0) {
                        if (do_another_try) {
                            // a second empty passphrase cancels
                            io.writer().println();
                            // A CLIException without a message is how cancellation is signalled;
                            // startCLI turns it into the CANCEL exit.
                            throw new CLIException();
                        }
                        do_another_try = true;
                        InformInquire.informErrorText("Password error", "Empty passphrases aren't allowed.  (Enter an empty passphrase again to cancel and exit the program.)");
                        continue;
                    }
                    guess2 = io.readPassword("Verify password: ");
                    if (!Arrays.equals(guess1, guess2)) {
                        io.printf("Passwords do not match!%n");
                        continue;
                    }
                    if (guess2 != null) {
                        Pass.zap(guess2);
                    }
                    break;
                }
            } else {
                // Decryption reads a single prompt with no verification. An empty entry is
                // reported and skipped in buildPassphraseList.
                guess1 = io.readPassword("Enter password: ");
            }
        }
        if (x509_only == 0) {
            g_passphrases = buildPassphraseList(passArgs(), guess1);
        }
        Pass.zap(guess1); // this may be null

        // Cull the file list.
        for (ListIterator<EWFile> ii = inputs.listIterator(); ii.hasNext();) {
            EWFile f = ii.next();
            // ARCHIVE has no case here, so directories are kept for it. The other modes drop every
            // entry that is not a regular file.
            switch (mode) {
                case ENCRYPT:
                case DECRYPT:
                case EXPAND:
                    if (!f.isFile()) {
                        ii.remove();
                    }
                    break;
            }
        }

        // And now can finally get to doing something. . .
        boolean successp = false;
        // On failure or on an exception, the job manager of the most recent transform is stopped.
        // Only the last one is held.
        try {
            switch (mode) {
                case ARCHIVE:
                    String dto = cliFlags.argFor("archive");
                    if (dto != null) {
                        // Appends the extension once: "out" becomes "out.wza" and "out.wza" stays
                        // as it is. With no argument, the -o destination stands.
                        if (dto.endsWith(".wza")) {
                            g_destination = dto;
                        } else {
                            g_destination = dto + ".wza";
                        }
                    }
                    successp = doArchive(inputs);
                    break;
                case DECRYPT:
                    successp = doDecrypt(inputs);
                    break;
                case ENCRYPT:
                    successp = doEncrypt(inputs);
                    break;
                case EXPAND:
                    String fto = cliFlags.argFor("expand");
                    if (fto != null) {
                        g_destination = fto;
                    }
                    successp = doExpand(inputs);
                    break;
            } // end switch mode
        } finally {
            if (!successp && g_job_manager != null) {
                g_job_manager.shutdownNow();
            }
        }
        return successp;
    } // end doStart

    /**
     * The -p passphrases, then the first line (trimmed) of the --pass-file file.
     */
    private static List<String> passArgs() {
        List<String> all = new ArrayList<>();
        if (cliFlags.seen("pass")) {
            all.addAll(cliFlags.argsFor("pass"));
        }
        if (cliFlags.seen("pass-file")) {
            String fn = cliFlags.argFor("pass-file");
            try (BufferedReader br = Files.newBufferedReader(Paths.get(fn))) {
                String line = br.readLine();
                all.add(line == null ? "" : line.trim());
            } catch (IOException | InvalidPathException e) {
                throw new CLIException("Cannot read passphrase file '%s':  %s", fn, Log.d(e));
            }
        }
        return all;
    }

    /**
     * Command-line passphrases come first and the prompted one last. Empty entries are reported
     * and skipped. With none left, EPA is returned, so the result is never null.
     */
    private static Pass[] buildPassphraseList(final List<String> fromargs, final char[] fromprompt) {
        // make a copy of all the passwords given from the command line
        final String ecp = "Empty passphrases not allowed; SKIPPING the empty one and continuing.";
        ArrayList<Pass> guesses = new ArrayList<>();
        if (fromargs != null) {
            for (String passguess : fromargs) {
                if (passguess.isEmpty()) {
                    InformInquire.informErrorText("Passphrase", ecp);
                    continue;
                }
                guesses.add(Pass.mkpass(passguess));
            }
        }
        if (fromprompt != null) {
            if (fromprompt.length == 0) {
                InformInquire.informErrorText("Passphrase", ecp);
            } else {
                guesses.add(Pass.mkpass(fromprompt));
            }
        }
        return guesses.toArray(EPA);
    }

    // Performs a secure-delete on the given list of files (Paths).
    // Returns false if there was a failure, true if no error occurred.
    // If a file could not be removed, onFailure is called and should accept an EWFile parameter;
    // this call can be a no-op or a removal from a list.
    // If verbose is true the name of each file is printed before its deletion, followed by either
    // " done" or " failed and skipped".
    // SecRand and digester are only used for the erasure process.
    static boolean doSecDelete(final Collection<EWFile> collection,
            final PrintWriter pw,
            final SecureRandomSource rand,
            final MessageDigestSource hasher,
            final Consumer<EWFile> onFailure,
            final boolean verbose) {
        // Both sources are obtained before any file is touched, so a missing generator or digest
        // fails before anything is deleted.
        final SecureRandom sr_;
        try {
            sr_ = rand.getSecureRandom();
        } catch (GeneralSecurityException e) {
            pw.format("No pseudorandom number generator available:  %s", e.getMessage());
            return false;
        }
        final MessageDigest md;
        try {
            md = hasher.getMessageDigest(MessageDigestAlgorithm.SHA1.algorithm);
        } catch (GeneralSecurityException e) {
            pw.format("No hashing digest available:  %s", e.getMessage());
            return false;
        }
        SecureEraser se = new SecureEraser(sr_, md, null);
        if (verbose) {
            se.addPropertyChangeListener("percent_complete", new PropertyChangeListener() {
                @Override
                public void propertyChange(java.beans.PropertyChangeEvent e) {
                    // The event carries a fraction; for example, 0.25 prints " 25.0%...".
                    double val = 100.0 * (Double) e.getNewValue();
                    pw.format(" %.1f%%...", val);
                }
            }
            );
        }
        // sort in reverse order so contents are erased before their directories
        ArrayList<EWFile> directories = new ArrayList<>(collection);
        // The list is sorted in descending natural order of EWFile. The existing comment depends
        // on that ordering putting a directory's contents ahead of the directory itself.
        directories.sort(Comparator.<EWFile>reverseOrder());
        boolean allokay = true;
        for (EWFile f : directories) {
            final Path nx = f.getFullPath();
            if (verbose) {
                pw.print(nx.toString() + "...");
            }
            boolean ok = false;
            // ERRORSOFT on a path that no longer exists prints no reason.
            switch (se.secureErase(nx, true)) {
                case CANCEL:
                    pw.format("(cancel)");
                    break;
                case OKAY:
                    ok = true;
                    break;
                case UNKNOWN:
                case ERRORHARD:
                    pw.format("(I/O error)");
                    break;
                case ERRORSOFT:
                    if (Files.isDirectory(nx)) {
                        pw.format("(directory not empty)");
                    } else if (Files.exists(nx)) {
                        pw.format("(bad permissions)");
                    }
                    break;
            }
            if (verbose) {
                pw.println(ok ? " done" : " failed and skipped");
                pw.flush();
            }
            if (!ok) {
                onFailure.accept(f);
            }
            // A failure does not stop the loop; the result is false if any file failed.
            allokay = allokay && ok;
        }
        return allokay;
    } // end doSecDelete

    // Output to pw should be flushed by the caller.
    // viewer is a format string given three "%s" arguments, file name, hash value, and algorithm:
    //      String viewer = "%1$s [%3$s]: %2$s%n";
    // Returns false on an algorithm configuration problem or an interruption.  If a file cannot
    // be read, an entry is written to pw with the failure and the result is false as well.
    private static boolean doFileHashes(final List<String> algs,
            final Collection<EWFile> collection,
            final PrintWriter pw,
            final String viewer,
            final Boolean fullnames) {
        // we'll make a local copy of the list for normalization
        List<String> normalized_algs = new LinkedList<>(algs);
        // this is our set of MessageDigestAlgorithm objects
        List<MessageDigestAlgorithm> mds = MessageDigestAlgorithm.algsByNames(normalized_algs);
        // Any nulls in mds is an error.
        for (ListIterator mdi = mds.listIterator(); mdi.hasNext();) {
            MessageDigestAlgorithm failure = (MessageDigestAlgorithm) mdi.next();
            if (failure == null) {
                // resolution of the failed-out string; "mds" and "normalized_algs" share indices
                String badname = normalized_algs.get(mdi.previousIndex());
                pw.printf("Hash algorithm '%s' passed safety processing but failed to be found!%n", badname);
                return false;
            }
        }
        if (!mds.isEmpty()) {
            boolean okay = true;
            // note that all messages from here are NOT LOCALIZED
            for (EWFile f : collection) {
                // Entries that are not regular files are skipped silently and do not count as
                // failures.
                if (!f.isFile()) {
                    continue;
                }
                List<byte[]> hv_list;
                try {
                    hv_list = MessageDigestAlgorithm.hashmulti(mds, f.getFullPath());
                } catch (IOException e) {
                    pw.printf("File '%s' could not be read for hashing, skipping:  %s%n", f.getStoredName(), Log.d(e));
                    okay = false;
                    continue;
                } catch (InterruptedException e) {
                    pw.printf("Interrupted%n");
                    return false;
                }
                String fname = fullnames ? f.getFullPath().toString() : f.getStoredName();
                List<String> hvals = MessageDigestAlgorithm.format(hv_list);
                for (int ii = 0; ii < mds.size(); ii++) {
                    String r = hvals.get(ii);
                    // A null entry is printed as "<algorithm> Unavailable" instead of failing the
                    // run.
                    if (r == null) {
                        r = mds.get(ii).algorithm + " Unavailable";
                    }
                    pw.printf(viewer, fname, r, mds.get(ii).algorithm);
                }
            }
            return okay;
        } else {
            pw.printf("No hashing algorithms were loaded, nothing to do!%n");
            return false;
        }
    } // end doFileHashes

    private static PublicKey[] accessPublicKeys(final List<String> x509fn) {
        PublicKey[] retval = new PublicKey[x509fn.size()];
        for (int ii = 0; ii < retval.length; ii++) {
            retval[ii] = accessPublicKey(x509fn.get(ii));
        }
        return retval;
    }

    private static PublicKey accessPublicKey(final String x509fn) {
        PublicKey puk;
        File x509file = new File(x509fn);
        if (!x509file.canRead()) {
            throw new CLIException("Cannot open public key X.509 file '%s' for reading", x509fn);
        }
        try {
            try (FileInputStream x509fi = new FileInputStream(x509file)) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate cert = cf.generateCertificate(x509fi);
                puk = ((X509Certificate) cert).getPublicKey();
                io.printf("Loaded certificate from %s%n", x509file);
            }
        } catch (FileNotFoundException e) {
            // A read failure after the readability check ends the run, as a certificate error does.
            throw new CLIException("Error while reading X.509 file", e);
        } catch (IOException e) {
            throw new CLIException("Error while reading X.509 file", e);
        } catch (CertificateException e) {
            throw new CLIException("Error while reading X.509 file", e);
        }
        return puk;
    }

    private static KeyPair accessPrivateKey(final String x509fn) {
        File x509file = new File(x509fn);
        if (!x509file.canRead()) {
            throw new CLIException("Cannot open private key X.509 file '%s' for reading", x509fn);
        }
        // Ask for the password to the private key.
        char[] pin;
        if (cliFlags.seen("pin")) {
            pin = cliFlags.argFor("pin").toCharArray();
        } else {
            pin = io.readPassword("Enter PIN/password for private key: ");
        }
        // Null, for example from end of input, is rejected; an empty PIN is passed on.
        if (pin == null) {
            throw new CLIException("Empty private key PIN read");
        }
        KeyPair priv;
        try {
            priv = accessPrivateKeyAux(x509fn, x509file, pin);
        } finally {
            // The PIN is cleared even when opening the keystore throws.
            Pass.zap(pin);
        }
        return priv;
    } // end accessPrivateKey(...)

    private static KeyPair accessPrivateKeyAux(final String x509fn, final File x509file, final char[] pin) {
        KeyStore ks;
        List<String> aliases;
        try {
            ks = KeyStoreUtils.openKeyStore(x509file, pin);
            aliases = KeyStoreUtils.getAliases(ks); // can return a zero-list
        } catch (IOException | GeneralSecurityException e) {
            throw new CLIException("Failed to open keystore", e);
        }
        String fetchAlias = null;
        // With several identities in the file, the user picks one.
        if (aliases.size() < 1) {
            throw new CLIException("The private key X.509 file '%s' contains zero identities?!", x509fn);
        } else if (aliases.size() > 1) {
            if (fetchAlias == null) {
                // We'll ask for a certificate.
                int sel = InformInquire.inquire(io, null, -1, "Which of these certificates would you like to use?", aliases);
                if (sel >= 1) {
                    fetchAlias = aliases.get(sel - 1);
                } else {
                    throw new CLIException(); // hey we're outta here
                }
            }
        } else {
            fetchAlias = aliases.get(0);
        }
        Key key;
        io.printf("Loading key for <<%s>>%n", fetchAlias);
        try {
            // The keystore password also serves as the password of the key entry.
            key = ks.getKey(fetchAlias, pin);
            if (key == null) {
                throw new CLIException("Certificate <<%s>> did not identify a key?!", fetchAlias);
            } else if (!(key instanceof PrivateKey)) {
                if (talking_p) {
                    io.printf("Certificate <<%s>> is not a private key!%n", fetchAlias);
                    if (aliases.size() == 1) {
                        io.printf("No private keys are in this file.%n");
                        // An entry that is not a private key ends the run whether or not a message
                        // was printed.
                        throw new CLIException("Certificate <<%s>> is not a private key", fetchAlias);
                    }
                }
                throw new CLIException("Certificate <<%s>> is not a private key", fetchAlias);
            }
            return new KeyPair(
                    ks.getCertificate(fetchAlias).getPublicKey(),
                    (PrivateKey) key);
        } catch (UnrecoverableKeyException e) {
            // A wrong key password is reported and then ends the run below.
            io.printf("Could not fetch private key for <<%s>>!  "
                    + "This is typically due to incorrect PINs or passwords.%n",
                    fetchAlias);
        } catch (KeyStoreException e) {
            throw new CLIException("Keystore became uninitialized before fetching private key", e);
        } catch (NoSuchAlgorithmException e) {
            throw new CLIException("PKCS#12 algorithm failure while fetching private key", e);
        }
        throw new CLIException("Could not fetch private key for <<%s>>", fetchAlias);
    }

    // Combines the given public keys with any escrow keys.
    static private PublicKey[] gatherPublicKeys(final PublicKey[] suggestions) {
        PublicKey[] retval = EscrowKeyManager.getManager().getPublicKeys(suggestions);
        // More keys returned than supplied means escrow keys were added; for example, 2 supplied
        // and 3 returned prints the notice.
        int supplied = suggestions != null ? suggestions.length : 0;
        if (cliFlags.seen("verbose") && retval.length > supplied) {
            io.printf("Adding escrow key(s) to encryption key set.");
        }
        return retval;
    }

    // Loads genPass values, preparing a set of PassGenSettings.
    // xp is the filename or expression.  It may be null to indicate that
    // the standard place PassGenSettings looks should be used.
    // safe is true if the safe-password restrictions are to be applied.
    // safe_length is the integer length to extend the minimum output to.
    // N.B.:  This function can throw CLIException on failure.
    //
    private static PassGenSettings getPassGenSettings(final String xp,
            final boolean safe, final String safe_length) {
        PassGenSettings settings;
        if (xp == null) {
            // The readable defaults.
            settings = PassGenSettings.getSettings();
        } else if (xp.charAt(0) == '{') {
            // expression on command line
            try {
                settings = PassGenSettings.fromExpression(xp);
                if (settings == null) {
                    throw new CLIException("Incorrect genpass-param expression, see --help-explain.");
                }
            } catch (Exception e) {
                throw new CLIException("Failed to parse genpass expression, " + Log.d(e), e);
            }
        } else {
            // filename defines the genpass parameters
            Path genpasspath;
            try {
                genpasspath = Paths.get(xp);
            } catch (InvalidPathException e) {
                throw new CLIException("Invalid filename given as genpass parameter storage, " + Log.d(e), e);
            }
            if (!Files.isReadable(genpasspath)) {
                if (talking_p) {
                    io.printf("Generator parameters requested from '%s' but that file cannot be opened for reading!%n", xp);
                }
                throw new CLIException("Generator settings failure");
            }
            try {
                settings = PassGenSettings.getSettings(genpasspath);
            } catch (Exception e) {
                throw new CLIException("Failed to load genpass file, " + Log.d(e), e);
            }
        }
        assert settings != null;
        if (safe) {
            // The length is the larger of the configured one and the --genpass-safe argument; for
            // example, 12 configured and 16 given gives 16.
            settings.setNumberOfChars(Math.max(settings.getNumberOfChars(), Integer.parseInt(safe_length)));
            settings.setLeadingSpecial(false);
            settings.setMinimumSpecial(1);
            {   // exclude misleading characters and all specials except a robust few
                Collection<Character> goners = settings.getExcludedChars();
                // Removing the robust specials must come after all specials are added, or they
                // would stay excluded. The minimum of one special relies on these eight remaining.
                goners.addAll(Arrays.asList('o', 'l', 'O', 'I', '1', '0'));
                goners.addAll(Arrays.asList(PasswordGenerator.ALL_SPECIALS));
                goners.removeAll(Arrays.asList('%', '_', '+', ':', '~', '@', '*', '$'));
                settings.setExcludedChars(goners);
            }
        }
        return settings;
    } // end getPassGenSettings()

    /**
     * <p>
     * Performs password generation, repeating the command to generate the given
     * number of passwords.</p>
     *
     * @param numpasswords The positive number of passwords to generate.
     * @param pgset The PassGenSettings to pass to the password generator.
     * @param rand The provider of cryptographic primitives.
     *
     * @return True on success.
     */
    private static boolean doGenPass(int numpasswords, PassGenSettings pgset, final SecureRandomSource rand) {
        if (pgset == null) {
            pgset = PassGenSettings.getSettings();
        }
        PasswordGenerator passgen = null;
        try {
            passgen = new PasswordGenerator(pgset, rand);
            // At least one password is always produced; for example, 3 produces three.
            do {
                Pass p = passgen.generate();
                // Null means no password met the criteria.
                if (p == null) {
                    InformInquire.informErrorText("Password generation error",
                            "A password satisfying these criteria could not be found within a reasonable time.");
                    return false;
                }
                io.printf("%s%n", p.asString());
            } while (--numpasswords > 0);
        } catch (Exception e) {
            InformInquire.informErrorText("Password generation error", "Failed generating password:  %s", Log.d(e));
            return false;
        } finally {
            System.gc();
        }
        return true;
    }

    /**
     * "ignore" maps to ALWAYS, "delete" to NEVER, and "ask" or no argument to UNKNOWN; any other
     * text throws.
     */
    static Constants.UserChoice getHMACE17Decision(final CommandLine.Results cliFlags) {
        String fdx = cliFlags.argFor("hmac-e17");
        if (fdx == null) {
            return Constants.UserChoice.UNKNOWN;
        }
        switch (fdx) {
            case "ignore":
                return Constants.UserChoice.ALWAYS;
            case "delete":
                return Constants.UserChoice.NEVER;
            case "ask":
                return Constants.UserChoice.UNKNOWN;
        }
        throw new CLIException("--hmac-e17 argument '%s' makes no sense", fdx);
    }

    private static boolean doEncrypt(final Collection<EWFile> files) {
        io.printf("Encrypting %d %s%n", files.size(),
                files.size() == 1 ? "file" : "files");
        if (!cliFlags.seen("randper")) {
            // Regular encryption.
            return doEncryptTransform(files.toArray(EWFile.EMPTYARRAY),
                    g_passphrases.length > 0 ? g_passphrases : null); // can be null
        }
        boolean failed = false;
        PrintWriter randper_writer = g_randper_output.writer;
        EWFile[] single = new EWFile[1];
        // The array gets one extra slot for the random password, and each file's password
        // overwrites that last slot. For example, with 2 passphrases the array has length 3 and
        // index 2 holds the current file's random password. The other passphrases are the same
        // Pass objects for every file.
        Pass[] rpa = Arrays.copyOf(g_passphrases, g_passphrases.length + 1);
        for (final EWFile f : files) {
            single[0] = f;
            // one random password per file
            Pass rp = g_randper_passgen.generate();
            if (rp == null) {
                InformInquire.informErrorText("Password generation error",
                        "A password satisfying these criteria could not be found within a reasonable time.");
                failed = true;
                break;
            }
            // The random password is recorded before that file is encrypted. If the write fails,
            // the loop stops before encrypting the file, so no output exists for a password that
            // was never saved.
            randper_writer.format("%s\t%s%n", rp.asString(), f.getStoredName());
            if (randper_writer.checkError()) {
                failed = true;
                InformInquire.informErrorText("Password file", "Error writing to --randper file '%s'", g_randper_output.pathname);
                break;
            }
            rpa[rpa.length - 1] = rp;
            // now do the encryption transform
            if (!doEncryptTransform(single, rpa)) {
                failed = true;
                break;
            }
        }
        // Closed once every file is done or at the first failure.
        randper_writer.close();
        return !failed;
    } // end doEncrypt(...)

    // Performs encryption on each file in the array.
    // The passphrase array, if not null and of length 1 or more, will be authoritative.
    private static boolean doEncryptTransform(final EWFile[] targets,
            final Pass[] passphrases) {
        WzdTransformer.Options opts = new WzdTransformer.Options();
        opts.compress = cliFlags.seen("compress");
        opts.deleteInput = confMgr.get_post_proc_inputs() == PostProcInputHandling.DELETE;
        opts.deleteFailedOutput = !cliFlags.seen("nofaildelete");
        opts.secureErase = cliFlags.seen("secure-delete") && !"off".equals(cliFlags.argFor("secure-delete"));
        opts.meta = g_metadata_in;
        opts.overwriteOutput = g_overwrite;
        opts.extraCompatStretching = confMgr.get_compat33_siter();
        final WzdTransformer encrypter = WzdTransformer.getEncrypting(
                targets,
                g_destination,
                g_crypto.keyUtils().getCurrentKeySize(),
                g_crypto.getCiphers(WzdException.class),
                opts
        );
        // Keep track of this transform's job manager.
        g_job_manager = encrypter.getJobManager();
        // Setup the passphrases.
        if (passphrases != null) {
            Hut8.Hut4.StretchBundle xblock = encrypter.getStretchBundle();
            for (Pass p : passphrases) {
                // Stretching starts only once per Pass. In randper mode the same Pass objects
                // reach every per-file transform, so later files reuse the stretching already
                // begun.
                if (!p.hasStartedStretching()) {
                    p.startStretching(xblock);
                }
            }
        }
        encrypter.setPassphrases(passphrases);
        encrypter.setCipheringKeys(g_publickeys);
        // Now for the standard menu:
        configureTransformer(encrypter, WzdTransformer.Mode.ENCRYPT);
        transform(encrypter, WzdTransformer.Mode.ENCRYPT);
        postmortem(encrypter, WzdTransformer.Mode.ENCRYPT);

        // Report whether the transform was successful.
        return !encrypter.isFailed();
    } // end doEncryptTransform(...)

    private static boolean doDecrypt(final Collection<EWFile> files) {
        io.printf("Decrypting %d %s%n", files.size(),
                files.size() == 1 ? "file" : "files");
        return doDecryptTransform(files.toArray(EWFile.EMPTYARRAY),
                g_passphrases.length > 0 ? g_passphrases : null); // can be null
    }

    private static boolean doDecryptTransform(final EWFile[] targets, final Pass[] passphrases) {
        WzdTransformer.Options opts = new WzdTransformer.Options();
        opts.deleteInput = confMgr.get_post_proc_inputs() == PostProcInputHandling.DELETE;
        opts.deleteFailedOutput = !cliFlags.seen("nofaildelete");
        opts.secureErase = cliFlags.seen("secure-delete") && !"off".equals(cliFlags.argFor("secure-delete"));
        opts.metaOutput = g_metadata_out;
        opts.ignoreE17 = getHMACE17Decision(cliFlags);
        opts.overwriteOutput = g_overwrite;
        final WzdTransformer decrypter = WzdTransformer.getDecrypting(
                targets,
                g_destination,
                g_crypto.getCiphers(WzdException.class),
                opts
        );
        g_job_manager = decrypter.getJobManager();
        // Setup the passphrases and key.
        decrypter.setPassphrases(passphrases);
        decrypter.setDecipheringKey(g_privatekey);
        // Now for the standard menu:
        configureTransformer(decrypter, WzdTransformer.Mode.DECRYPT);
        transform(decrypter, WzdTransformer.Mode.DECRYPT);
        postmortem(decrypter, WzdTransformer.Mode.DECRYPT);
        // Report whether the transform was successful.
        return !decrypter.isFailed();
    } // end doDecryptTransform(...)

    private static boolean doArchive(final Collection<EWFile> files) {
        io.printf("Archiving %d %s%n", files.size(),
                files.size() == 1 ? "file" : "files");
        // Work up the random password first if that is requested.
        // Passphrases will contain the randper at the end, submitted to the transformer.
        Pass[] passphrases = (g_passphrases.length > 0 || cliFlags.seen("randper")) ? g_passphrases : null; // can be null
        Pass randp = null;
        if (cliFlags.seen("randper")) {
            PrintWriter randper_writer = g_randper_output.writer;
            randp = g_randper_passgen.generate();
            if (randp == null) {
                InformInquire.informErrorText("Password generation error",
                        "A password satisfying these criteria could not be found within a reasonable time.");
                return false;
            }
            // Archiving produces one output, so the line pairs the password with the archive
            // destination rather than with an input name.
            randper_writer.format("%s\t%s%n", randp.asString(), g_destination);
            if (randper_writer.checkError()) {
                InformInquire.informErrorText("Password file", "Error writing to --randper file '%s'", g_randper_output.pathname);
                return false;
            } else {
                // Closed right after the single write, since an archive run has one output.
                randper_writer.close();
            }
            passphrases = Arrays.copyOf(passphrases, passphrases.length + 1);
            passphrases[passphrases.length - 1] = randp;
        }
        return doArchiveTransform(files.toArray(EWFile.EMPTYARRAY), passphrases);
    }

    /**
     * Performs archiving on each file in the array.  The passphrase array, if not null
     * and of length 1 or more, will be authoritative.  This function calls WzdTransformer.getArchiving()
     */
    private static boolean doArchiveTransform(final EWFile[] targets,
            final Pass[] passphrases) {

        WzdTransformer.Options opts = new WzdTransformer.Options();
        opts.compress = cliFlags.seen("compress");
        opts.deleteFailedOutput = !cliFlags.seen("nofaildelete");
        opts.meta = g_metadata_in;
        opts.overwriteOutput = g_overwrite;
        opts.extraCompatStretching = confMgr.get_compat33_siter();
        final WzdTransformer archiver = WzdTransformer.getArchiving(
                targets,
                g_destination,
                g_crypto.keyUtils().getCurrentKeySize(),
                g_crypto.getCiphers(WzdException.class),
                opts
        );
        g_job_manager = archiver.getJobManager();
        // Set up passphrases.
        if (passphrases != null) {
            Hut8.Hut4.StretchBundle xblock = archiver.getStretchBundle();
            for (Pass p : passphrases) {
                if (!p.hasStartedStretching()) {
                    p.startStretching(xblock);
                }
            }
        }
        archiver.setPassphrases(passphrases);
        archiver.setCipheringKeys(g_publickeys);
        // Now for the standard menu:
        configureTransformer(archiver, WzdTransformer.Mode.ARCHIVE);
        transform(archiver, WzdTransformer.Mode.ARCHIVE);
        postmortem(archiver, WzdTransformer.Mode.ARCHIVE);
        // Report whether the transform was successful.
        return !archiver.isFailed();
    } // end doArchiveTransform(...)

    private static boolean doExpand(final Collection<EWFile> files) {
        // Exactly one archive is expanded per run.
        if (files.size() != 1) {
            InformInquire.informErrorText("Expansion error", "Exactly one archive file must be specified for expansion.");
            return false;
        }
        // The destination must be specified on the command line.
        if (g_destination == null) {
            InformInquire.informErrorText("Expansion error",
                    "A destination path must be specified for expansion!  Use -t or include an argument with -x.");
            return false;
        }
        Path destination = Paths.get(g_destination);
        // The destination may be absent or an existing directory, but not an existing file.
        if (Files.exists(destination) && !Files.isDirectory(destination)) {
            InformInquire.informErrorText("Expansion error",
                    "The specified destination '%s' already exists!  If the expansion destination exists, it must be a directory.",
                    g_destination);
            return false;
        }
        io.printf("Expanding %d %s%n", files.size(), files.size() == 1 ? "file" : "files");
        return doExpandTransform(files.toArray(EWFile.EMPTYARRAY), g_passphrases.length > 0 ? g_passphrases : null); // can be null
    } // end doExpand(...)

    /**
     * Really WzdTransformer.getExpanding().
     */
    private static boolean doExpandTransform(final EWFile[] targets, final Pass[] passphrases) {
        WzdTransformer.Options opts = new WzdTransformer.Options();
        opts.deleteFailedOutput = !cliFlags.seen("nofaildelete");
        opts.restoreAttrs = confMgr.get_restore_archive_attributes();
        opts.metaOutput = g_metadata_out;
        opts.ignoreE17 = getHMACE17Decision(cliFlags);
        opts.overwriteOutput = g_overwrite;
        final WzdTransformer expander = WzdTransformer.getExpanding(
                targets,
                g_destination,
                g_crypto.getCiphers(WzdException.class),
                opts
        );
        // Setup the job manager
        g_job_manager = expander.getJobManager();
        // Setup the passphrases.
        expander.setPassphrases(passphrases);
        expander.setDecipheringKey(g_privatekey);
        // Now for the standard menu:
        configureTransformer(expander, WzdTransformer.Mode.EXPAND);
        transform(expander, WzdTransformer.Mode.EXPAND);
        postmortem(expander, WzdTransformer.Mode.EXPAND);
        // Report whether the transform was successful.
        return !expander.isFailed();
    }

    // Sets up the callback handler and also other things for a transform
    private static void configureTransformer(WzdTransformer transformer, final WzdTransformer.Mode goal) {
        // 1 - Overwrites if specified on the command line, otherwise silently declines
        final Constants.UserChoice final_g_overwrite = g_overwrite;
        // Every question gets a fixed answer, so a transform never waits on input.
        final WzdCallbackHandler nwh = new WzdCallbackHandler() {
            @Override
            public Constants.UserChoice confirmOverwrite(Path p) {
                // 1 - Overwrite or not
                return final_g_overwrite;
            }

            @Override
            public Constants.UserChoice ignorePossibleE17(Path p) {
                return Constants.UserChoice.NO;
            }

            @Override
            public Constants.UserChoice flattenAndRandom(final String z, final Path p) {
                return Constants.UserChoice.YES;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean continueAfterNotOverwrite(int count, int total) {
                return false;
            }

            @Override
            public void permWarning(final String warning) {
                io.printf("%n%s%n", warning);
            }
        };
        transformer.setHandler(nwh);
        // 2A - Provide the configured SecureRandom and MessageDigest sources
        transformer.setSecureRandomProvider(g_crypto);
        transformer.setMessageDigestProvider(g_crypto);
        // 2B - Provide the configured key settings
        transformer.setKeyUtilitiesProvider(g_crypto.keyUtils());
        // SETUP COMPLETE
        transformer.checkInputs();
        // Listeners are attached only after setup, and only when talking.
        transformer.prepareDestinations();

        // if we're not talking then there is no further setup
        if (!talking_p) {
            return;
        }
        // 3 - Report each file as it is processed.
        transformer.addPropertyChangeListener(
                "file_processing",
                new WzdTransformer.XFPathListener((ewf, target) -> {
                    io.printf("Processing %s%n", target);
                    // Reset per file so the progress dots start over.
                    g_lastPercentPrinted = 0; // restart the progress dots for this file
                })
        );
        transformer.addPropertyChangeListener(
                "file_erasing", (new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent pce) {
                        io.printf("erasing%n");
                    }
                }) // end anonymous property change listener
        ); // 3.5 - End the progress line once a file is transformed.
        transformer.addPropertyChangeListener(
                "file_transformed",
                new WzdTransformer.XFListener<>(EWFile.class, Path.class, (EWFile xiteration, Path distillate) -> {
                    io.printf("%n");
                }) // end anonymous XFListener
        );
        // 4 - Handle transform failures
        transformer.addPropertyChangeListener("file_failed", new WzdTransformer.XFPathListener(
                (p, y) -> {
                    io.printf("error%n");
                    // These counters are static and never reset, so they accumulate across every
                    // transform in the process, including the per-file transforms of randper.
                    g_failedCount += 1;
                } // end lambda
        ) // end anonymous XFPathListener
        );
        // 4b - Handle overwrite refusals
        transformer.addPropertyChangeListener("file_skipped", new WzdTransformer.XFPathListener(
                (p, y) -> {
                    io.printf("skipped%n");
                    g_skippedCount += 1;
                }
        ) // end anonymous XFPathListener
        );
        // 5 - Print a dot for every ten percent completed
        transformer.addPropertyChangeListener(
                "percent_complete",
                new WzdTransformer.XFListener<>(
                        Double.class, Double.class,
                        (Double doubx, Double fraction_complete) -> {
                            // The fraction becomes a whole percent, and a dot is printed only on a
                            // multiple of ten above the last one printed. For example, 0.30 gives
                            // 30 and prints a dot, 0.35 gives 35 and prints nothing, and 0.0
                            // prints nothing because 0 is not above 0. If the reported fractions
                            // jump past a multiple, such as 0.29 and then 0.31, no dot is printed
                            // for 30.
                            final int percent = Double.valueOf(fraction_complete * 100.0).intValue();
                            if (percent % 10 == 0 && percent > g_lastPercentPrinted) {
                                io.printf(".");
                                g_lastPercentPrinted = percent;
                            }
                        } // end lambda
                ) // end anonymous XFListener
        );
    }

    private static void transform(final WzdTransformer transformer, final WzdTransformer.Mode goal) {
        // check first
        try {
            // When the checks fail, doTransform is skipped, and the reason is printed only with
            // --verbose.
            transformer.doSafetyChecks();
        } catch (WzdException nodecryption) {
            if (cliFlags.seen("verbose")) {
                io.printf("Pre-transform checks failed, cancelling:  %s%n",
                        nodecryption.getMessage());
            }
            return;
        }
        // do it
        transformer.doTransform();
    }

    private static void postmortem(final WzdTransformer transformer, final WzdTransformer.Mode goal) {
        // Diagnostics
        StringBuilder diagnostics = new StringBuilder();
        List<String> failures = transformer.getErrors();
        if (failures.size() > 0) {
            diagnostics.append("Errors:\n");
            for (String singlefailure : failures) {
                // skip messages carrying hyperlinks
                if (singlefailure.contains("href")) {
                    continue;
                }
                diagnostics.append("-- ").append(singlefailure).append('\n');
            }
            diagnostics.append('\n');
        }
        List<String> warnings = transformer.getWarnings();
        if (warnings.size() > 0) {
            diagnostics.append("Warnings:\n");
            for (String sw_ : warnings) {
                // ... and pruning of meaningless hyperlinks
                if (sw_.contains("href")) {
                    continue;
                }
                diagnostics.append("-- ").append(sw_).append('\n');
            }
            diagnostics.append('\n');
        }
        // Report status.
        StringBuilder byline = new StringBuilder(80);
        String ptverb, pvverb; // xxxcrypting, xxxcrypted
        // Non-enciphering modes, expansion included, use the "decrypting" wording.
        if (goal.isEnciphering()) {
            ptverb = "encrypting";
            pvverb = "encrypted";
        } else {
            ptverb = "decrypting";
            pvverb = "decrypted";
        }
        String status_prefix_s = "Success";

        // An overall failure takes precedence over skipped or failed files, which in turn take
        // precedence over success.
        if (transformer.isFailed()) {
            byline.append("There was a problem ").append(ptverb).append(" the file(s).\n");
            status_prefix_s = "Failure";
        } else if (g_failedCount > 0 || g_skippedCount > 0) {
            byline.append("Not all files were successfully ").append(pvverb).append(".\n");
            status_prefix_s = "Incomplete";
        } else {
            switch (goal) {
                case ARCHIVE:
                    byline.append("Archive created successfully.\n");
                    break;
                case DECRYPT:
                    byline.append("File(s) decrypted successfully.\n");
                    break;
                case ENCRYPT:
                    byline.append("File(s) encrypted successfully.\n");
                    break;
                case EXPAND:
                    byline.append("Archive expanded successfully.\n");
                    break;
            }
        }
        // Sum up the gathered information.
        if (diagnostics.length() > 0) {
            byline.append(diagnostics);
            if (!transformer.isFailed()) {
                byline.append("\nMore information may be available with --verbose.");
            }
        }
        // The %1s and %2s widths add no padding to non-empty strings.
        io.printf("== %1s ==%n%2s%n", status_prefix_s, byline.toString());
    } // end postmortem
} // end class CommandLineMode
