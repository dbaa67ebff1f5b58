package mivelia.crypto;

import mivelia.Log;
import mivelia.util.StringUtils;
import mivelia.util.task.Job;
import mivelia.util.task.Jobs;
import mivelia.wizard.EncryptionWizard;
import mivelia.wizard.prefs.ConfigManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Represents files' user-selected hashing algorithms.  Keeps track of the
 * input argument and the underlying algorithm name.
 */
public enum MessageDigestAlgorithm {
	/**
	 * First argument is the formal algorithm name; the rest are option names, the first of which
	 * is shown as canonical in the help text.
	 */
	MD2("MD2", "md2"),
	MD5("MD5", "md5"),
	SHA1("SHA-1", "sha1"),
	SHA2_224("SHA-224", "sha224"),
	SHA2_256("SHA-256", "sha256", "sha2"),
	SHA2_384("SHA-384", "sha384"),
	SHA2_512("SHA-512", "sha512"),
	SHA3_224("SHA3-224", "sha3-224"),
	SHA3_256("SHA3-256", "sha3-256", "sha3"),
	SHA3_384("SHA3-384", "sha3-384"),
	SHA3_512("SHA3-512", "sha3-512"),
	;

	public static final MessageDigestAlgorithm DEFAULT = SHA2_256;

	private static Logger LOGGER = Log.getFor(MessageDigestAlgorithm.class);

	/** Chunk size to hash data in, by reading in increments of this size. */
	private static final int BUFSIZE = EncryptionWizard.getStaticBoundedParam(
		"io.hashbuf",
		"hashing buffer size",
		16384,
		512,
		1048576 // 1M
	);

	/**
	 * Set once through setSource; digester() throws NullPointerException until then.
	 */
	private static MessageDigestSource SOURCE;	

	/** Map algorithms' formal names to the enum instances */
	private static final Map<String, MessageDigestAlgorithm> MAP_ALGORITHM;

	/** Map command-line options to the enum instances */
	private static final Map<String, MessageDigestAlgorithm> MAP_OPTION;

	/**
	 * Job that, when run, checks what algorithms are available in this
	 * environment and builds a help string on that
	 */
	private static Job<Void> CHECKER = null;

	/** Indicator for whether CHECKER has completed */
	private static final CountDownLatch CHECKED_AVAILABLE = new CountDownLatch(1);

	/** The help string indicating which algorithms are available, built by CHECKER */
	private static String HELP_AVAIL = "";

	static {
		// mark these as available up front; MD2 is never advertised
		MessageDigestAlgorithm leave_on = MD5, leave_on2 = SHA1;
		// Runs after the constants are built, so it overrides the constructor defaults. The
		// checker only ever sets available to true, so these three stay available whatever the
		// environment reports.
		SHA2_256.available = leave_on2.available = leave_on.available = true;
		MD2.advertise = false;
	}

	public final String algorithm;
	public final String[] dashHargs;
	public boolean available;
	public boolean advertise;

	/**
	 * Formal names are upper-cased to match the upper-cased lookups in knownAlgorithm; option
	 * names are lower-cased in place in the varargs array.
	 */
	MessageDigestAlgorithm(String algorithm, String... dashHargs) {
		this.algorithm = algorithm.toUpperCase(Locale.ENGLISH);

		this.dashHargs = dashHargs;

		for (int i = 0; i < this.dashHargs.length; ++i)
			this.dashHargs[i] = this.dashHargs[i].toLowerCase(Locale.ENGLISH);

		this.available = false;
		this.advertise = true;
	}

	public MessageDigest digester() {
		return
			Objects.requireNonNull(SOURCE, "algorithm transition source never set!")
			.getMessageDigest(this);
	}

	public byte[] hash(byte[] data) {
		// Returns null rather than throwing when the algorithm is unavailable.
		MessageDigestAlgorithm.waitUntilAvail("hashing");
		if (this.available)
			return this.digester().digest(data);
		else {
			LOGGER.error("Hashing algorithm {} isn't available!", this.algorithm);
			return null;
		}
	}

	public static void setSource(MessageDigestSource source) {
		// A second call throws even with the same source; a null source throws
		// NullPointerException.
		if (SOURCE == null)
			SOURCE = Objects.requireNonNull(source);
		else
			throw new RuntimeException("cannot do that more than once");
	}

	/**
	 * Blocks until CHECKER has determined which algorithms are available.
	 */
	@SuppressWarnings("all")
	private static void waitUntilAvail(String purpose) {
		// Start the checker before waiting: only it counts the latch down.
		Job<Void> checker = CHECKER;
		if (checker != null)
			checker.go();

		try {
			MessageDigestAlgorithm.CHECKED_AVAILABLE.await();

			// Remove the reference to the checker, now that it is no longer useful
			checker = CHECKER;
			if (checker != null) {
				checker.getNT();
				CHECKER = null;
			}
		} catch (InterruptedException e) {
			MessageDigestAlgorithm.LOGGER.error("request from {} interrupted probe's block!", purpose, e);
			throw new RuntimeException(e);
		}
	}

