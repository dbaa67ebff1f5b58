package mivelia;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Scanner;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.jar.Manifest;

/**
 * Application-wide constants.
 */

public final class Constants {
	
	/** Application code part. */
	public static final String VERSION = Launch.EW_VERSION;
	
	/** Title with entity attribution string. */
	public static final String IMPLEMENTATION = Launch.EW_TITLE;
	
	/** Application name without subtitle or entity attribution. */
	public static final String EW = "Encryption Wizard";
	/** The {@linkplain #EW name} plus a long {@linkplain #IMPLEMENTATION implementation title}. */
	public static final String EWFULL = Constants.EW + " - " + Constants.IMPLEMENTATION;
	
	/**
	 * Lower-cased manifest Short-Name, or "standard" when it is absent; the mivelia.load.config
	 * property overrides both.
	 */
	public static final String CONFIG_TAG;
	
	/** Java JRE revision found at startup, represented as a 3-element {@code int} array.
	 * <p>For "1.x" versions, the minor number is stored in the major slot. */
	public static final int[] JRE_VERSION;
	
	/**
	 * Build serial number taken from the {@code m} field of the build source string, or 0 if
	 * absent or out of range.
	 */
	public static final short ORIGIN;
	
	public static final Path JAR_FILE_PATH;
	public static final String JAR_FILE_NAME;
	
	/** Archive encryption package extension (".wza"). */
	public static final String EXTENSION_ARCHIVE = ".wza";
	/** Single file encryption package extension (".wzd"). */
	public static final String EXTENSION_SINGLE = ".wzd";
	/** Passphrase-protected keychain extension (".wzk"). */
	public static final String EXTENSION_KEYCHAIN = ".wzk";
	public static final String EXTENSION_BASE64 = ".b64";
	
	/** Non-locale-sensitive resource bundle string. */
	public static final String RESOURCE_NAME = "EncryptionWizard";
	
	/** Contact e-mail address. */
	public static final String OFFICE_EMAIL = "contact@team.example";
	
	/** Represents choices a user might make at various "retained" dialog prompts. */
	public static enum UserChoice {
		/**
		 * fromint looks constants up by ordinal, so reordering them changes what stored integers
		 * mean.
		 */
		UNKNOWN		/** Indeterminate state. */,
		NEVER		/** "No" forever. */,
		NO			/** An immediate negative choice. */,
		YES			/** An immediate positive choice. */,
		ALWAYS		/** "Yes" forever. */;
		
		public final boolean positive() {
			return this == ALWAYS || this == YES;
		}
		
		public final boolean negative() {
			return this == NEVER || this == NO;
		}
		
		public static final UserChoice fromint(int i) {
			for (final UserChoice x : values())
				if (x.ordinal() == i)
					return x;
			// Any integer with no matching ordinal, including negatives, maps to UNKNOWN.
			return UNKNOWN;
		}
	}
	
	/** Represents possible task result states. */
	public static enum LocalStatus {
		ERRORSOFT	/** Soft (percievable and recoverable) error state. */,
		ERRORHARD	/** Hard (unrecoverable) error condition. */,
		CANCEL		/** No error, not applicable, or user cancellation. */,
		UNKNOWN		/** Indeterminate state (not used or unspecified). */,
		OKAY		/** No error or problem state; success. */;
		
		public final boolean okay() {
			// Depends on declaration order: OKAY is last, so only OKAY counts as okay.
			return compareTo(OKAY) >= 0;
		}
		
		public final boolean error() {
			// Depends on declaration order: only ERRORSOFT and ERRORHARD come before CANCEL.
			return compareTo(CANCEL) < 0;
		}
	}
	
	private static final Boolean _isDebug;
	
	/**
	 * This map must be created before the static block below runs, because static initializers run
	 * in textual order and initialize fills the map.
	 */
	private static final Map<String, String> _isDebugValues = new HashMap<>();
	
