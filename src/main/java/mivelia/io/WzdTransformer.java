package mivelia.io;

import mivelia.Constants;
import mivelia.Constants.LocalStatus;
import mivelia.Constants.UserChoice;
import mivelia.Log;
import mivelia.crypto.CipherSource;
import mivelia.crypto.Hut8;
import mivelia.crypto.Hut8.Hut4;
import mivelia.crypto.MessageDigestAlgorithm;
import mivelia.crypto.MessageDigestSource;
import mivelia.crypto.SecureRandomSource;
import mivelia.util.FileUtils;
import mivelia.util.FileUtils.NamedOpenFile;
import mivelia.util.Pass;
import mivelia.util.SysUtils;
import mivelia.util.SysUtils.Stopwatch;
import mivelia.util.SysUtils.Stopwatch.T;
import mivelia.util.desktop.DesktopProvider;
import mivelia.util.task.JobManager;
import mivelia.util.task.Jobs;
import mivelia.wizard.EncryptionWizard;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Manages the transformation of file data from one form to another; this is the CPU and I/O 
 * intensive part of the process.
 */
public final class WzdTransformer
{
private static final Logger LOG = Log.getFor(WzdTransformer.class);
private static final Logger LOGIO = Log.getFor(Log.Cat.WZDIO, WzdTransformer.class);

/**
 * Default of 8192 bytes unless the static parameter io.xformbuf overrides it; also the size
 * restored after a restarted decryption.
 */
private static final int BUFSIZE =
	EncryptionWizard.getStaticParam("io.xformbuf", "transformer cipher buffer size", 8192);

private static final String ERROR_LOST_KEYS = "For problems with invalid keys, see the section titled <em>Lost Keys</em>&nbsp; in <a href=\"help:advice.html#deciphering\">the help window</a>.";
private static final String ERROR_REMOVE_ON_EXIT = "Files locked by the OS cannot be removed until Encryption Wizard exits.";

public static enum Mode
{
	/** Encrypt the input files to individual WZD files. */
	ENCRYPT("encrypting", "encrypted"),
	/** Archive the (logically-)given files and folders to a single WZD file. */
	ARCHIVE("archiving", "archived"),
	/** Decrypt the input WZD files back to original file bodies. */
	DECRYPT("decrypting", "decrypted"),
	/** Expand the (assumed) WZD file of archive input back to files and folders. */
	EXPAND("expanding", "expanded");
	
	private final String _gerund;
	private final String _adjective;
	private Mode(String gerund, String adjective)
	{
		_gerund = gerund;
		_adjective = adjective;
	}
	
	/** Determine whether this mode enciphers (encrypting or archiving) as opposed to deciphering. */
	public boolean isEnciphering() { return this==ENCRYPT || this==ARCHIVE; }
	/** Get English gerund for into-file transformation method. */
	public String verbing() { return _gerund; }
	/** Get adjective form for transformation verb, e.g. past tense, for presentation to users. */
	public String verbed() { return _adjective; }
}

/** 
 * Given an invocation, provide the user with further queries to make about the state of the data.
 * <p>Present mostly to hide {@link WzdTransformer} access.</p>
 */
public static interface Inquiries
{
	/** Get the number of input files in the request. */
	int numInputs();
	/** Get a stream of all input files in the request. */
	Stream<Path> allInputs();
	/** Get a list of passphrases to be used by the transform action. */
	List<Pass> passphrases();
	/** Get a list of public keys to be used by the transform action. */
	List<PublicKey> pubkeys();
	/** Get the key size(if any) requested by the transform. */
	int keySize();
}
/**
 * Reads the transformer's fields on every call, so answers follow later changes such as EXPAND
 * trimming beginFiles to one entry; the returned lists are fixed-size views backed by the arrays.
 */
private final class InquiriesImpl implements Inquiries
{
	private final WzdTransformer that = WzdTransformer.this;
	private InquiriesImpl() {}
	
	@Override public int numInputs() { return that.beginFiles!=null ? that.beginFiles.length : 0; }
	@Override public Stream<Path> allInputs() {
		return that.beginFiles!=null 
			? Arrays.stream(that.beginFiles).map(EWFile::getFullPath)
			: Stream.empty();
	}
	@Override public List<Pass> passphrases() {
		return that.passphrases!=null
			? Arrays.asList(that.passphrases) : Collections.emptyList();
	}
	@Override public List<PublicKey> pubkeys() {
		return that.encryptKeys!=null
			? Arrays.asList(that.encryptKeys) : Collections.emptyList();
	}
	@Override public int keySize() { return that.keySize; }
}

/** 
 * Special handling for {@link PropertyChangeListener} handlers that expect values of given types;
 * values of any other type are passed on as <code>null</code>.
 * @assumption The first parm of {@code propchange} is the "old value" and the second the "new value".
 * @param <OldType> The expected type of the "old value" in the event.
 * @param <NewType> The expected type of the "new value" in the event.
 */
public static class XFListener<OldType,NewType> implements PropertyChangeListener
{
private final Class<OldType> otclazz;
private final Class<NewType> ntclazz;
private final BiConsumer<OldType,NewType> propchange;
public XFListener(Class<OldType> otclazz, Class<NewType> ntclazz, BiConsumer<OldType,NewType> propchange)
{
	this.otclazz = otclazz;
	this.ntclazz = ntclazz;
	this.propchange = propchange;
}

@Override
public void propertyChange(PropertyChangeEvent event)
{
	Object oldValue = event.getOldValue();
	Object newValue = event.getNewValue();
	OldType oldpath = null;
	NewType newpath = null;
	
	// A value that is null or of another type reaches the consumer as null instead of raising
	// ClassCastException.
	if (oldValue!=null && otclazz.isAssignableFrom(oldValue.getClass()))
		oldpath = otclazz.cast(oldValue);
	if (newValue!=null && ntclazz.isAssignableFrom(newValue.getClass()))
		newpath = ntclazz.cast(newValue);
	
	propchange.accept(oldpath, newpath);
}}

/** Special handling for {@link PropertyChangeListener} handlers that receive {@link Path} objects. */
public static class XFPathListener extends XFListener<Path,Path>
{
public XFPathListener(BiConsumer<Path,Path> consumer) { super(Path.class, Path.class, consumer); }
}


/** 
 * User-settable options that affect the operation of the [en|de]ciphering process. 
 * <p>If <code>meta</code> is non-<code>null</code> then it will be used for the encryption
 * process instead of being gathered from the files themselves.</p>
 */
public static final class Options
{
	/** Compress the input data for size reduction, where possible. */
	public boolean compress = false;
	/** Delete the input file after it has been transformed. */
	public boolean deleteInput = false;
	/** Delete the transformation result if not in an OK state. */
	public boolean deleteFailedOutput = true;
	/** Restore file attributes on extractions and de-ciphering. */
	public boolean restoreAttrs = false;
	/** Delete the underlying plain file with more destruction. */
	public boolean secureErase = false;
	/** Apply the extra compatibility key stretching. */
	public boolean extraCompatStretching = false;
	
	/** IF NOT NULL, use these stated parameters for encryption/archiving rather than gathering new. */
	public WzdMeta meta = null;
	
	/** Prepared external metadata output location. */
	public NamedOpenFile metaOutput = null;
	
	/** Decipherer error 17 ignoration state. */
	public Constants.UserChoice ignoreE17 = Constants.UserChoice.UNKNOWN;
	