	public static String getHelpString() {
		MessageDigestAlgorithm.waitUntilAvail("help string");
		return HELP_AVAIL;
	}

	public static MessageDigest getIfAvail(MessageDigestAlgorithm algo) {
		MessageDigestAlgorithm.waitUntilAvail("digest instance");
		// Null for an unavailable algorithm, so callers can keep positions aligned.
		if (algo.available)
			return SOURCE.getMessageDigest(algo);
		else
			return null;
	}

	/**
	 * From a single file, fill the buffer once for all hashers and clear the buffer
	 * for the next iteration.  This eliminates the cost of reading the file for each
	 * hasher and encourage constructive parallel access to the file data.
	 */
	public static List<byte[]> hashmulti(List<MessageDigestAlgorithm> toFill, Path file)
	throws IOException, InterruptedException {
		// Associate the possibly-null digests with their respective array positions
		List<MessageDigest> perAlgorithm = toFill.stream()
			.map(MessageDigestAlgorithm::getIfAvail)
			.collect(Collectors.toList());

		// Only the usable digests get fed; perAlgorithm keeps one slot per requested algorithm.
		List<MessageDigest> usable = perAlgorithm.stream()
			.filter(Objects::nonNull)
			.collect(Collectors.toList());

		LOGGER.trace("Calculating {} hash(es) for '{}'", usable.size(), file);

		try (FileChannel in = (FileChannel) Files.newByteChannel(file, StandardOpenOption.READ)) {

			final ByteBuffer reader = ByteBuffer.allocate(BUFSIZE);

			while (true) {
				// Checked once per chunk; Thread.interrupted() also clears the flag.
				if (Thread.interrupted())
					throw new InterruptedException("MessageDigesters hashmulti interrupted");

				final int n = in.read(reader);
				if (n > 0) {

					// feed the same chunk to every available digest
					usable.parallelStream().forEach(d -> d.update(reader.array(), 0, n));

					// The buffer is reused; clearing only after forEach returns ensures every
					// digest has consumed the chunk.
					reader.clear();
				}

				// Checked after processing, so the last partial chunk is hashed. A read of 0 just
				// loops again.
				if (n == -1) // EOF
					break;
			}
		} catch (IOException e) {
			// throw the IOException up the stack so the client can print up a nice warning
			LOGGER.error("File '{}' could not be read for hashing:  {}", file, Log.d(e));
			throw e;
		}

		// digest everything, expanding the list with empties where there are errors
		return perAlgorithm.stream()
			.map(d -> (d != null)? d.digest() : null)
			.collect(Collectors.toList());
	}

	/**
	 * Output keeps input order and positions; null digests stay null. Only the first character of
	 * the separator setting is used; empty means none.
	 */
	public static List<String> format(List<byte[]> digests) {
		ConfigManager prefs = ConfigManager.getPreferences();
		final boolean upcase = prefs.get_hash_upper();

		final Character sep;
		String sepstr = prefs.get_hash_separator();
		if (sepstr.isEmpty())
			sep = null;
		else
			sep = sepstr.charAt(0);

		return digests.parallelStream()
			.map(digest -> {
				if (digest == null)
					return null;
				else {
					String hextext = StringUtils.toHexString(digest, sep);
					if (!upcase)
						hextext = hextext.toLowerCase(Locale.ENGLISH);
					return hextext;
				}
			})
			.collect(Collectors.toList());
	}

	/**
	 * Rewrites names in place: "user" is replaced by the configured defaults, and other names are
	 * upper-cased. Unknown names add null to the result.
	 */
	public static List<MessageDigestAlgorithm> algsByNames(List<String> names) {
		// this function will alter its input list, so ensure the implementation won't do something stupid with this
		assert (names instanceof LinkedList):
			"rewriting will be hosed";

		MessageDigestAlgorithm.waitUntilAvail("algorithm name lookup");

		List<MessageDigestAlgorithm> ret = new LinkedList<>();

		for (ListIterator<String> it = names.listIterator(); it.hasNext(); ) {
			String x = Objects.requireNonNull(it.next(), "null hash name given to MDA name lookup list");

			if (x.equals("user")) {
				it.remove();
				// After remove(), nextIndex() is where "user" was. Restarting there makes the
				// inserted names go through the loop too.
				int insertLoc = it.nextIndex();

				String[] customDefaults = ConfigManager.getPreferences()
					.get_hash_defaults()
					.split(",");
				for (String configName : customDefaults)
					it.add(configName);
				it = names.listIterator(insertLoc);
			} else {
				String upcase = x.toUpperCase(Locale.ENGLISH);
				it.set(upcase);
				MessageDigestAlgorithm alg = MessageDigestAlgorithm.knownAlgorithm(upcase);
				ret.add(alg);
			}
		}

		return ret;
	}