	public static final boolean isDebug() {
		// Identity comparison holds because the flag is stored by autoboxing, which yields the
		// shared Boolean.TRUE or Boolean.FALSE instance.
		return _isDebug == Boolean.TRUE;
	}
	
	/** {@code true} if debug switch {@code which} is enabled.
	 * 
	 * @param which a debug identifier string	*/
	public static final boolean isDebug(String which) {
		return isDebugVal(which) != null;
	}
	
	/** Gets the value specified for the debug switch {@code which}, or {@code null} if not defined or
	 * if general debug mode is off.
	 * 
	 * @param which a debug identifier string
	 * @return Any string value or {@code null}; <strong>do not modify</strong> (immutability is not
	 * enforced). */
	
	public static final String isDebugVal(String which) {
		// Returns null while general debug mode is off, even when the map holds the switch, and
		// for a null or empty switch name.
		return isDebug() && which != null && !which.isEmpty() ? _isDebugValues.get(which) : null;
	}
	
	public static OutputStream nullsink() {
		return Launch.devnull.sink;
	}
	
	public static PrintStream nullsinkprinter() {
		return Launch.devnull.sinkprint;
	}
	
	public static InputStream nullsource() {
		return Launch.devnull.source;
	}
	
	public static PrintStream debugLaunch(String tag) {
		return toggledPrefixed("launch", System.err, ("!!" + tag));
	}
	
	public static PrintStream toggledPrefixed(String which) {
		return toggledPrefixed(which, System.err, which.toUpperCase(Locale.US));
	}
	
	public static PrintStream toggledPrefixed(String which, OutputStream stream, final String prefix) {
		return !isDebug(which) ? Launch.devnull.sinkprint : makePrefixed(2, stream, () -> prefix);
	}

	public static PrintStream toggledPrefixed(String which, OutputStream stream, Supplier<String> prefix) {
		return !isDebug(which) ? Launch.devnull.sinkprint : makePrefixed(2, stream, prefix);
	}
	
	@SuppressWarnings("resource")
	private static PrintStream makePrefixed(int frame, OutputStream stream, final Supplier<String> prefix) {
		// The runtime name is read as "pid@host"; the part before '@' is kept, cut to 8
		// characters.
		String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
		if (pid.length() >= 8)
			pid = pid.substring(0, 8);
		// For pid 4242, prefix "LAUNCH" and caller line 88, each output line starts with
		// "<4242>LAUNCH{88} ".
		final String fmt = '<' + pid + ">%s{%d} ";
		return new PrintStream(stream, true) {
			private String pre() {
				// callerFrame(3) passes pre, the overriding method and one more frame, and reports
				// the fourth frame above callerFrame.
				return String.format(Locale.ROOT, fmt, prefix.get(), callerFrame(frame + 1).getLineNumber());
			}

			@Override
			public PrintStream format(String format, Object... args) {
				return super.format(pre() + format, args);
			}
			
			@Override
			public void println(String text) {
				super.println(String.format(Locale.ROOT, fmt, prefix.get(), callerFrame(frame - 1).getLineNumber()) + text);
			}
			
			@Override
			public void close() {
				// The wrapped stream, such as System.err, is shared, so closing this wrapper must
				// leave it open.
				super.flush();	//NEVER call super.close() on this stream
			}
		};
	}
	
	public static PrintStream toggledErr(String which) {
		return isDebug(which) ? System.err : Launch.devnull.sinkprint;
	}
	
	/* Finds the stack frame the given number of frames above this method, located by its own name. */
	private static final StackTraceElement callerFrame(int fromFrame) {
		// The trace also holds the frames of getStackTrace itself, so the search starts after the
		// frame named callerFrame rather than at a fixed index.
		final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		boolean foundhere = false;
		for (StackTraceElement xx : trace) {
			if (foundhere) { if (fromFrame-- == 0) return xx; }
			else foundhere = xx.getMethodName().equals("callerFrame");
		}
		// Reached when fewer frames lie above callerFrame than were asked for.
		return null;
	}
	