	/** Overwriting of an existing encryption or expansion target or destination. */
	public Constants.UserChoice overwriteOutput = Constants.UserChoice.UNKNOWN;
	/** Flattening and random replacement on potentially-malicious input. */
	public Constants.UserChoice flattenBadArchive = Constants.UserChoice.UNKNOWN;
}


/** Transform operation to perform. */
private final Mode mode;
/** Time spent enciphering and deciphering. */
private final Stopwatch stopwatch;
/** Released when {@link #doTransform} finishes. */
private final CountDownLatch latch;
/** Consulted by internal processes for various behaviors. */
private final Options options;
/** JobManager regulating this transformer task. */
private final JobManager jobs;


/** Files presented for the initial transform. */
private EWFile[] beginFiles;
/** Absolute destination file or directory, or null. */
private final File destinationFile;
/** Destination files' "absolute" paths. */
private Path[] outputs;
/** Result statuses for each destination. */
private LocalStatus[] outputStats;
/** Destination files' stream handles. */
private OutputStream[] outputStreams;
/** 
 * A count of files in the current job which were <i>not</i> overwritten, which may
 * not mean anything for every mode type.
 */
private int countNotOverwritten = 0;

/** Working buffer for local read/write cycles. */
private byte[] buffer = new byte[BUFSIZE];

/** Public keys for use during encryption. */
private PublicKey[] encryptKeys;
/** Passphrase(s) (which must be full passphrases) for use during encryption. */
private Pass[] passphrases;
/** Private key for use during decryption. */
private KeyPair decryptKeyPair;
/** Specified cryptographic key length for use during encryption. */
private final int keySize;

/** State provider for block cipher use. */
private final CipherSource<WzdException> cipherSource;
/** Prepared SecureRandom source. */
private SecureRandomSource secureRandomProvider;
/** Prepared MessageDigest source. */
private MessageDigestSource messageDigestProvider;
/** Prepared Hut8 source. */
private Hut8.Hut4 keyUtilsProvider;

/** Prepared salt randoms for use by stretching encryption, or null. */
private final Hut8.SaltMine salts;
/** Background-computed work for working with keys. */
private final Hut8.Hut4.StretchBundle stretchBundle;
/** Callback handler for notifications and requests for user intervention. */
private WzdCallbackHandler handler;

/** Lazily created secure file eraser. */
private SecureEraser eraser;


/** Handles communications with outside controller. */
private final PropertyChangeSupport propertyMgr;
/** Next event models percent-complete for a file at a time. */
private double currentFileProportion = 0;
/** A few operations don't hash as many records as writes. */
private double currentProcessProportion = 0;
/** To continue previous percent_complete data events. */
private double percentComplete = 0;

/** Informational messages produced as a byproduct of atypical internal handling. */
private final List<String> warnings = new ArrayList<>();
/** Error messages produced just before internal processing of files stops. */
private final List<String> errors = new ArrayList<>();


/** Routes messages from the stream classes into the warnings. */
private final Consumer<String> uilogcb;

/** Causes for {@link #failed} to be non-zero. */
private static final int 
FAIL_NONE = 0,
FAIL_UNEXPECTED = 1,
FAIL_STARTING = 2,
FAIL_NOFILES = 3,
FAIL_NOTFILE = 4,
FAIL_NOTOVER = 5,
FAIL_OUTCHECK = 6;

/**
 * Set to {@link #FAIL_NONE} when all required steps to create a working WZD stream have 
 * completed properly, {@link #FAIL_STARTING} when the task started but did not produce output,
 * {@link #FAIL_NOFILES} (3) and {@link #FAIL_NOTFILE} (4) when it looked like the input being
 * checked was bad, {@link #FAIL_NOTOVER} (5) when the destination could not be confirmed
 * overwritten, {@link #FAIL_OUTCHECK} (6) when an output check failed, or
 * {@link #FAIL_UNEXPECTED} (1) when an unhandled exception presented itself.
 */
private int failed = FAIL_NONE;

/**
 * Records which checks have run, not whether they passed; doSafetyChecks uses it to run only the
 * ones still missing.
 */
private enum Checks { INPUTS, DESTINATIONS, KEYS_SUPPLIED, EVENT_CALLBACKS_SET, PROVIDERS_SET }
private final EnumSet<Checks> checksDone = EnumSet.noneOf(Checks.class);


/**
 * Salts and stretching parameters are prepared here, before any keys are set; DECRYPT and EXPAND
 * leave both null.
 */
private WzdTransformer(Mode mode, EWFile[] bfs, File dest, int keySize, 
                       CipherSource<WzdException> csp, JobManager origJobMgr, Options opts)
{
	this.mode = Objects.requireNonNull(mode);
	stopwatch = new Stopwatch();
	latch = new CountDownLatch(1);
	options = Objects.requireNonNull(opts);
	// origJobMgr must be non-null; the new manager is named after the mode.
	jobs = origJobMgr.rename(mode.toString());
	
	beginFiles = bfs;
	destinationFile = dest!=null ? dest.getAbsoluteFile() : null;
	this.keySize = keySize;
	
	propertyMgr = new PropertyChangeSupport(this);
	uilogcb = this::logWarning;
	
	cipherSource = Objects.requireNonNull(csp);
	
	// create salt guarantors
	int nsalts = 0;
	switch (mode)
	{
		case ARCHIVE:                   nsalts = 1; break; // single destination
		// One salt per output file in ENCRYPT; a null file list, as used for keychain saving,
		// still gets one salt for the single stream.
		case ENCRYPT: if (beginFiles!=null) nsalts = beginFiles.length; else nsalts = 1; break; // from 1:1
		
		case DECRYPT: // nothing
		case EXPAND:
			// nothing
	}
	if (nsalts > 0)
	{
		Hut8 hut = Hut8.getActive();
		salts = hut.prepareSalts(32, nsalts);
		stretchBundle = hut.keyUtils().bundleStretchingParameters(salts, keySize, this.jobs, "SHA-256", "AES");
		
	}
	else
	{
		salts = null;
		stretchBundle = null;
	}
}


/** Blocks until the transform has finished. */
public void blockUntilFinished()
{
	// An interrupt ends the wait early; it is logged and the interrupt status is restored, so the
	// transform may still be running when this returns.
	try { latch.await(); }
	catch (InterruptedException ignored) { LOG.warn("blockUntilFinished interrupted!"); Thread.currentThread().interrupt(); }
}

/** Any needed end-of-life cleanup. */
public void cleanup(LocalStatus stat)
{	
	LOG.error("cleanup called");
	// A good status waits through shutdownBlocking(3); any other status stops the jobs at once.
	if (stat.okay()) jobs.shutdownBlocking(3);
	else             jobs.shutdownNow();
}

/** Try various checks to make sure keying is proper. Returns decoded key counts. */
private int[] checkKeying()
{
	// Failure result keeps index 0 at -1, which is why callers test [0] < 1; on success it holds
	// total, passphrase count and key count.
	int[] cts = { -1, 0, 0 };
	
	int np = 0, nk = 0;
	// Marked before any test, so a failed keying check still counts as done for doSafetyChecks.
	checksDone.add(Checks.KEYS_SUPPLIED);
	
	// is the salt provider malfunctioning?
	if (mode.isEnciphering() && salts != null && salts.problems())
	{
		logError("Salt generation failed; check the log for errors.");
		return cts;
	}
	
	// are there passphrases?
	if (passphrases != null)
		np = passphrases.length;
	
	// count the keys, rejecting any with an unsupported encoding
	Predicate<Key> okay = (k) ->
	{
		// String.valueOf turns a null format into "null", which is then rejected like any other
		// unsupported encoding.
		String fmt = String.valueOf(k.getFormat()).toUpperCase(Locale.ENGLISH);
		if (!("X509".equals(fmt) || "X.509".equals(fmt)))
		{
			LOG.error("Unexpected key encoding format '{}', rejecting!", fmt);
			logError("The key encoding '%s' is not supported.", fmt);
			return false;
		}
		return true;
	};
	// Enciphering counts every recipient public key; deciphering counts only the public half of
	// the single key pair.
	if (mode.isEnciphering())
	{	
		if (encryptKeys != null)
			for (PublicKey pk : encryptKeys)
			{
				if (!okay.test(pk)) return cts;
				++nk;
			}
	}
	else
	{
		if (decryptKeyPair != null)
		{
			if (!okay.test(decryptKeyPair.getPublic())) return cts;
			++nk;
		}
	}
	// nothing?
	int nt = np + nk;
	if (nt == 0)
	{
		logError("Neither public keys nor passphrases have been supplied!");
		return cts;
	}
	// Deciphering takes exactly one credential, e.g. one passphrase plus a key pair gives 2 and is
	// rejected.
	if (!mode.isEnciphering() && nt > 1)
	{
		logError("Only one decryption key may be supplied at a time.");
		LOG.error("was given {} passphrases, {} private keys", np, nk);
		return cts;
	}
	
	cts[0] = nt;
	cts[1] = np;
	cts[2] = nk;
	return cts;
}

/** 
 * Do a quick survey of configured input files, setting {@link #failed} to {@link #FAIL_NOFILES}
 * if there are none, or to {@link #FAIL_NOTFILE} if any of them are unsuitable.
 */
public synchronized void checkInputs()
{
	// Any exception marks FAIL_UNEXPECTED before it propagates, so isFailed reports it to the
	// caller.
	try  { failed = checkInputsAux(); }
	catch (Throwable t) { 
		LOG.error("checkInputs setting failure flag and continuing to unwind from:", t);
		failed = FAIL_UNEXPECTED;
		throw t;
	}
}
private int checkInputsAux()
{
	final String tag = "checkInput[" + mode.ordinal() + ']';
	checksDone.add(Checks.INPUTS);
	LOG.trace("{} beginning source scan", tag);
	
	if (beginFiles == null || beginFiles.length == 0)
	{
		logError("No input file(s) provided for transformation.");
		return FAIL_NOFILES;
	}
	
	final String FILE_SKIPPED = "file_skipped";
	
	// verify each of the input files
	int result = 0;
	switch (mode)
	{
		case ARCHIVE:
			// Archives accept directories as well as files; ENCRYPT and DECRYPT below accept
			// regular files only.
			for (EWFile f : beginFiles)
				if (!f.isFile() && !f.isDir())
				{
					result = 1;
					logError("Cannot read '%s' for transformation.", f.getStoredName());
				}
			break;
		case ENCRYPT:
		case DECRYPT:
			// The loop does not stop at the first bad input, so every unreadable file gets its own
			// error message.
			for (EWFile f : beginFiles)
				if (!f.isFile())
				{
					result = 1;
					logError("Cannot read '%s' for transformation.", f.getStoredName());
				}
			break;
		
		case EXPAND:
			// shortening
			if (beginFiles.length > 1)
			{
				logWarning("Multiple files given; only the first archive will be expanded.");
				// Extra archives are reported as skipped before the array is cut down to its first
				// element.
				for (int i = 1; i < beginFiles.length; ++i)
					fire(FILE_SKIPPED, beginFiles[i].getFullPath());
				beginFiles = new EWFile[] { beginFiles[0] };
			}
			break;
	}
	if (result != 0) return FAIL_NOTFILE;
	return FAIL_NONE;
}

/** 
 * Verify the destination(s), computing the output paths and opening the output streams,
 * and set {@link #failed} to the outcome.
 */
public synchronized void prepareDestinations()
{
	try { failed = prepareDestinationsAux(); }
	catch (Throwable t) { 
		LOG.error("prepareDestinations setting failure flag and continuing to unwind from:", t);
		failed = FAIL_UNEXPECTED;
		throw t;
	}
}

/**
 * Returns OKAY when the path is absent or the overwrite was approved, ERRORSOFT for an existing
 * directory, ERRORHARD on a permission failure and CANCEL when declined.
 */
private LocalStatus queryExistenceOverwrite(String bName, Path dDst)
{
	try
	{
		if (Files.notExists(dDst))
			return LocalStatus.OKAY;
	}
	catch (SecurityException ax)
	{
		logError(ax, "Error while checking whether '%s' exists. Destination may have protected permissions.", dDst);
		return LocalStatus.ERRORHARD;
	}
	
	// directories
	if (Files.isDirectory(dDst))
	{
		LOG.debug("Target '{}' is a directory!", dDst);
		return LocalStatus.ERRORSOFT;
	}
	
	// existence
	if (options.overwriteOutput != UserChoice.ALWAYS)
	{
		// could be set to "never"
		if (options.overwriteOutput != UserChoice.NEVER)
		try (T x = stopwatch.pause())
		{
			// The stopwatch is paused while the user is asked, and the answer is stored in
			// options, so ALWAYS or NEVER applies to all later files without asking.
			options.overwriteOutput = handler.confirmOverwrite(dDst);
		}

		// user says no
		if (!options.overwriteOutput.positive())
		{
			// CANCEL leaves the entry without an output stream, which later makes the transform
			// skip it.
			logWarning("Destination file '%s' exists; source file '%s' will be skipped.", dDst, bName);
			return LocalStatus.CANCEL;
		}
		LOG.debug("User chose to overwrite '{}'.", dDst);
	}

	return LocalStatus.OKAY;
}

/**
 * Input conflicts are hard errors; collisions are checked only against outputs 0 to idxn-1, the
 * ones already chosen.
 */
private LocalStatus prepCheckPotentialOutput(Path dest, String bName, Path[] intab, int idxn)
{
	// is it the same as any input file?
	final boolean inputConflict = Arrays.stream(intab).parallel().anyMatch(dest::equals);
	if (inputConflict)
	{
		logError("Destination '%s' is also being used as an input!", dest);
		return LocalStatus.ERRORHARD;
	}
			
	// write collision?
	boolean outputConflict = Arrays.stream(outputs, 0, idxn).parallel().anyMatch(dest::equals);
	if (outputConflict)
	{
		logError("Destination '%s' collides with another destination!", dest);
		return LocalStatus.ERRORSOFT;
	}
	
	// exists/isdir/overwrite
	LocalStatus ls = queryExistenceOverwrite(bName, dest);
	switch (ls)
	{
		// Falls through so an ERRORSOFT result logs both messages.
		case ERRORSOFT: logError("Impossible directory result for overwrite check on '%s'.", dest);
		case ERRORHARD: logError("Potential I/O or permissions error looking for '%s', aborting transform.", dest); break;
		
		// Declined overwrites are counted so prepareDestinationsAux can decide whether to go on
		// with the rest.
		case CANCEL:/*OK*/
		case UNKNOWN:
			++countNotOverwritten;
			break;
		
		default: break;
	}
	if (!ls.okay()) return ls;	
		
	return LocalStatus.OKAY;
}

/**
 * Returns 0 once a stream is open at outputs[i], or 1 on an I/O error; outputs[i] may be replaced
 * with a new name on the way.
 */
private int assignOpenStream(String tag, int i)
{
	// One-element array passed to mknew as an out-parameter; after a lock collision its content,
	// if set, seeds the replacement name.
	Path[] redir = new Path[1]; // will be used if anything needs an alteration
	
	outputStreams[i] = null;
	do
	{
		Path p = Objects.requireNonNull(outputs[i], "null aOS output path");
		redir[0] = checkAgainstHitListMaybeRedirect(p);
		// An identity test is enough because the redirect method returns the same Path object when
		// no substitution was needed.
		if (redir[0] != p)
		{
			logWarning(
				"The output file '%s' is already <b>scheduled for deletion</b>."
				+ "  The name '%s' will be substituted instead.", p, redir[0].getFileName());
			p = redir[0];
			outputs[i] = p;
			redir[0] = null;
		}
		
		try
		{
			outputStreams[i] = TSARFileOutputStream.mknew(p, true, redir);
			LOG.trace("{} opened stream for destination entry {}", tag, i);
		}
		catch (OverlappingFileLockException x)
		{
			LOG.trace("{} destination entry {} already opened and locked for another entry!", tag, i);
			
			// A lock collision means another entry already holds this path; the loop retries with
			// a random sibling name, using a fixed base name when mknew reported none.
			outputs[i] = p.resolveSibling(FileUtils.randsiblingext(
				p.getParent(), redir[0]!=null ? redir[0].toString() : "1635", ""));
			logWarning(
				"The output file '%s' is already claimed for use by another file."
				+ "  The name '%s' will be substituted instead.", p, outputs[i].getFileName());
		}
		catch (IOException x)
		{
			logError(x, "Error opening '%s' for writing.", p);
			return 1;
		}
	}
	while (outputStreams[i] == null);
	
	return 0;
}
/** Replaces an output name already scheduled for deletion with a fresh random name. */
private Path checkAgainstHitListMaybeRedirect(Path p)
{
	// unless if in hit-list...
	if (!FileUtils.isMarkedForDeletion(p)) return p;
	
	// ...generate an arbitrary name and keep checking until non-dupe
	Path folder = SysUtils.getFirst(new Path[] {
		p.getParent(), p.getRoot(), DesktopProvider.getInstance().getDesktopPath() });
	
	// Random names are drawn until one is not on the deletion list; the folder is chosen by
	// SysUtils.getFirst from the parent, the root and the desktop path.
	String src0 = p.getFileName().toString();
	while (FileUtils.isMarkedForDeletion(p))
		p = folder.resolve(FileUtils.randsiblingext(folder, src0, "EWOutput"));
	
	return p;
}
private int prepareDestinationsAux()
{
	final String tag = "prepDest[" + mode.ordinal() + ']';
	checksDone.add(Checks.DESTINATIONS);
	
	// ensure file presence
	if (!checksDone.contains(Checks.INPUTS))
	{
		// Runs the input check first if the caller skipped it, since the output names are derived
		// from the inputs.
		final int v = checkInputsAux();
		if (v != FAIL_NONE) return v;
	}
	else if (failed == FAIL_NOFILES || failed == FAIL_NOTFILE) return failed;

	// spatial dimensions of destination results (e.g. archives are always 1:1)
	outputs = null;
	outputStats = null;
	outputStreams = null;
	// Every mode below sets a real size; -1 would make the array allocation throw.
	int outputSize = -1; // bogus, will fail
	switch (mode)
	{
		case ARCHIVE: // single destination
			outputSize = 1;
			if (destinationFile == null)
			{
				logError("No destination file provided for output of the archive.");
				return FAIL_NOFILES;
			}
			break;
		case ENCRYPT: // to file list
		case DECRYPT:
			// With several inputs and a destination, the destination must be a directory and is
			// created if absent; a single input may write straight to a file path.
			outputSize = beginFiles.length;
			// enforce directory requirement on dest
			if (destinationFile != null && outputSize > 1)
			{
				if (!destinationFile.isDirectory())
				{
					if (destinationFile.exists())
					{
						logError("Destination %s is not a directory.", destinationFile);
						return FAIL_NOTFILE;
					}
					if (!destinationFile.mkdirs())
					{
						logError("Failed to create destination directory %s (log may contain more information).", destinationFile);
						return FAIL_NOTFILE;
					}
				}
			}
			break;
		
		case EXPAND: // single archive
			// Expansion always needs a destination directory, created here when missing.
			outputSize = 1;
			// enforce that it's a directory (if present)
			if (destinationFile == null)
			{
				logError("No destination path provided for expansion of the archive.");
				return FAIL_NOFILES;
			}
			else if (!destinationFile.isDirectory())
			{
				if (destinationFile.exists())
				{
					logError("Expansion destination %s is not a directory.", destinationFile);
					return FAIL_NOTFILE;
				}
				if (!destinationFile.mkdirs())
				{
					logError("Failed to create destination directory %s (log may contain more information).", destinationFile);
					return FAIL_NOTFILE;
				}
			}
			break;
	}
	LOG.trace("{} looking at {} total expected output(s)", tag, outputSize);
	
	// allocate storage
	outputs = new Path[outputSize];
	outputStats = new LocalStatus[outputSize];
	// UNKNOWN marks outputs not yet checked; the checks below replace it with OKAY, CANCEL or an
	// error.
	Arrays.fill(outputStats, LocalStatus.UNKNOWN);
	// Reset so repeated preparation does not add to an earlier count.
	countNotOverwritten = 0; // making sure
	
	// destination confirmation for primary routes
	Path[] intab = new Path[beginFiles.length];
	String[] intabNames = new String[beginFiles.length];
	for (int i = 0; i < beginFiles.length; ++i)
	{
		intab[i] = beginFiles[i].getFullPath();
		intabNames[i] = beginFiles[i].getStoredName();
	}
	switch (mode)
	{
		// many to one
		case ARCHIVE:
			Path dest = destinationFile.toPath();
			// The archive destination is compared with every input, so an archive cannot be
			// written over one of its own sources.
			outputStats[0] = prepCheckPotentialOutput(dest, "collection", intab, 0);
			if (outputStats[0].error()) return FAIL_OUTCHECK;
			
			outputs[0] = dest;
			break;
			
		// one to one
		case ENCRYPT:
			for (int i = 0; i < outputSize; ++i)
			{
				final Path fDst;
				final Path fSrc = intab[i];
				
				// what's our name for the WZD file?
				if (destinationFile == null)
					fDst = fSrc.resolveSibling(fSrc.getFileName() + ".wzd");
				else if (destinationFile.isDirectory())
					fDst = destinationFile.toPath().resolve(intabNames[i]+".wzd");
				else
					fDst = destinationFile.toPath();
				
				// Without a destination the name is the input name plus ".wzd", e.g. "a.txt"
				// becomes "a.txt.wzd"; a destination directory uses the stored name instead.
				outputStats[i] = prepCheckPotentialOutput(fDst, intabNames[i], intab, i);
				if (outputStats[i].error()) return FAIL_OUTCHECK;
				
				outputs[i] = fDst;
				LOG.trace("{} entry {} encrypting <<{}>> to <<{}>>", tag, i, fSrc, fDst);
			}
			break;
			
		case DECRYPT:
			final String DECRYPTED_SUFFIX = "_decrypted";
			for (int i = 0; i < outputSize; ++i)
			{
				final Path fDst;
				final Path fSrc = intab[i];
				
				String plainName;
				// Names without ".wzd" get a suffix, e.g. "a.bin" becomes "a.bin_decrypted"; with
				// a destination directory the stored name's folders are kept and only the last
				// part is replaced.
				if (FileUtils.hasExtension(fSrc, ".wzd"))
					plainName = FileUtils.stripExtension(fSrc);
				else
					plainName = fSrc.getFileName().toString() + DECRYPTED_SUFFIX;
				
				// what's our name for the decrypted file?
				if (destinationFile == null)
					fDst = fSrc.resolveSibling(plainName);
				else if (destinationFile.isDirectory())
					fDst = destinationFile.toPath().resolve(intabNames[i]).resolveSibling(plainName);
				else
					fDst = destinationFile.toPath();
				
				outputStats[i] = prepCheckPotentialOutput(fDst, intabNames[i], intab, i);
				if (outputStats[i].error()) return FAIL_OUTCHECK;
				
				outputs[i] = fDst;
				LOG.trace("{} entry {} decrypting <<{}>> to <<{}>>", tag, i, fSrc, fDst);
			}
			break;
			
		// initialize a handle to a given directory as-is
		case EXPAND:
			// Expansion opens no stream here; each entry is checked and opened during the
			// expansion itself.
			Path destDir = destinationFile.toPath();
			outputStats = new LocalStatus[] { LocalStatus.UNKNOWN };
			outputStreams = null;
			outputs[0] = destDir;
			
			LOG.trace("{} expanding to <<{}>>", tag, destDir);
			return FAIL_NONE;
	}
	
	// were any not overwritten, and does the user care?
	if (countNotOverwritten > 0)
	{
		// An archive has one output, so declining it ends the job; when every output was declined
		// there is nothing left to ask about.
		final boolean noConfirm = mode==Mode.ARCHIVE || countNotOverwritten==outputSize;
		if (noConfirm ||
		    !handler.continueAfterNotOverwrite(countNotOverwritten, outputSize - countNotOverwritten))
			return FAIL_NOTOVER;
	}

	// now make each of them
	outputStreams = new OutputStream[outputSize];
	// Streams open only for approved outputs; declined ones keep CANCEL and a null stream, which
	// the transform loops report as skipped.
	for (int i = 0; i < outputSize; ++i)
		if (outputStats[i] == LocalStatus.OKAY)
		{	
			int v = assignOpenStream(tag, i);
			if (v != 0) return v;
			// Reset to UNKNOWN so the transform itself must set the final status of each output.
			outputStats[i] = LocalStatus.UNKNOWN;
		}
	
	return FAIL_NONE;
}

/** Perform the transformation defined by the constructor and options. */
public synchronized void doTransform()
{
	// failed stays FAIL_STARTING for the whole run; the finally block resets it to FAIL_NONE only when
	// the run completed and every output ended OKAY or CANCEL.
	percentComplete = 0.0;
	failed = FAIL_STARTING;
	
	// The timer is reset before the start event and started after it, so listener time is not
	// counted.
	stopwatch.reset();
	fire("running", false, true);
	stopwatch.start();
	
	boolean success = false;
	try
	{
		// keep constants for duration of streams
		final StreamParams params = new StreamParams()
		{
			@Override public WzdMeta getWzdMeta() { return options.meta; }
			@Override public SecureRandomSource getSecureRandomSource() { return secureRandomProvider; }
			@Override public MessageDigestSource getMessageDigestSource() { return messageDigestProvider; }
			@Override public Hut4 getKeyUtils() { return keyUtilsProvider; }
			// 2 requests compression and 0 none; the value is passed to the stream unchanged.
			@Override public int getCompression() { return options.compress ? 2 : 0; }
			@Override public CipherSource<WzdException> getCipherSource() { return cipherSource; }
			@Override public byte[] getSalt() throws IndexOutOfBoundsException, InterruptedException, GeneralSecurityException
				{ return salts.getSalt(uniq); }
			@Override public boolean doCompatStretching() { return options.extraCompatStretching; }
		};
		
		
		switch (mode)
		{
			case ARCHIVE:
				LOG.info("Archiving starting.");
				success = archiveFiles(params);
				LOG.info("Archiving finishing.");
				break;
			case ENCRYPT:
				LOG.info("Encryption starting.");
				success = encryptFilesToFiles(params);
				LOG.info("Encryption finishing.");
				break;
			case DECRYPT:
				LOG.info("Decryption starting.");
				success = decryptFilesToFiles(params);
				LOG.info("Decryption finishing.");
				break;
			case EXPAND:
				LOG.info("Expansion starting.");
				success = expandArchiveToDir(params);
				LOG.info("Expansion finishing.");
				break;
		}
	}
	catch (Throwable t)
	{
		LOG.error("doTransform p1 fatal error, dumping stack");
		EncryptionWizard.logFailure("doTransform", t);
	}
	stopwatch.stop();
	fire("running", true, false);
	
	try
	{	
		// The transform methods return false only when keying fails; per-file failures are handled
		// inside them and return true.
		if (!success)
		{
			LOG.error("doTransform incomplete and returning early");
			abortOutputStreams();
			// Returning here still runs the finally block, which releases the latch.
			return; // due return to fallthrough to finally ending
		}
		
		// are these all really baked? some need a fallback stopper
		for (int i = 0; i < outputStats.length; ++i)
		{
			// close any latent streams -- might be the main one for expanded files
			if (outputStreams != null && outputStreams[i] != null)
				try { closeOutput(outputStreams[i], outputStats[i].okay()); }
				catch (IOException x) {
					LOG.error("doTransform fallback close error, dumping stack");
					EncryptionWizard.dumpFailure("doTransform", x); }
			
			// did the bodies complete okay? if not, try and unlink it
			// if they completed okay, just log it all
			switch (outputStats[i])
			{
				// cancelled by choice
				case CANCEL:
					LOG.warn("doTransform completed, but output entry {} '{}' has status CANCEL", i, outputs[i]);
					break;
				case OKAY:
					break;
				case ERRORSOFT:
				case ERRORHARD:
				// Any status other than OKAY or CANCEL is treated as a bad output and may be
				// removed.
				default:
					LOG.error(
						"doTransform completed, but output entry {} has status {}, possibly deleting bad '{}'", 
						i, outputStats[i].name(), outputs[i]);
					maybeEraseBadFile(outputs[i]);
					break;
			}
		}
		
		// display the elapsed time, finally!
		LOG.info("Time spent transforming: {} not including cleanup", stopwatch.format());
	}
	catch (Throwable t)
	{
		LOG.error("doTransform p2 fatal error, dumping stack");
		EncryptionWizard.logFailure("doTransform", t);
	}
	finally
	{
		// Streams are dropped after every run; a new run needs prepareDestinations again.
		outputStreams = null;
		if (success && Arrays.stream(outputStats).allMatch(s -> s.okay() || s == LocalStatus.CANCEL)) failed = FAIL_NONE;
		// Released on every path, so blockUntilFinished cannot wait forever on a finished run.
		latch.countDown();
	}
}

/** Copy {@link #beginFiles} from input in a list to output to a list of {@link TSARFileOutputStream} temporaries.*/
protected boolean encryptFilesToFiles(StreamParams params)
{
	// scan the input routes looking for trouble
	if (checkKeying()[0] < 1) // keys okay?
	{
		logError("Unable to encrypt.");
		return false;
	}
	
	// Shares of the whole job are relative to this total; inputs skipped later still count in it.
	final long totalSize = FileUtils.totalSize(beginFiles);
	
	for (int i = 0; i < beginFiles.length; ++i)
	{
		if (handler.isCancelled())
			break;
		
		EWFile f  = beginFiles[i];
		Path fullPath  = f.getFullPath();
		Path destPath  = outputs[i];
		OutputStream os = outputStreams[i];

		// what proportion of the total transformation does encryption take up?
		params.bind(i);
		// Share of overall progress for this file, e.g. a 300-byte file in a 1200-byte job gives
		// 0.25.
		currentFileProportion = (double)f.getFileSize()/totalSize; // differentiation between process steps done later
		
		// set up for work
		fire("file_processing", f.getStoredPath());
		LOG.debug("Processing {}", f.getStatistics());
		
		// A null stream means the overwrite was declined for this output.
		if (os == null)
		{
			fire("file_skipped", f.getFullPath());
			continue;
		}
		
		LOG.debug("Using compression {} and metadata {}", params.getCompression(), params.getWzdMeta());

		LocalStatus transOK = LocalStatus.UNKNOWN;
		try
		{
			try (WzdOutputStream wos = startOutputStream(os, params))
			{
				// Set once the header is written, so the IOException handler can tell a header
				// failure from a body failure.
				transOK = LocalStatus.OKAY;
				LOG.debug("Opened new WzdOutputStream for {}", destPath);
				
				// create header, write it to stream, complete write operation
				WzdEntry metadata = WzdEntry.newEntryExistingFile(f.getFullPath(), f.getStoredName(), uilogcb);
				LOG.debug("Index {} gathered {}", i, metadata);
				wos.newEntry(metadata);
				LOG.debug("Prepared new output entry for encrypting to {}", destPath);
				
				// With secure deletion of the input the copy fills only half of this file's share;
				// eraseFile accounts for the other half.
				currentProcessProportion = 1; // writing to destination from source
				
				// do we need to be overly safe about deleting?
				if (options.deleteInput && options.secureErase)
				{
					// leave the other half of the progress for the secure erasure
					currentProcessProportion = 0.5;
				}
				
				try (// reset for read
					InputStream  is = Files.newInputStream(f.getFullPath()))
				{
					// -1 means the user cancelled; the partly written output is aborted and left
					// for the post-pass.
					if (copyStream(is, wos, buffer, f.getFileSize(), 0) == -1)
					{
						transOK = LocalStatus.CANCEL;
						wos.abortAndClose();
					}
				}
				
			}
			// remove the input once encrypted (and saved), if requested
			if (options.deleteInput && transOK.okay())
			{
				// The input is removed only after a complete, uncancelled encryption.
				eraseFile(fullPath);
			}
		}
		catch (TSARException tax)
		{	
			transOK = LocalStatus.ERRORHARD;
			logError(tax.getCause(), "Error encrypting '%s':  %s", fullPath, tax.getMessage());
			handler.permWarning(ERROR_REMOVE_ON_EXIT);
		}
		catch (IOException iox)
		{
			final String tag;
			if (transOK == LocalStatus.UNKNOWN) tag = "Error opening '%s' and writing headers:  %s";
			else                                tag = "Error encrypting '%s':  %s";
			
			transOK = LocalStatus.ERRORHARD;
			logError(iox, tag, destPath, iox.getMessage());
		}
		catch (Throwable t)
		{
			transOK = LocalStatus.UNKNOWN;
			EncryptionWizard.dumpFailure("uncaught eFTF failure", t);
			for (Throwable sup : t.getSuppressed())
				EncryptionWizard.dumpFailure("uncaught eFTF also suppressed:", sup);
		}
		finally
		{
			// permit subsequent encipherment use but no exposure of actual data
			Arrays.fill(buffer, (byte)0);
			
			// The loop stops at the first failed file; files after it keep UNKNOWN status.
			outputStats[i] = transOK;
			if (!transOK.okay())
			{
				fire("file_failed", fullPath);
				maybeEraseBadFile(destPath);
				// a failure stops the remaining files
				break;
			}
			LOG.info("Encrypted {} to {}", f.getStoredName(), destPath);
			fire("file_transformed", f, destPath);
		}
	}

	// Returns true even when files failed; per-file results are in outputStats.
	return true;
}

/**
 * Combine the files back into one archive in the order provided.  No default extensions
 * are needed.
 */
protected boolean archiveFiles(StreamParams params)
{
	// scan the input routes looking for trouble
	if (checkKeying()[0] < 1) // keys okay?
	{
		logError("Unable to archive.");
		return false;
	}	

	// All entries go into one stream, so progress is tracked by bytes across the whole job instead
	// of per file.
	currentProcessProportion = 1;
	currentFileProportion = 1;
	
	long processedBytes = 0;
	final long totalSize = FileUtils.totalSize(beginFiles);
	
	LOG.debug("Using compression {} and metadata {}", params.getCompression(), params.getWzdMeta());
	
	// establish single and only output stream
	final Path       destPath = outputs[0];
	final OutputStream os  = outputStreams[0];
	// Index 0 selects the single salt prepared for an archive.
	params.bind(0);
	
	LocalStatus transOK = LocalStatus.UNKNOWN;
	try
	{
		try (WzdOutputStream wos = startOutputStream(os, params))
		{
			transOK = LocalStatus.OKAY;
			LOG.debug("Opened new WzdOutputStream for {}", destPath);
			
			// use given ordering to write files to output
			entries:
			for (int i = 0; i < beginFiles.length; ++i)
			{
				if (handler.isCancelled())
				{
					transOK = LocalStatus.CANCEL;
					wos.abortAndClose();
					break;
				}
				
				EWFile f = beginFiles[i];
				Path   fullPath = f.getFullPath();
				String storedName = f.getStoredName();
				
				// set up for work
				fire("file_processing", f.getStoredPath());
				LOG.debug("Processing {}", f.getStatistics());
				
				LocalStatus entryOK = LocalStatus.UNKNOWN;
				try
				{
					// create metadata
					WzdEntry metadata = WzdEntry.newEntryExistingFile(fullPath, storedName, uilogcb);
					LOG.debug("Index {} gathered {}", i, metadata);
					
					// write it to stream (also compressing/encrypting)
					wos.newEntry(metadata);
					LOG.debug("Prepared new output entry for archiving of {}", storedName);
					
					// do the data
					int ftype = metadata.flags()&0x18;
					// Bits 0x18 of the flags give the entry type: 0 a regular file, 8 a directory,
					// 16 and 24 unsupported.
					switch (ftype)
					{
						case 0: // regular file
							
							// reset for read
							try (InputStream  is = Files.newInputStream(fullPath))
							{
								long copied = copyStream(is, wos, buffer, totalSize, processedBytes);
								if (copied == -1) /* can't cancel single-destined output, need to transOK preemptively */
								{
									// Cancelling marks the whole archive, since a partly written
									// single output cannot keep some entries and drop others.
									entryOK = transOK = LocalStatus.CANCEL; 
									wos.abortAndClose();
									break entries;
								}
								processedBytes += copied;
								entryOK = LocalStatus.OKAY;
							}
							catch (WzdException wx)
							{
								errors.add(wx.getMessage());
								entryOK = LocalStatus.ERRORHARD;
							}
							break;
						case WzdEntry.DIRECTORY: // directory
							// nothing, only metadata is in archive form
							entryOK = LocalStatus.OKAY;
							break;
						
						case WzdEntry.LINK:
						case WzdEntry.OTHER:
							// unsupported entry type
							logError("Entry '%s' is not a supported file type yet.", f.getStoredName());
							// Unsupported types still had their metadata written above, but mark
							// the archive as failed.
							entryOK = LocalStatus.ERRORSOFT;
					}
				}
				catch (IOException iox)
				{
					logError(iox, "Error while archiving entry '%s'", f.getStoredName());
				}
				finally
				{
					// An entry left UNKNOWN by an IOException also counts as failed here.
					if (entryOK.okay())
					{
						LOG.info("Archived {} in {}", storedName, destPath);
						fire("file_processed", storedName);
					}
					else
					{
						fire("file_failed", fullPath);
						// One failed entry fails the whole archive, but the remaining entries are
						// still written.
						if (entryOK != LocalStatus.CANCEL) transOK = LocalStatus.ERRORHARD;
					}
				}
			}
		}
	}
	catch (TSARException tax)
	{	
		transOK = LocalStatus.ERRORHARD;
		logError(tax.getCause(), "Error archiving '%s':  %s", destPath, tax.getMessage());
		handler.permWarning(ERROR_REMOVE_ON_EXIT);
	}
	catch (IOException iox)
	{
		final String tag;
		if (transOK == LocalStatus.UNKNOWN) tag = "Error opening '%s' and writing headers:  %s";
		else                                tag = "Error archiving to '%s':  %s";
		
		transOK = LocalStatus.ERRORHARD;
		logError(iox, tag, destPath, iox.getMessage());
	}
	catch (Throwable t)
	{
		transOK = LocalStatus.UNKNOWN;
		EncryptionWizard.dumpFailure("uncaught aF failure", t);
		for (Throwable sup : t.getSuppressed())
			EncryptionWizard.dumpFailure("uncaught aF also suppressed:", sup);
	}
	finally
	{
		Arrays.fill(buffer, (byte)0);
		
		// The archive is judged as a whole and removed on failure unless the options keep failed
		// output.
		outputStats[0] = transOK;
		if (transOK.okay())
		{
			LOG.info("Archive written to {}", destPath);
			fire("file_transformed", null, destPath);
		}
		else
		{
			fire("file_failed", destPath);
			maybeEraseBadFile(destPath);
		}
	}

	return true;
}


/** 
 * Like {@link #doTransform()} but only opens an encrypting stream to the destination file,
 * for the caller to write into.
 * @return the opened {@link WzdOutputStream}, or <code>null</code> if it could not be created
 */
public synchronized WzdOutputStream createOutputStream()
{
	// failed becomes FAIL_NONE only when the stream opens; the caller owns and must close the
	// returned stream.
	failed = FAIL_STARTING;
	if (checkKeying()[0] < 1) // keys okay?
	{
		logError("Unable to encrypt.");
		return null;
	}
	if (destinationFile == null)
	{
		logError("No output file given for writing.");
		return null;
	}
	
	WzdOutputStream wzds = null;
	// Uses destinationFile directly and skips prepareDestinations, so no overwrite check is made
	// here.
	outputs = new Path[] { destinationFile.toPath() };
	outputStreams = new OutputStream[] { null };
	if (assignOpenStream("cOS", 0) != 0)
	{
		logError("Error preparing output '%s'.", destinationFile);
		fire("file_failed", destinationFile.toPath());
		return wzds;
	}
	OutputStream os = Objects.requireNonNull(outputStreams[0], "cOS null entry");
				
	try
	{
		wzds = startOutputStream(os, new StreamParams()
		{
			@Override public WzdMeta getWzdMeta() {
				WzdMeta meta = options.meta;
				LOG.debug("cOS/sOS using metadata {}", meta);
				return meta; }
			@Override public SecureRandomSource getSecureRandomSource() { return secureRandomProvider; }
			@Override public MessageDigestSource getMessageDigestSource() { return messageDigestProvider; }
			@Override public Hut4 getKeyUtils() { return keyUtilsProvider; }
			@Override public int getCompression() { return options.compress ? 2 : 0; }
			@Override public CipherSource<WzdException> getCipherSource() { return cipherSource; }
			@Override public byte[] getSalt() throws IndexOutOfBoundsException, InterruptedException, GeneralSecurityException
				{ return salts.getSalt(uniq); }
			@Override public boolean doCompatStretching() { return options.extraCompatStretching; }
		}.bind(0));
		
		LOG.debug("Opened new output stream for {}", destinationFile);
		failed = FAIL_NONE;
	}
	catch (WzdException wx)
	{
		logError(wx, "Error opening output '%s' and writing headers.", destinationFile);
		errors.add(wx.getMessage());
		
		fire("file_failed", destinationFile.toPath());
		// The partly written file is removed only when deleteFailedOutput is set; keychain saving
		// turns it off.
		if (options.deleteFailedOutput)
		try { destinationFile.delete(); }
		catch (Exception x) { logError(x, "Error deleting partially encrypted file '%s'", destinationFile); }
	}
	
	return wzds;
}
/**
 * Asserts run only with assertions enabled; a single provider setter is enough to satisfy the
 * second one.
 */
private WzdOutputStream startOutputStream(OutputStream os, StreamParams sp)
throws WzdException
{
	// guaranteed keys are present
	assert/*N*/ checksDone.contains(Checks.KEYS_SUPPLIED);
	assert checksDone.contains(Checks.PROVIDERS_SET);
	
	try
	{
		return new WzdOutputStream(os, keySize, passphrases, encryptKeys, sp);
	}
	catch (WzdException wx)
	{
		// Closes the underlying stream when the header cannot be written so the file handle is not
		// left open; close errors are dropped so the original exception reaches the caller.
		try { os.close(); }
		catch (IOException ioy) { }
		throw wx;
	}
}


/** Copy {@link #beginFiles} from input in a list to output to a list of {@link TSARFileOutputStream} temporaries.*/
protected boolean decryptFilesToFiles(final StreamParams params)
{
	// scan the input routes looking for trouble
	int[] keystats = checkKeying();
	if (keystats[0] < 1) // keys okay?
	{
		logError("Unable to decrypt.");
		return false;
	}
	
	final long totalSize = FileUtils.totalSize(beginFiles);

	// use the first passphrase, if any
	Pass pass = keystats[1] > 0 ? passphrases[0] : null;
	// set while the current file is restarted after a possible error 17
	boolean once = false;
	// The index advances only when once is false; once is set after a checksum failure so the same
	// file runs again with a fresh stream and the one-byte buffer, e.g. i stays 2 for the retry
	// and then moves to 3.
	for (int i = 0; i < beginFiles.length; i += once ? 0 : 1)
	{
		if (handler.isCancelled())
			break;
	
	EWFile f  = beginFiles[i];
	Path    fullPath  = f.getFullPath();
	Path    destPath  = outputs[i];
	OutputStream os = outputStreams[i];

	// what proportion of the total transformation does deciphering take up?
	params.bind(i);
	// Share of overall progress for this file, the same as for encryption.
	currentFileProportion = (double)f.getFileSize()/totalSize; // internal step routines go up to 1
	
	// set up for work
	fire("file_processing", once ? Paths.get("(RESTARTED)") : null, f.getStoredPath());
	LOG.debug("Processing {}", f.getStatistics());
	
	// A null stream means the overwrite was declined for this output.
	if (os == null)
	{
		fire("file_skipped", fullPath);
		continue;
	}
	
	// try to make the client apps happy by giving them metadata
	if (options.metaOutput != null && !once)
	{
		// Metadata is written only on the first attempt, not again on a restart.
		WzdMeta meta = f.metadata();
		if (meta != null)
		{
			meta.writeOut(options.metaOutput, f.getStoredName());
			LOG.debug("Stored metadata to external file");
		}
	}

	// chug ahead
	LocalStatus transOK = LocalStatus.UNKNOWN;
	// The first passphrase or the key pair is used; checkKeying has already ensured only one is
	// supplied.
	try (WzdInputStream wis = WzdInputStream.readWZD(f.peekdata(), pass, decryptKeyPair, params, uilogcb, false))
	{	
		// lenient over magic is tracked with null here
		if (wis == null)
			throw new WzdException("Legacy file format errors; further details can be found in the running log under the Help menu.");
		
		transOK = LocalStatus.OKAY; LOG.debug("Opened new WzdInputStream for {}", fullPath);
		
		// step through the inner file data
		try
		{
			WzdEntry metadata = wis.nextEntry();
			if (metadata == null)
				throw new WzdException("next entry immediately empty; WZD file potentially damaged?");
		}
		catch (WzdException wx)
		{
			errors.add(wx.getMessage());
			transOK = LocalStatus.ERRORHARD;
			// continue still runs the finally block below, which records the failure and ends the
			// loop.
			continue;
		}
		LOG.debug("Prepared new input entry for decrypting out of {}", fullPath);
		
		currentProcessProportion = 1; // reading from input, to output
		
		// do we need to be overly safe about deleting?
		if (options.deleteInput && options.secureErase)
		{
			// leave the other half of the progress for the secure erasure
			currentProcessProportion = 0.5;
		}
		
		double saveComplete = percentComplete;
		// last remembers whether this pass is already a restart, deciding between retrying and
		// asking the user.
		boolean last = once;
		once = false; // will abort if error does not go away
		// Every path leaves once false except the rewind branch below, so a second checksum
		// failure on the same file falls to the user prompt instead of retrying forever.
		if (copyStream(wis, os, buffer, f.getFileSize(), 0) != -1)
		{
			if (!wis.verifyAndClose()) // checksum errors
			{
				boolean reallyFail = true;
				// Only files newer than format version 2 are treated as a possible error 17; older
				// ones fail verification outright.
				if (f.peekdata().fver > 2)
				{
					// it MIGHT be error 17; try to restart it
					if (!last)
					{
						// Only a TSARFileOutputStream can be rewound; any other stream type skips
						// the retry and falls through to the hard verification failure.
						if (os instanceof TSARFileOutputStream)
						{
							((TSARFileOutputStream)os).rewind();
							// The retry copies one byte per read, and the finally block zeroes
							// this one-byte buffer rather than the full one; the full size is only
							// restored on the user-ignore path below.
							buffer = new byte[1];
							once = true;
							
							logWarning("Output file '%s' potential error 17, restarting with workaround buffers.", destPath);
							// Progress is rolled back to the value before this file's copy so the
							// retry does not count the same bytes twice.
							percentComplete = saveComplete;
							continue;
						}
						// cannot fall through, throw error
					}
					// retrying not an option, check with user
					else
					{
						transOK = LocalStatus.ERRORSOFT;
						
						if (options.ignoreE17 != UserChoice.NEVER &&
							options.ignoreE17 != UserChoice.ALWAYS)
								try (T x = stopwatch.pause())
								{
									// The stopwatch is paused while asking; an ALWAYS or NEVER
									// answer is stored and reused for later files.
									options.ignoreE17 = handler.ignorePossibleE17(destPath);
								}
						
						if (options.ignoreE17.positive())
						{
							reallyFail = false;
							transOK = LocalStatus.OKAY;
							// The full-size buffer is restored before leaving this file.
							buffer = new byte[BUFSIZE];
							once = false;
							
							logWarning("Output file '%s' false positive error 17 ignored by user.", destPath);
							continue;
						}
					}
				}
				
				// other checksum errors, hard fail
				if (reallyFail) throw new WzdException("Verification of file contents failed.");
			}
			// checksum was okay, no restart needed
		}
		// copyStream got CANCEL, can fall through
		else
		{
			// A cancelled copy records CANCEL, so the finally block ends the loop and the output
			// may be removed.
			transOK = LocalStatus.CANCEL;
			wis.abortAndClose(); 
		}
	}
	catch (IOException iox)
	{
		final String tag;
		if (transOK == LocalStatus.UNKNOWN) tag = "Error opening '%s' and reading headers:  %s";
		else                                tag = "Error decrypting '%s':  %s";
		
		transOK = LocalStatus.ERRORHARD;
		
		logError(iox, tag, fullPath, iox.getMessage());
		// Bad-key failures add the help pointer for lost keys.
		if (WzdException.compAncillary(iox, "badkey"))
			logError(ERROR_LOST_KEYS);
	}
	catch (Throwable t)
	{
		transOK = LocalStatus.UNKNOWN;
		EncryptionWizard.dumpFailure("unhandled dFTF failure", t);
		for (Throwable sup : t.getSuppressed())
			EncryptionWizard.dumpFailure("uncaught dFTF also suppressed:", sup);
	}
	finally
	{
		Arrays.fill(buffer, (byte)0);

		// restarting the same file after a possible error 17
		if (once) LOG.info("Restarting decryption of {}", f.getStoredName());
		else
		{
			// On a restart neither the status nor the stream is touched here, because the same
			// stream is rewound and reused on the next pass.
			outputStats[i] = transOK;	
			// transOK is held at ERRORHARD during close and restored only after close returns, so
			// any exception from close leaves the file counted as failed, including the
			// IOException case that only logs a warning.
			try { LocalStatus keepOK = transOK; transOK = LocalStatus.ERRORHARD; closeOutput(os, keepOK.okay()); transOK = keepOK; outputStreams[i] = null; }
			catch (TSARException tax)
			{
				logError(tax.getCause(), "Error decrypting '%s':  %s", fullPath, tax.getMessage());
				handler.permWarning(ERROR_REMOVE_ON_EXIT);
				// The cast assumes every stream that throws TSARException on close was opened by
				// TSARFileOutputStream; both the destination and its temporary are queued for
				// removal at shutdown.
				TSARFileOutputStream tos = (TSARFileOutputStream)os;
				// try removing both the destination and the temporary again at exit
				FileUtils.unlinkAtShutdown(tos.getDestination());
				FileUtils.unlinkAtShutdown(tos.getTemporary());
			}
			catch (IOException iox)
			{
				logWarning("Problem while closing '%s', details follow:  %s", destPath, iox.getMessage());
			}
			
			if (!transOK.okay())
			{
				fire("file_failed", fullPath);
				maybeEraseBadFile(destPath);
				// a failure stops the remaining files
				break;
			}
			LOG.info("Decrypted {} to {}", f.getStoredName(), destPath);
			fire("file_transformed", f, destPath);
			// The input is removed only after the output closed without error.
			if (options.deleteInput) eraseFile(fullPath);
		}
	}
	}

	return true;
}


/** 
 * Create individual files and subdirectories as prescribed
 * in an original collection, archive, or backup.
 */
protected boolean expandArchiveToDir(final StreamParams params)
{
	// scan the input routes looking for trouble
	int[] keystats = checkKeying();
	if (keystats[0] < 1) // keys okay?
	{
		logError("Unable to expand.");
		return false;
	}
	
	currentProcessProportion = 1;
	currentFileProportion = 1;

	// use the first passphrase, if any
	Pass pass = keystats[1] > 0 ? passphrases[0] : null; 	
	
	// echo/open file to work
	final EWFile f = beginFiles[0];
	final Path     fullPath = f.getFullPath();
	// Normalized once so every entry path can be prefix-tested against it.
	final Path destPath = outputs[0].normalize();

	String lname; // last local name
	Path   entrypath, relName; // output path of the entry, and that path relative to the destination
	int    ftype; // type of file being expanded/skipped/etc
	
	// prepare for extracting one file after another
	// this means not just the inner files, but the byte counts too!
	params.bind(0);
	
	long processedBytes = 0;
	// Progress divides the expanded bytes by the archive's size on disk.
	final long totalSize = f.getFileSize();
	
	// try to make the client apps happy by giving them metadata
	if (options.metaOutput != null)
	{
		WzdMeta meta = f.metadata();
		if (meta != null)
		{
			meta.writeOut(options.metaOutput, f.getStoredName());
			LOG.debug("Stored metadata to external file");
		}
	}
	
	LocalStatus transOK = LocalStatus.UNKNOWN;
	try
	{
		try (WzdInputStream wis = WzdInputStream.readWZD(f.peekdata(), pass, decryptKeyPair, params, uilogcb, true))
		{	
			// lenient over magic is tracked with null here
			if (wis == null)
				throw new WzdException("Legacy file format errors; further details can be found in the running log under the Help menu.");
			
			transOK = LocalStatus.OKAY; LOG.debug("Opened new WzdInputStream for {}", fullPath);
			
			// cleared once POSIX attributes turn out unsupported, for the remaining entries
			boolean applyAttrs = true;
			// directory attributes wait for the end, so a read-only directory still takes its entries
			Map<Path,WzdEntry> dirAttrs = new LinkedHashMap<>();
			
			// step through the inner file data
			entries:
			while (true)
			{
				if (handler.isCancelled())
				{
					transOK = LocalStatus.CANCEL;
					break;
				}
				
				lname = null;
				entrypath = relName = null;
				// Reset for each entry so the finally block reports only this entry.
				LocalStatus entryTransOK = LocalStatus.UNKNOWN;
				try
				{
					WzdEntry metadata = wis.nextEntry();
					// A null entry ends the expansion normally; entryTransOK stays UNKNOWN, so
					// nothing is reported for it.
					if (metadata == null) break; // last body
					
					// metadata guaranteed to exist
					lname = metadata.localName();
					ftype = metadata.flags()&0x18;
					LOG.debug("Prepared new entry for expanding {}", lname);
					
					// where are we dumping this?
					entrypath = destPath.resolve(lname).normalize();
					
					// normalize removes ".." parts before the prefix test, e.g. destination /out
					// with entry "../etc/x" resolves to /etc/x and fails startsWith, while
					// "a/../b" becomes /out/b and passes.
					if (!entrypath.startsWith(destPath))
					{
						// entry name escapes the destination
						LocalStatus nameStat = LocalStatus.UNKNOWN;
						LOG.warn("Archive entry '{}' escapes destination directory!", lname);
						LOG.debug("entrypath '{}'", entrypath);
						LOG.debug("destpath '{}'", destPath);
						
						// The loop repeats the prompt until the answer is positive, NO or NEVER;
						// any other answer from the handler asks again.
						do
						{
							if (options.flattenBadArchive != UserChoice.NEVER && 
							    options.flattenBadArchive != UserChoice.ALWAYS)
							{
								try (T x = stopwatch.pause())
								{
									options.flattenBadArchive = handler.flattenAndRandom(lname, destPath);
								}
							}
							
							if (options.flattenBadArchive.positive())
							{
								// The flattened name keeps only the last name part and is placed
								// directly under the destination, then re-tested against the same
								// prefix rule.
								String randflat = FileUtils.randsiblingext(destPath, entrypath.getFileName().toString(), "ewizardrenamed");
								
								LOG.warn("Trying replacement flattened name '{}'", randflat);
								entrypath = destPath.resolve(randflat).normalize();
								
								if (entrypath.startsWith(destPath))
								{
									logWarning("Archive entry '%s' stored at '%s' instead.", lname, entrypath);
									nameStat = LocalStatus.OKAY;
								}
								else LOG.error("how did that fail?");
							}
							else // skip, one file is okay to skip
							{
								// NO skips just this entry; NEVER ends the whole expansion; both
								// answers are saved in options, so NEVER stops every later
								// escaping entry without asking.
								if (options.flattenBadArchive == UserChoice.NO)
								{
									logError("Skipping archive entry '%s'.", lname);
									entryTransOK = LocalStatus.CANCEL;
									continue entries;
								}
								// never: stop the whole expansion
								if (options.flattenBadArchive == UserChoice.NEVER)
								{
									logError("Cancelling archive expansion.");
									transOK = LocalStatus.ERRORSOFT; // after finally
									break entries;
								}
							}
						}
						while (nameStat == LocalStatus.UNKNOWN);
					}
					
					// relName uses user-decided relativized name for more "natural" log entries
					// relativize should work because we are positive it starts with base
					relName = destPath.relativize(entrypath);
					
					// set up for work
					fire("file_processing", relName);
					// Expansion logs use the path relative to the destination; the prefix test
					// above ensures relativize gives a name under it.
					LOG.debug("Processing {}", relName);
					
					// for the primitive ops, check if destination needs overwrite
					switch (queryExistenceOverwrite("from archive " + fullPath.getFileName().toString(), entrypath))
					{
						// A hard result ends the whole expansion, with nothing reported for
						// this entry.
						case ERRORHARD: transOK = LocalStatus.ERRORHARD; break entries;
						// A declined overwrite skips only this entry.
						case CANCEL:    entryTransOK = LocalStatus.CANCEL; continue entries;//skipped w/file
						case ERRORSOFT: // an existing directory
						case UNKNOWN:
							if (ftype == WzdEntry.DIRECTORY)
							{
								entryTransOK = LocalStatus.OKAY;
								continue entries;
							}
							logError("Entry '%s' would overwrite a directory with something that isn't a directory.", lname);
							transOK = LocalStatus.ERRORSOFT;
							break entries;
						// Whatever is at the entry path is removed first through eraseFile, so
						// secure erasure applies to it when enabled.
						case OKAY:      eraseFile(entrypath); break;
						default:
					}
					// Assumed failed until the entry completes, so an exception part way through
					// erases the partial file.
					entryTransOK = LocalStatus.ERRORSOFT;
					
					// extract or present or skip
					switch (ftype)
					{
						case 0: // regular file
							
							// create the necessary operational streams
							try (OutputStream os = TSARFileOutputStream.mknew(entrypath, true))
							{
								// reset for read
								long copied = copyStream(wis, os, buffer, totalSize, processedBytes);
								// A cancelled copy stops the whole expansion, not just this entry.
								if (copied == -1) /* can't cancel single-destined output, need to transOK preemptively */
								{
									transOK = LocalStatus.CANCEL; 
									wis.abortAndClose();
									break entries;
								}
								processedBytes += copied;
								
								entryTransOK = LocalStatus.OKAY;
							}
							catch (TSARException tax)
							{
								logError(tax.getCause(), "Error expanding '%s':  %s", fullPath, tax.getMessage());
								entryTransOK = transOK = LocalStatus.ERRORHARD;
								handler.permWarning(ERROR_REMOVE_ON_EXIT);
							}
							catch (WzdException wx)
							{
								errors.add(wx.getMessage());
								entryTransOK = transOK = LocalStatus.ERRORHARD;
							}
							break;
						case WzdEntry.DIRECTORY: // directory
							// if we can't create it, it's a single-mark penalty
							try
							{
								FileUtils.ensureDir(entrypath);
								entryTransOK = LocalStatus.OKAY;
							}
							catch (UncheckedIOException uiox)
							{
								logError("Error creating directory '%s':  %s", lname, Log.d(uiox.getCause()));
								LOG.error("Error thrown while creating local directory.", uiox.getCause());
								
								entryTransOK = transOK = LocalStatus.ERRORHARD;
							}
							
							break;
						
						case WzdEntry.LINK:
						case WzdEntry.OTHER:
							// not skipping due to user choice, we do that automatically
							logWarning("Entry '%s' is not a supported file type (%d) yet.", lname, ftype);
							fire("file_skipped", entrypath);
							// UNKNOWN is neither okay nor an error, so the finally block reports
							// nothing further for it.
							entryTransOK = LocalStatus.UNKNOWN; // meaningless
					}
					
					// applyAttrs carries across entries; once attribute restoring fails it stays
					// off for the rest of the expansion.
					if (options.restoreAttrs && entryTransOK.okay() && ftype == WzdEntry.DIRECTORY)
						dirAttrs.put(entrypath, metadata);
					else if (options.restoreAttrs && entryTransOK.okay())
						applyAttrs = restoreAttributes(applyAttrs, entrypath, metadata);
				}
				catch (IOException iox)
				{
					logError(iox, "Error while expanding entry '%s'", lname);
					entryTransOK = transOK = LocalStatus.ERRORHARD;
				}
				finally
				{
					switch (entryTransOK)
					{
						case ERRORHARD:
						case ERRORSOFT: 
							// Failed entries are removed and then reported as skipped like
							// cancelled ones.
							maybeEraseBadFile(entrypath); // fall-through, has to get rid of it
						case CANCEL: 
							LOG.info("Skipping past {} and not overwriting {}", lname, entrypath);
							fire("file_skipped", entrypath);
							break;
						
						case OKAY: 
							LOG.info("Expanded {} to {}", lname, entrypath);
							fire("file_processed", relName.toString());
							break;
						default:
					}
				}
			}
			for (Map.Entry<Path,WzdEntry> d : dirAttrs.entrySet())
				applyAttrs = restoreAttributes(applyAttrs, d.getKey(), d.getValue());
		}
	}
	catch (IOException iox)
	{
		final String tag;
		if (transOK == LocalStatus.UNKNOWN) tag = "Error opening '%s' and reading headers:  %s";
		else                                tag = "Error expanding '%s':  %s";
		
		transOK = LocalStatus.ERRORHARD;
		logError(iox, tag, fullPath, iox.getMessage());
		
		if (WzdException.compAncillary(iox, "badkey"))
			logError(ERROR_LOST_KEYS);
	}
	catch (Throwable t)
	{
		transOK = LocalStatus.UNKNOWN;
		EncryptionWizard.dumpFailure("unhandled eATD failure", t);
		for (Throwable sup : t.getSuppressed())
			EncryptionWizard.dumpFailure("uncaught eATD also suppressed:", sup);
	}
	finally
	{
		Arrays.fill(buffer, (byte)0);
		// The expansion is judged as a whole; extracted files stay even when it fails.
		outputStats[0] = transOK;
		if (transOK.okay())
		{
			LOG.info("Expanded {} to {}", f.getStoredName(), destPath);
			fire("file_transformed", f, null);
		}
		else
			fire("file_failed", fullPath);
	}
	
	return true;
}


/** 
 * Like {@link #doTransform()} but only opens a decrypting stream over the first input file,
 * for the caller to read from.
 * @return an input stream ready for reading decrypted data, or <code>null</code> if it
 * could not be opened
 */
public synchronized WzdInputStream createInputStream()
{
	failed = FAIL_STARTING;
	// Keys are checked before inputs; prepareDestinations is never run for a read stream.
	int[] keystats = checkKeying();
	if (keystats[0] < 1) // keys okay?
	{
		logError("Unable to decrypt.");
		return null;
	}
	checkInputs();
	if (failed != FAIL_NONE)
		return null;
	
	// Only the first file is opened; the others are reported as skipped.
	if (beginFiles.length > 1)
	{
		logWarning("Multiple files submitted; will only decrypt and stream the first file.");
		for (int i = 1; i < beginFiles.length; ++i)
		{
			fire("file_skipped", beginFiles[i].getFullPath());
		}
	}
	
	// echo/open file to work
	EWFile f = beginFiles[0];
	
	// set up for work -- singular
	WzdInputStream wis = null;
	try
	{
		// The caller owns the returned stream and must close it.
		wis = startInputStream(f, keystats, new StreamParams() {
			@Override public WzdMeta getWzdMeta() {
				WzdMeta meta = f.metadata();
				LOG.debug("cIS/sIS using metadata {}", meta);
				return meta; }
			@Override public SecureRandomSource getSecureRandomSource() { return secureRandomProvider; }
			@Override public MessageDigestSource getMessageDigestSource() { return messageDigestProvider; }
			@Override public Hut4 getKeyUtils() { return keyUtilsProvider; }
			@Override public int getCompression() { return options.compress ? 2 : 0; }
			@Override public CipherSource<WzdException> getCipherSource() { return cipherSource; }
			// Decryption reads the salt from the file, so none is ever made here.
			@Override public byte[] getSalt() {return null; } // can't create
		});
		LOG.debug("Opened new input stream for {}", f);
		failed = FAIL_NONE;
		
	}
	catch (WzdException wx)
	{
		logError(wx, "Error opening input %s and reading headers.", f);
		errors.add(wx.getMessage());
		fire("file_failed", f.getFullPath());
	}
	
	return wis;
}
/**
 * Opens the version 3 reader directly, with the same single-credential choice as the other decrypt
 * paths.
 */
private WzdInputStream startInputStream(EWFile f, int[] keystats, StreamParams sp)
throws WzdException
{
	assert/*N*/ checksDone.contains(Checks.KEYS_SUPPLIED);
	assert checksDone.contains(Checks.PROVIDERS_SET);
	
	WzdInputFact fact = f.peekdata();
	assert fact != null;

	// use the first passphrase, if any
	Pass pass = keystats[1] > 0 ? passphrases[0] : null;
	
	return new WzdInputStreamV3(fact, pass, decryptKeyPair, sp, uilogcb);
}


/** 
 * Restore file attributes or present options, return a new {@code doIt} value
 * if error occurred telling caller to skip all further attributes.
 */	
private boolean restoreAttributes(boolean doIt, Path destpath, WzdEntry metadata) 
{ 
	// Returns the updated doIt; every warning below returns early and skips the remaining
	// attributes of this entry.
	String lname = metadata.localName();
	try
	{
		// posix first, falling back to the basic view where posix isn't supported
		BasicFileAttributeView view = null;
		if (doIt)
		{
			// PosixFileAttributeView extends BasicFileAttributeView, so the same view variable
			// also serves the times below.
			view = Files.getFileAttributeView(destpath, PosixFileAttributeView.class);
			if (view == null)
			{
				doIt = false;
				
				String fsinfo = "<unknown>";
				try
				{
					FileStore fst = Files.getFileStore(destpath);
					fsinfo = String.format("[type '%s', name '%s']", fst.type(), fst.name());
				}
				catch (IOException x) { fsinfo = "[failed to access filestore, error follows:  " + Log.d(x) + ']'; }
				
				LOG.warn("Tried to restore attributes for '{}' but failed because the filesystem {} does not support POSIX operations.", destpath, fsinfo);
				LOG.warn("POSIX operations will not be attempted for subsequent files in this expansion.  This can be toggled in the Advanced Options.");
				addWarning("Exact file permissions for '%s' may not be restored; see the Log window for details.", lname);
				
				// Falls back to the basic view so timestamps are still restored where POSIX is
				// unsupported.
				view = Files.getFileAttributeView(destpath, BasicFileAttributeView.class);
			}
		}
		else // !doIt
		{
			view = Files.getFileAttributeView(destpath, BasicFileAttributeView.class);
		}
		
		try
		{
			// only apply times that are positive
			long loadedMillis = metadata.lastModifiedMillis();
			// Zero or negative stored times become null, which setTimes leaves unchanged; creation
			// time is never set.
			FileTime   modtime = loadedMillis > 0L ? FileTime.fromMillis(loadedMillis) : null;
			loadedMillis       = metadata.lastAccessedMillis();
			FileTime   acctime = loadedMillis > 0L ? FileTime.fromMillis(loadedMillis) : null;
			view.setTimes(modtime, acctime, null);
		}
		catch (SecurityException sx)
		{
			addWarning(
				"You do not have permission to restore file timestamps for '%s':  %s", lname, 
				sx.getMessage());
			return doIt;
		}

		// we can offer read-only and hidden
		final int flag = metadata.flags();
		if (flag != 0)
		{
			// Bit 4 marks hidden; the dos:hidden attribute exists only on filesystems with DOS
			// attributes.
			if ((flag & WzdEntry.HIDDEN) == WzdEntry.HIDDEN) // hidden
			{
				try
				{
					Files.setAttribute(destpath, "dos:hidden", true);
				}
				catch (UnsupportedOperationException uoy)
				{
					addWarning("This filesystem doesn't support hidden files: %s", uoy.getMessage());
					return doIt;
				}
				catch (java.lang.SecurityException sx)
				{
					addWarning("You do not have permission to make files hidden: %s", sx.getMessage());
					return doIt;
				}
			}
			// Bit 1 marks read-only.
			if ((flag & WzdEntry.READONLY) == WzdEntry.READONLY) // read-only
			{
				try
				{
					File dd = destpath.toFile();
					dd.setWritable(false);
				}
				catch (UnsupportedOperationException uoy)
				{
					addWarning("This filesystem doesn't support read-only files: %s", uoy.getMessage());
					return doIt;
				}
				catch (java.lang.SecurityException sx)
				{
					addWarning(
						"You do not have permission to make files read-only: %s", 
						sx.getMessage());
					return doIt;
				}
			}
		}
		
		// restore POSIX permissions where supported
		if (doIt && metadata.permissions() != null)
		{
			// Permissions are applied after the read-only flag, so on POSIX filesystems the stored
			// string decides the final write bits.
			String prm = metadata.permissions();
			LOG.trace("attempting to restore {} permissions to {}", destpath, prm);
			PosixFileAttributeView lp = null;
			try
			{
				// doIt still true means the POSIX view was obtained above, so this cast holds;
				// after a fallback to the basic view doIt is false and this block is skipped.
				lp = (PosixFileAttributeView)view;
				// The stored string must be the nine-character form such as "rwxr-x---"; any other
				// form raises IllegalArgumentException and only this entry is marked failed.
				lp.setPermissions(PosixFilePermissions.fromString(prm));
			}
			catch (IllegalArgumentException iax)
			{
				logError(iax, "Stored permissions string '%s' could not be parsed!", prm);
				fire("file_failed", destpath);
			}
			catch (UnsupportedOperationException uoy)
			{
				addWarning("This filesystem doesn't support restoring file permissions: %s", uoy.getMessage());
				// Turning off doIt here stops permission restoring for later entries too.
				doIt = false;
			}
			catch (java.lang.SecurityException sx)
			{
				logError(sx, "You do not have permission to restore file permissions (??): %s", sx.getMessage());
			}
		}
	}
	catch (IOException iox)
	{
		logError(iox, "Error (%s) while restoring file attributes: %s", iox.getClass().getName(), iox.getMessage());
		// An I/O error turns attribute restoring off for the rest of this run, not just this
		// entry.
		options.restoreAttrs = false;
	}
	
	return doIt;
}


/** Get the function that this object was set up to perform. */
public Mode getMode() { return mode; }
/** Give corraler access to jobs. */
public JobManager getJobManager() { return jobs; }
/** Give corraler the prepared salts. */
public Hut8.SaltMine getPreparedSalts() { return salts; }
/** Give corraler the Jobberful stretching numbers. */
public Hut8.Hut4.StretchBundle getStretchBundle() { return stretchBundle; }

/** 
 * Add an observer interested in progress info for this transformation.
 * @param propname One of:
 * <ul>
 * <li><code>file_erasing</code> Fired with the {@link Path} of a file about to be securely erased.</li>
 * <li><code>percent_complete</code> Fired with the previous and the new overall completion
 *     fraction of the run.</li>
 * <li><code>file_processing</code> Fired with the {@link Path} of the entry being processed;
 *     when decrypting, the old value is <code>(RESTARTED)</code> on a restarted file.</li>
 * <li><code>file_processed</code> Fired with the name of an entry that has been archived or
 *     expanded.</li>
 * <li><code>file_transformed</code> Fired with the {@link EWFile} of a transformed file (or
 *     <code>null</code> for an archive) and the destination {@link Path} (or <code>null</code>
 *     for an expansion).</li>
 * <li><code>file_skipped</code> Fired with the {@link Path} of a file that was not transformed.</li>
 * <li><code>file_failed</code> Fired with the {@link Path} of a file that failed.</li>
 * <li><code>running</code> Fired with <code>true</code> at the start and <code>false</code>
 *     at the end of processing.</li>
 * </ul>
 * @param listener Observer
 */
public void addPropertyChangeListener(String propname, PropertyChangeListener listener)
{
	propertyMgr.addPropertyChangeListener(propname, listener);
	// Records that a listener exists; listeners must be added before the work starts to see any
	// events.
	checksDone.add(Checks.EVENT_CALLBACKS_SET);
}

/** Fire a property with one (new) or two (old, new) values. */
private void fire(String name, Object... data)
{
	if (Constants.isDebug("event"))
	{
		System.err.format("{EE} FIRING '%s' arg count %d\n", name, data.length);
		for (int i = 0; i < data.length; ++i)
		{
			Object o = data[i];
			System.err.format("{EE}    %d %s: %s\n", i,
				(o != null ? o.getClass().getName() : "<null>"),
				(o != null ? o.toString() : "<null>"));
		}
	}
	
	Object oldvalue = null;
	Object newvalue = null;
	// One value is sent as the new value and two as old and new; zero or three or more values
	// throw.
	switch (data.length)
	{
		case 1: 
			newvalue = data[0];
			break;
		case 2:
			oldvalue = data[0];
			newvalue = data[1];
			break;
		default: throw new IllegalArgumentException("Too many arguments passed to fire().");
	}
	
	try
	{
		// PropertyChangeSupport drops an event whose old and new values are equal and non-null, so
		// a percent_complete step of zero never reaches listeners.
		propertyMgr.firePropertyChange(name, oldvalue, newvalue);
	}
	catch (ClassCastException x)
	{
		// A ClassCastException thrown by a listener is logged here and does not stop the
		// transform.
		LOG.error(
			"Data have mismatched in event firing: {}  Backtrace follows; execution has not been interrupted.", 
			Log.d(x), x);
	}

	if (Constants.isDebug("event"))
		System.err.format("{EE}    finished \n");
}


/** 
 * This transfer pulls from an input stream and pushes
 * to an output stream in the local thread.  The {@code size} amount is used for
 * the calculation of the new {@code percent_complete} value.
 * @return Amount of data read from the input/written to the output and pushed through these streams.
 * Returns -1 if the user has cancelled.
 */
private long copyStream(InputStream is, OutputStream os, byte[] buf, long size, long total) throws WzdException
{
	final String TAG = "copy";
	LOGIO.debug(TAG + " begins, using buffer size {}", buf.length);

	// the pulling happens a lot, so does the updating
	final double mulf = currentFileProportion * currentProcessProportion;
	// size is the total that each read's count is divided by; a zero size would make the step
	// infinite.
	final double mulr = (double)size;
	
	// workaround performance with logging only when we're doing level TRACE
	final boolean isTrace = LOGIO.isTraceEnabled();
	final String dumpfmt = TAG + " pulled {}/" + buf.length + " ({}%)";
	
	// reporty flags
	boolean interrupted = false;
	boolean incomplete  = true;
	// Bytes moved by this call only; the caller's offset in total is not included.
	long read = 0;
	
	try
	{
		int red;
		while ((red = is.read(buf)) != -1)
		{
			total += red;
			read  += red;
				
			// updating events is probably done much more often than writing out
			double val = (red/mulr) * mulf;
			// Each read adds (bytes read / size) times the file and process proportions, e.g. 8192
			// of 81920 bytes with proportions 0.25 and 0.5 adds 0.1 * 0.125 = 0.0125.
			fire("percent_complete", 
					percentComplete, percentComplete + val);
			percentComplete += val;

			if (isTrace)
				LOGIO.trace(dumpfmt, red, String.format("%.2f", 100*percentComplete));
			
			try { os.write(buf, 0, red); }
			catch (AsynchronousCloseException axx) 
					{ interrupted = true; break; } // done, yo
			catch (IOException iox)
			{ 
				// bad write, end now
				final String msg = logError(iox, "Unable to copy data; error while writing.");
				throw new WzdException(msg);
			}
			
			// user cancel
			if (handler.isCancelled())
			{
				// Cancellation is checked only after each write, so one buffer may still be
				// written after the user cancels.
				interrupted = true;
				break;
			}
		}
		
		// The loop leaves with red at -1 only at end of input; a break for cancel or close leaves
		// it non-negative and the run is reported as incomplete.
		incomplete = red!=-1;
	}
	catch (AsynchronousCloseException axx) 
	{
		// A channel closed from another thread is treated like a user cancel.
		interrupted = true;
	}
	catch (IOException iox) 
	{ 
		// bad read, bail bail
		final String msg = logError(iox, "Unable to copy data; error while reading.");
		throw new WzdException(msg);
	}
	catch (Throwable t)
	{
		EncryptionWizard.logFailure("Completely unexpected error in copy", t);
		final String msg = logError(t, "Unexpected error while reading!");
		throw new WzdException(msg);
	}
	finally
	{
		if (incomplete) LOG.warn("Did not reach the end of input!");
		// Cancellation is reported to the caller only through the -1 return.
		if (interrupted)
			{ LOG.debug("user interrupted {}, cancelling", TAG); read = -1; }
	}
	
	LOGIO.debug(TAG + " ends, totalling {}", total);
	// total is a local copy used only for the log line above; callers add the returned count to
	// their own running totals.
	return read; // if not incomplete, then it succeeded
}


/** Create the secure eraser on first need. */
private synchronized void createSecureErase()
{
	try
	{
		SecureRandom sr = secureRandomProvider.getSecureRandom();
		// The eraser is built from the shared random and SHA-1 digest sources and reads the
		// handler for cancellation.
		MessageDigest md = messageDigestProvider.getMessageDigest(MessageDigestAlgorithm.SHA1.algorithm);
		eraser = new SecureEraser(sr, md, handler::isCancelled);
	}
	catch (GeneralSecurityException gsx)
	{
		LOG.error("Failure creating secure file eraser {}", Log.d(gsx), gsx);
		logError("Unable to create a secure eraser!  See the log for details.");
		return;
	}
	
	// pass the eraser's progress on as our own
	eraser.addPropertyChangeListener("percent_complete", (pce) ->
	{
		// The eraser's value is unboxed as a Double, so it must fire Double values; these events
		// do not change percentComplete, which eraseFile advances by the whole erase share once
		// the erase succeeds.
		double v = (double)pce.getNewValue();
		v *= currentProcessProportion * currentFileProportion;
		fire("percent_complete", 
			percentComplete, percentComplete + v);
	});
}
private void eraseFile(Path fullPath)
{
	// If the secure eraser cannot be built, the file is left in place; there is no fallback to a
	// plain unlink.
	if (options.secureErase)
	{
		if (eraser == null)
			try { createSecureErase(); } finally {
				if (eraser == null)
				{
					logError("File '%s' was not deleted.", fullPath);
					fire("file_failed", fullPath);
					return;
				}
			}
		
		// Secure erasure takes the second half of this file's share of progress.
		currentProcessProportion = 0.5;
		fire("file_erasing", fullPath);
		
		if (eraser.secureErase(fullPath, true).okay())
			percentComplete += currentProcessProportion * currentFileProportion;
		else
		{
			logError("Error while trying to securely delete '%s'; file may be missing or have " +
					 "permissions which do not allow it to be deleted.", 
				fullPath);
			fire("file_failed", fullPath);
		}
	}
	else if (!FileUtils.unlink(fullPath))
	{
		logError("Error while trying to delete '%s'; file may be already missing or have " +
				 "permissions which do not allow it to be deleted.", 
			fullPath);
		fire("file_failed", fullPath);
	}
}

/**
 * Saves an output; a failed one is dropped with its temporary instead, unless failed output is
 * kept (then it is saved, and maybeEraseBadFile leaves it).
 */
private void closeOutput(OutputStream os, boolean ok) throws IOException
{
	if (ok || !options.deleteFailedOutput || !(os instanceof TSARFileOutputStream))
		os.close();
	else
		((TSARFileOutputStream)os).abort();
}

/** Drops every opened output that nothing will be written to, with its temporary. */
private void abortOutputStreams()
{
	if (outputStreams != null)
		for (OutputStream o : outputStreams)
			if (o instanceof TSARFileOutputStream)
				((TSARFileOutputStream)o).abort();
}

/** If the file is non-null, exists, and was created by us, remove it (unless told to keep failed output). */
private void maybeEraseBadFile(Path path)
{
	// Checks run in order: missing paths, paths already marked for deletion and directories are
	// left alone, then the keep-failed-output option, non-regular files and files not created by
	// TSARFileOutputStream.
	if (path == null) return;
	if (Files.notExists(path))
		return;
	
	// the last fallthrough still does this
	String useWarning = null;
	
	// specifical to outputs
	if (FileUtils.isMarkedForDeletion(path))
		return;
	
	// never if user wants it, and (silently) never when path is a directory
	if (!options.deleteFailedOutput)
		useWarning = "Leaving behind failed output file '%s' as requested.";
	else if (Files.isDirectory(path))
	{
		LOG.error("Not trying to remove directory '{}'", path.toString());
		return;
	}
	// ...never if isn't normal file
	else if (!Files.isRegularFile(path))
		useWarning = "Not trying to remove failed output '%s' (file is inaccessible).";
	// ...never if we did not create it
	else if (!TSARFileOutputStream.isCreatedByUs(path))
		useWarning = "Not trying to remove failed output '%s' as it was not created by us!";
	else try
	{
		if (FileUtils.unlink(path))
			useWarning = "Removed failed output file '%s'.";
		else
		{
			// A file that cannot be removed now is queued for removal at exit and the user is
			// warned once.
			FileUtils.unlinkAtShutdown(path);
			useWarning = "Could not remove failed output file '%s' now but will try again at exit.";
			handler.permWarning(ERROR_REMOVE_ON_EXIT);
		}
	}
	catch (Exception x)
	{
		useWarning = "Tried to remove failed output file '%s' but encountered an error:  " + x.getMessage();
		LOG.error(String.format(useWarning, path), x);
	}
	
	// Every branch that reaches here, including a successful removal, adds its message to the
	// error list.
	logError(useWarning, path);
}

// ==============================
// Diagnostics and status reporting
// ==============================

/** 
 * Get the actual amount of time the enciphering or deciphering have used
 * to produce a result, not counting any waiting on user interaction.
 */
public Stopwatch getTransformDuration() { return stopwatch; }

/** Get strings of warning information for display on the UI. */
public List<String> getWarnings() { return warnings; }
/** Get strings of error information for display on the UI. */
public List<String> getErrors() { return errors; }

/** 
 * Remember <code>s</code> in the relevant list, and log a record of it to {@link #LOG}
 * when <code>logit</code> is set or <code>t</code> is non-<code>null</code>.
 * @param isError <code>true</code> to add to the list of errors, <code>false</code> to warnings
 * @param logit   <code>true</code> to log <code>s</code> even when <code>t</code> is <code>null</code>
 * @param t       <code>Throwable</code> to trace to {@link #LOG} at debug level, or <code>null</code>!
 */
private String _diagnostic(String s, boolean isError, boolean logit, Throwable t)
{
	final String fmt = "[udiag] {}";
	List<String> list = isError ? errors : warnings;
	
	// An empty or null message is replaced so the list never gets a blank entry.
	if (s == null || s.isEmpty()) s = "<empty diagnostic message>";
	
	// The list always gets the bare message; the cause chain below is added only to the returned
	// string.
	list.add(s);
	if (t != null || logit)
	{
		if (isError) LOG.error(fmt, s);
		else LOG.warn(fmt, s);

		while (t != null)
		{
			final String p = "<diagnostic continues, " + t.getClass().getName() + ">";
			LOG.debug(p, t);
			// Each cause is appended in turn, e.g. "Unable to copy data; error while writing. //
			// <diagnostic continues, java.io.IOException> // disk full".
			s += " // " + p + " // " + t.getMessage();
			t = t.getCause();
		}
	}
	
	return s;
}
private String logError(String s)
{
	return _diagnostic(s, true, true, null);
}
private String logError(String s, Object... os)
{
	// The message is a format string; logError(String) without arguments skips formatting.
	return logError(String.format(s, os));
}
private String logError(Throwable t, String s)
{
	return _diagnostic(s, true, true, t);
}
private String logError(Throwable t, String s, Object... os)
{
	return logError(t, String.format(s, os));
}
private String addWarning(String s)
{
	return _diagnostic(s, false, false, null);
}
private String addWarning(String s, Object... os)
{
	return addWarning(String.format(s, os));
}
private String logWarning(String s)
{
	return _diagnostic(s, false, true, null);
}
private String logWarning(String s, Object... os)
{
	return logWarning(String.format(s, os));
}

// ==============================
// Configuration methods
// ==============================

/** 
 * Produce an interface with read-only access to informations the (initial) request for a transform.
 * A sane application would observe the action parameters instead of repeatedly interrogating
 * an internal process.
 * @return Small object with requested routines
 */
public Inquiries getInquiring() { return new InquiriesImpl(); }

/** Run any checks not yet done, and throw if the transform cannot go ahead. */
public void doSafetyChecks()
throws WzdException
{
	LOG.debug("Pre-transform integrity checks...");
	// Passing the current handler installs the do-nothing handler when none was set.
	setHandler(handler); // set default if needed
	
	if (!checksDone.contains(Checks.INPUTS))
		checkInputs();
	if (!checksDone.contains(Checks.DESTINATIONS))
		prepareDestinations();
	// Keying is checked here only if no earlier step ran it.
	if (!checksDone.contains(Checks.KEYS_SUPPLIED) && checkKeying()[0] < 1)
	{
		LOG.error("final keying test failure!");
		failed = FAIL_UNEXPECTED;
	}
	// Any passphrase whose stretching has not started is started now with the prepared bundle.
	if (mode.isEnciphering() && passphrases != null)
	{
		for (int i = 0; i < passphrases.length; ++i)
		{
			final Pass p = passphrases[i];
			if (!p.hasStartedStretching())
			{
				LOG.warn("Passphrase #{} unstretched, fixing that now...", i);
				p.startStretching(stretchBundle);
			}
		}
	}
	
	if (failed == FAIL_NONE) return;
	
	String err = null, xcls = null;
	// Output and overwrite failures already left detailed errors, so only the summary line is
	// logged, not added to the list.
	boolean log = true;
	switch (failed)
	{
		case FAIL_OUTCHECK: err = "Output file problem; see earlier diagnostics.";       log = false; break;
		case FAIL_NOTOVER:  err = "Stopping after choosing to not overwrite files.";     log = false; xcls = "overwrite"; break;
		case FAIL_NOFILES:
		case FAIL_NOTFILE:  err = "No regular files provided for transformation; see earlier diagnostics."; xcls = "nofiles";    break;
		
		default:            err = "Unexpected safety check failure!";
	}
	
	if (log) logError(err);
	else LOG.error(err);
	
	// nothing will be written, so outputs already opened are dropped with their temporaries
	abortOutputStreams();
	WzdException wx = new WzdException(err);
	// The ancillary tag, overwrite or nofiles, lets callers tell these failures apart; other
	// failures carry null.
	wx.setAncillary(xcls);
	throw wx;
}

/** Set the callback handler; <code>null</code> installs a do-nothing handler. */
public void setHandler(WzdCallbackHandler hdlr)
{
	if (hdlr == null)
	{
		LOG.trace("Installing do-nothing callback handler");
		hdlr = new WzdCallbackHandler()
		{
			// Without a handler nothing is ever overwritten, error 17 is never ignored and
			// escaping archive entries stop the expansion.
			@Override public UserChoice confirmOverwrite(Path dest) { return UserChoice.NEVER; }
			@Override public UserChoice ignorePossibleE17(Path output) { return UserChoice.NO; }
			@Override public UserChoice flattenAndRandom(String entname, Path logdest) { return UserChoice.NEVER; }
			@Override public boolean isCancelled() { return false; }
			@Override public boolean continueAfterNotOverwrite(int notOverwritten, int filesToBeDone) { return false; }
			@Override public void permWarning(String msg) { }
		};
	}
	handler = hdlr;
}


/** 
 * Set the array of {@link Pass} objects containing the passphrases to use 
 * during encryption or decryption.
 */
public void setPassphrases(Collection<Pass> pws)
{
	setPassphrases(pws != null ? pws.toArray(Pass.EMPTYARRAY) : null);
}
/** 
 * Set the array of {@link Pass} objects containing the passphrases to use 
 * during encryption or decryption.
 */
public void setPassphrases(Pass[] pws)
{
	// don't insert null entries
	pws = SysUtils.copyStripNulls(pws);
	
	// Null entries are removed first; an empty result is stored as null so checkKeying counts no
	// passphrases.
	if (pws == null || pws.length <= 0)
	{
		passphrases = null;
		return;
	}
	passphrases = pws;
}
/** 
 * Define an array representing the public keys to be used to encrypt archive data.
 * @param pks Prepared {@link PublicKey} representing one's identities
 * @see #setDecipheringKey
 */
public void setCipheringKeys(Collection<PublicKey> pks)
{
	setCipheringKeys(pks != null ? pks.toArray(new PublicKey[0]) : null);
}
/** 
 * Define an array representing the public keys to be used to encrypt archive data.
 * @param pks Prepared {@link PublicKey}s representing addressable identities
 * @see #setDecipheringKey
 */
public void setCipheringKeys(PublicKey[] pks)
{
	// don't insert null entries
	pks = SysUtils.copyStripNulls(pks);

	// Null keys are removed first; an empty result is stored as null.
	if (pks == null || pks.length <= 0)
	{
		encryptKeys = null;
		return;
	}
	encryptKeys = pks; 
}
/** 
 * Define a (prepared) {@link KeyPair} for decryption, that is, the user's own private key.
 * @see #setCipheringKeys
 */
public void setDecipheringKey(KeyPair clef)
{
	decryptKeyPair = clef;
}


/** Set the source for cryptographically secure random byte generation. */
public void setSecureRandomProvider(SecureRandomSource secureRandomSource)
{
	this.secureRandomProvider = Objects.requireNonNull(secureRandomSource);
	// Any one of the three provider setters marks the check done.
	checksDone.add(Checks.PROVIDERS_SET);
}

/** Set the source for generation of message digests. */
public void setMessageDigestProvider(MessageDigestSource messageDigestSource)
{
	this.messageDigestProvider = Objects.requireNonNull(messageDigestSource);
	checksDone.add(Checks.PROVIDERS_SET);
}

/** Set the source for key-handling tasks, especially provider-directed ones. */
public void setKeyUtilitiesProvider(Hut4 keyUtilitiesSource)
{
	this.keyUtilsProvider = Objects.requireNonNull(keyUtilitiesSource);
	checksDone.add(Checks.PROVIDERS_SET);
}


/** Special getter for GUI, don't use often */
public boolean isFailed() { return failed > FAIL_NONE; }


// ==============================
// Low-arglist building shortcuts.
// ==============================	

/** 
 * Internal exclusive builder for all enciphering-mode-based calls, consolidating
 * that part of the library into one spot.
 */
private static WzdTransformer getEnciphering(Mode m, EWFile[] bfs, String oloc, int keySize,
                                             CipherSource<WzdException> csp, Options options)
{
	File output = oloc != null ? new File(oloc) : null;
	// Each transformer gets its own job manager named "xform".
	return new WzdTransformer(m, bfs, output, keySize, csp, Jobs.newManager("xform"), options);
}

/** 
 * Internal exclusive builder for all deciphering-mode-based calls, consolidating
 * that part of the library into one spot.
 */
private static WzdTransformer getDeciphering(Mode m, EWFile[] bfs, String oloc,
                                             CipherSource<WzdException> csp, Options options)
{
	File output = oloc != null ? new File(oloc) : null;
	// Deciphering passes key size 0; the size comes from the file instead.
	return new WzdTransformer(m, bfs, output, 0, csp, Jobs.newManager("xform"), options);
}

/** 
 * Produce a {@link WzdTransformer} which can archive the files and/or directory names
 * given in {@code bfs} into a single file at the destination {@code oloc}, in the order given.  
 * Files are not deleted.
 * @param bfs Entries in the order that they must be stored
 * @param oloc Output file
 * @param options User-controlled options, if any
 */
public static WzdTransformer getArchiving(
	EWFile[] bfs, String oloc, 
	int keysize, CipherSource<WzdException> csp,
	Options options)
{
	return getEnciphering(Mode.ARCHIVE, bfs, oloc, keysize, csp, options);
}

/** 
 * Produce a {@link WzdTransformer} which can encipher files given in {@code bfs}.
 * Encipherment will result in files named {@code bfs[i]} with extension {@code .wzd}, next to
 * the inputs if {@code oloc} is <code>null</code>, otherwise in the directory {@code oloc}
 * (or at {@code oloc} itself when it is not a directory).
 * @param bfs Entries whose files will be enciphered to {@code .wzd} files
 * @param oloc Path to a directory or <code>null</code>
 * @param options User-controlled options, if any
 * @return Ready-to-thread machine
 */
public static WzdTransformer getEncrypting(
	EWFile[] bfs, String oloc, 
	int keysize, CipherSource<WzdException> csp,
	Options options)
{
	return getEnciphering(Mode.ENCRYPT, bfs, oloc, keysize, csp, options);
}

/** 
 * Produce a {@link WzdTransformer} which can decipher files given in {@code bfs}, stripping a
 * trailing {@code .wzd} from their names, or else appending {@code _decrypted}.  Deciphered
 * files will be written to {@code oloc}, which must be a directory if more than one
 * {@code bfs} is supplied.
 * @param bfs Entries whose files will be deciphered
 * @param oloc Path to a directory, or <code>null</code> to write next to the inputs
 * @param options User-controlled options, if any
 * @return Ready-to-thread machine
 */
public static WzdTransformer getDecrypting(
	EWFile[] bfs, String oloc, 
	CipherSource<WzdException> csp,
	Options options)
{
	return getDeciphering(Mode.DECRYPT, bfs, oloc, csp, options);
}

/** 
 * Produce a {@link WzdTransformer} which can expand the archive given first in {@code bfs}.
 * The archive's directory structures will be replicated under {@code oloc}, which should
 * therefore be a directory.
 * @param bfs Archive files; only the first is expanded
 * @param oloc Path to the destination directory
 * @param options User-controlled options, if any
 * @return Ready-to-thread machine
 */
public static WzdTransformer getExpanding(
	EWFile[] bfs, String oloc, 
	CipherSource<WzdException> csp,
	Options options)
{
	return getDeciphering(Mode.EXPAND, bfs, oloc, csp, options);
}

/** 
 * Produce a {@link WzdTransformer} which can decrypt a keychain file, never overwriting
 * existing output.
 * @param saved Keychain file
 * @return Ready-to-thread machine
 */
public static WzdTransformer getKeychainOpening(
	EWFile saved,
	CipherSource<WzdException> csp)
{
	Options options = new Options();
	// No destination is given, so the keychain is decrypted next to the saved file, and an
	// existing file is never replaced.
	options.overwriteOutput = UserChoice.NEVER;
	return getDeciphering(Mode.DECRYPT, new EWFile[] { saved }, null, csp, options);
}

/** 
 * Produce a {@link WzdTransformer} which can open an encrypting output stream for saving a
 * keychain file, never overwriting and never removing failed output.
 * @param dests Keychain file to write
 * @return Ready-to-thread machine
 */
public static WzdTransformer getKeychainSaving(
	File dests,
	CipherSource<WzdException> csp)
{
	Options options = new Options();
	options.overwriteOutput = UserChoice.NEVER;
	options.deleteFailedOutput = false;
	options.extraCompatStretching = true;
	// No input files are given; this transformer is meant for createOutputStream, using the single
	// salt and a key size of 128.
	return getEnciphering(Mode.ENCRYPT, null, dests.getAbsolutePath(), 128, csp, options);
}

}