	/**
	 * Case-insensitive; null for an unknown name.
	 */
	public static MessageDigestAlgorithm knownAlgorithm(String x) {
		return MAP_ALGORITHM.get(
			Objects.requireNonNull(x, "null hash name given to map function")
			.toUpperCase(Locale.ENGLISH)
		);
	}

	/**
	 * Case-insensitive, with or without dashes: "SHA3-256" and "sha3256" both give SHA3_256.
	 */
	public static MessageDigestAlgorithm knownHashOption(String x) {
		return MAP_OPTION.get(Objects.requireNonNull(x, "null hash argument given to map function"));
	}

	// HERE BE INITIALIZATION DARKNESS
	static {
		// unmodifiableMap delegates get() here, so case folding still applies after wrapping.
		Map<String, MessageDigestAlgorithm> map = new HashMap<>(),
			options = new HashMap<String, MessageDigestAlgorithm>() {
				/**
				 * Option names are case-insensitive for the map lookup functions.
				 */
				private String keyString(Object k) {
					return ((String)k).toLowerCase(Locale.ENGLISH);
				}
				public MessageDigestAlgorithm get(Object k) {
					return super.get(this.keyString(k));
				}
				public MessageDigestAlgorithm put(String k, MessageDigestAlgorithm v) {
					String lk = this.keyString(k);
					MessageDigestAlgorithm old = super.put(lk, v);
					super.put(lk.replace("-", ""), v); // sha256 vs. sha-256
					return old;
				}
		};
		for (MessageDigestAlgorithm mda : MessageDigestAlgorithm.values()) {
			map.put(mda.algorithm, mda);

			for (String dash : mda.dashHargs)
				options.put(dash, mda);
		}

		// Must be assigned before CHECKER runs, since the checker reads MAP_ALGORITHM.
		MAP_ALGORITHM = Collections.unmodifiableMap(map);
		MAP_OPTION = Collections.unmodifiableMap(options);

		CHECKER = Jobs.prepare(
			"hash algorithm checking",
			() -> {
				List<String> available = new ArrayList<>(20), synonyms = new ArrayList<>();

				// pairs of (algorithm name, provider name)
				List<String> supportedByTheEnvironment = Hut8.getSupported(MessageDigest.class);

				// Mark the built-in algorithms that this environment supports as available
				for (int j = supportedByTheEnvironment.size() / 2, i = 0; i < j; ++i) {
					String curr = supportedByTheEnvironment.get(2*i);
					String jce = supportedByTheEnvironment.get(2*i + 1);

					MessageDigestAlgorithm mda = MAP_ALGORITHM.get(curr);
					LOGGER.trace("{} supplied {}, mapped to {}", jce, curr, mda);
					if (mda != null)
						mda.available = true;
				}
				supportedByTheEnvironment = null;

				for (MessageDigestAlgorithm alg : MessageDigestAlgorithm.values()) {
					// Advertised algorithms contribute their first option name as canonical and
					// the rest as synonyms.
					if (alg.available && alg.advertise) {
						String canonical = null;
						for (String altname : alg.dashHargs) {
							if (canonical == null) {
								available.add(altname);
								canonical = altname;
							} else
								synonyms.add(altname + " (synonym for " + canonical + ")");
						}
					}
				}

				// Sorted synonyms come after all canonical names.
				synonyms.sort(null); // we'll use the natural order
				available.addAll(synonyms);

				synonyms = null;
				available.add(0, "user (expands to the algorithm list configured in the GUI)");

				// we know we have at least one algorithm, so add "or" before the last algorithm
				if (available.size() > 2) {
					// E.g. ["user ...", "md5", "sha1"] ends in "or sha1"; a single algorithm gets
					// no "or".
					int j = available.size() - 1;
					available.set(j, "or " + available.get(j));
				}

				StringBuilder sb = new StringBuilder(100);
				sb.append("With the current runtime environment, TYPE can be: ");
				sb.append(StringUtils.join(available, ", "));
				sb.append('.').append("  If unspecified, TYPE defaults to ")
					.append(MessageDigestAlgorithm.DEFAULT.dashHargs[0]).append('.');

				HELP_AVAIL = sb.toString();

				// Counted down only after HELP_AVAIL is set, so waiters always see the finished
				// help string.
				MessageDigestAlgorithm.CHECKED_AVAILABLE.countDown();

				return null;
			},
			null
		);
	}
}