	private static boolean initialize(PrintStream err, Object[] outvals) {
		// With mivelia.load.IF set, every output gets a neutral placeholder and no property parsing
		// or JAR probing happens; returning false suppresses launch output.
		if (Boolean.getBoolean("mivelia.load.IF")) {
			outvals[I_jar_name_str] = "";
			outvals[I_config_tag_str] = "";
			outvals[I_jar_path] = null;
			// Stored as an Integer because the static block casts it to Integer before narrowing
			// to short.
			outvals[I_origin_short] = 0;
			outvals[I_debug_bool] = Boolean.FALSE;
			outvals[I_vers_intarr] = new int[] { 0, 0, 0 };
			return false;
		}
		
		final String debug = System.getProperty("mivelia.debug", "");
		final boolean idbg = !debug.isEmpty();
		outvals[I_debug_bool] = idbg;
		
		String[] valpair;
		if (idbg) {
			// Entries split on commas, then on the first colon only: "launch, x:a:b" gives
			// launch="" and x="a:b".
			try (Scanner entries = new Scanner(debug).useDelimiter(",\\s*")) {
				while (entries.hasNext())
					if ((valpair = entries.next().split(":", 2)) != null)
						_isDebugValues.put(valpair[0], valpair.length > 1 ? valpair[1] : "");
			}
			catch (NoSuchElementException more) { }
			catch (IndexOutOfBoundsException | IllegalStateException unexp) {
				err.format("failed mivelia.debug:  %s::%s\n", unexp.getClass().getName(), unexp.getMessage());
			}
		}
		final boolean launchDebug;
		if (launchDebug = (_isDebugValues.get("launch") != null)) {
			err.println("++cnsts>> debug map as follows:");
			for (Map.Entry<String, String> e : _isDebugValues.entrySet())
				err.format("++cnsts>>   %s:%s\n", e.getKey(), e.getValue());
			err.println("++cnsts>> debug map ends");
		}
		
		final String jrevstr = System.getProperty("java.version");
		@SuppressWarnings("boxing")
		final Function<String, Integer> toInt = (intstr) -> {
			int out = 0;
			try { out = Integer.parseInt(intstr); }
			catch (NumberFormatException cause) { if (launchDebug) { err.println(cause.getClass().getName()); err.println(cause.getMessage()); } }
			return out;
		};
		final int[] thisvers = new int[] { 0, 0, 0 };
		// "1.8.0_201" gives {8, 0, 201}, "11.0.2" gives {11, 0, 2} and "17" gives {17, 0, 0}. Any
		// part that fails to parse becomes 0.
		final String[] vparts = jrevstr.split("\\.");
		try {
			int major = 0, minor = 0, patch = 0;
			major = toInt.apply(vparts[0]);
			if (vparts.length > 1) minor = toInt.apply(vparts[1]);
			if (vparts.length > 2)
			{
				String patchPart = vparts[2];
				int underscore;
				// keep only the leading digits after '_', e.g. "0_201" -> "201"
				if ((underscore = patchPart.indexOf('_')) != -1 && underscore + 1 < patchPart.length()) {
					patchPart = patchPart.substring(underscore + 1);
					int digits = 0;
					while (digits < patchPart.length() && Character.isDigit(patchPart.charAt(digits)))
						digits++;
					patchPart = patchPart.substring(0, digits);
				}
				patch = toInt.apply(patchPart);
			}
			
			if (major == 1) { thisvers[0] = minor; thisvers[2] = patch; }
			else { thisvers[0] = major; thisvers[1] = minor; thisvers[2] = patch; }
		}
		catch (NumberFormatException cause) { err.println(cause.getClass().getName()); err.println(cause.getMessage()); }
		outvals[I_vers_intarr] = thisvers;

		// With source ">3.5:m85:..." the second field "m85" gives ORIGIN 85. A value above
		// Short.MAX_VALUE, a negative value or a field not starting with 'm' gives 0.
		final String[] sourceFields = BuildConfig.source.split("\\:");
		int buildnum = 0;
		buildnum: try {
			String bld;
			if ((bld = sourceFields[1]).charAt(0) == 'm') {
				int bnum = Integer.parseInt(bld.substring(1), 10);
				buildnum = bnum >= 0 && bnum <= Short.MAX_VALUE ? bnum : 0;
				break buildnum;
			}
		} catch (NumberFormatException cause) { }
		outvals[I_origin_short] = buildnum;

		boolean jarstated = false;
		String CONFIG_TAG = null;
		String JAR_FILE_NAME = null;
		Path JAR_FILE_PATH = null;
		try {
			final Self.GetSourceResults sourceinfo = Self.getSourceProbe();
			if (sourceinfo.jar != null) {
				JAR_FILE_PATH = sourceinfo.path;
				JAR_FILE_NAME = sourceinfo.path.toString();
				String suffix = null, tag = Optional.ofNullable(sourceinfo.jar.getManifest())
							.map(Manifest::getMainAttributes).map((atts) -> atts.getValue("Short-Name"))
							.filter(((Predicate<String>) String::isEmpty).negate()).orElse(suffix);
				// Only a non-empty Short-Name counts as stated. Without it the name is replaced
				// below even when a JAR path was found, but the path is kept.
				jarstated = tag != null;
				CONFIG_TAG = tag != null ? tag.toLowerCase(Locale.ROOT) : suffix;
			}
		} catch (Exception se) { if (idbg) {
			System.err.println("++cnsts>> JAR error " + se.getClass().getName() + ": " + se.getMessage());
			se.printStackTrace();
		} else throw new ExceptionInInitializerError(se); }
		finally {
			if (!jarstated) { CONFIG_TAG = "standard"; JAR_FILE_NAME = "(UNKNOWN_LOCATION)"; }
			// The mivelia.load.config property, when set, overrides both the manifest tag and the
			// "standard" fallback.
			outvals[I_config_tag_str] = System.getProperty("mivelia.load.config", CONFIG_TAG);
			outvals[I_jar_name_str] = JAR_FILE_NAME;
			outvals[I_jar_path] = JAR_FILE_PATH;
		}
		
		return launchDebug;
	}
	
	/**
	 * These are indexes into outvals, which is sized from I_vers_intarr, so that index must stay
	 * the largest.
	 */
	private static final int I_config_tag_str = 0;
	private static final int I_jar_name_str = 1;
	private static final int I_jar_path = 2;
	private static final int I_origin_short = 3;
	private static final int I_debug_bool = 4;
	private static final int I_vers_intarr = 5;
	static {
		final PrintStream err = System.err;
		final Object[] outvals = new Object[I_vers_intarr + 1];	// mutable for final assignment
		final boolean launchDebug = initialize(err, outvals);
		
		CONFIG_TAG = (String) outvals[I_config_tag_str];
		JAR_FILE_NAME = (String) outvals[I_jar_name_str];
		JAR_FILE_PATH = (Path) outvals[I_jar_path];
		ORIGIN = ((Integer) outvals[I_origin_short]).shortValue();
		_isDebug = (Boolean) outvals[I_debug_bool];
		JRE_VERSION = (int[]) outvals[I_vers_intarr];
		if (launchDebug) {
			err.print("++cnsts>>>> ");
			err.format((Locale) null, "JRE %d.%d.%d\n", JRE_VERSION[0], JRE_VERSION[1], JRE_VERSION[2]);
			err.print("++cnsts>>>> ");
			err.println(EWFULL);
			err.print("++cnsts>>>> ");
			err.print(Constants.VERSION); err.print("::"); err.println(BuildConfig.source);
			err.print("++cnsts>> final JAR path is "); err.println(JAR_FILE_NAME);
		}
	}
	
}
