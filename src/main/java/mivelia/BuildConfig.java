package mivelia;

/**
 * The configuration for the parts or versions of the program that will
 * be built.  All variables are assumed to be static invariants.
 */

public final class BuildConfig {
	
	/**
	 * The text header noting the version source state and SCM
	 * repository, if known.
	 */
	
	public static final String source = ">3.5:m85:=RELEASE-3.5.7-pkg:^1:@40e7c72b9fe9:0-0bb319dbceb4";
	
	/**
	 * Whether this is a working development build, i.e., a build of
	 * a working set of files from workspace, as opposed to a build of
	 * a local release package.
	 */
	
	public static final boolean isDevel = false;
	
	/**
	 * Whether this build expects to make use of FIPS crypto provider(s)
	 * for some or all services.
	 */
	
	public static final boolean expectFIPS = false;
	
	/**
	 * Whether FIPS-only mode should be enforced (irrespective of whether
	 * FIPS-mode status can be determined to be enabled at run time).
	 */
	
	public static final boolean enforceStrictFIPS = false;
	
	/**
	 * Whether encryption keys stored locally are password-encrypted.
	 */
	
	public static final boolean keyPasswordsCiphering = true;
	
	/**
	 * Enforce authentication when accessing encryption keys.
	 */

	public static final boolean keyPasswordsEnforce = false;

	/**
	 * Whether to detect at run-time that password ciphering of keys was removed.
	 */

	public static final boolean keyPasswordsDecipherDetect = false;
	
	/**
	 * Whether to enforce hard minimum password requirements at storage points.
	 */
	
	public static final boolean keyPasswordsEnforceHardMinimums = false;

	/**
	 * Whether this is a "debug" variant build (e.g., for testing).
	 */

	public static final boolean debugVariant = false;
	
	/**
	 * Whether this build allows encryption using Common Access Card (CAC)
	 * keys or certificates.
	 * 
	 * @see #keyCertFiles
	 * @see #keyKeychains
	 */
	
	public static final boolean keyCAC = true;
	
	/**
	 * Whether this build allows encryption using keys acquired
	 * from an Active-Directory based Group Directory Service (GDS).
	 * 
	 * @see #keyCAC
	 */
	
	public static final boolean keyGDS = false;
	
	/**
	 * Whether this build allows encryption using local trusted personal
	 * certificates.
	 * 
	 * @see #keyCAC
	 * @see #keyKeychains
	 */
	
	public static final boolean keyCertFiles = true;
	
	/**
	 * Whether this build allows encryption using password keychain files.
	 * 
	 * @see #keyCAC
	 * @see #keyCertFiles
	 */
	
	public static final boolean keyKeychains = true;

	/**
	 * Whether this build allows adding file(s) by file chooser dialog.
	 */

	public static final boolean auuFileAddViaChooser = true;

	/**
	 * Whether this build allows generation of a passphrase as a "security aid" feature.
	 */

	public static final boolean auuGenPassphrase = true;

	/**
	 * Whether this build allows generation or rekeying of a local keypair as a "security aid" feature.
	 */

	public static final boolean auuGenKeypair = true;

	/**
	 * Whether this build allows export of matching public certificate for a private certificate used
	 * as a "security aid" feature.
	 */

	public static final boolean auuExportCACCert = true;

	/**
	 * Whether this build allows referencing SafeNet / ActivClient CAC encryption libraries
	 * as a "security aid" feature.
	 */

	public static final boolean auuConfigureCACLibs = true;

	/**
	 * Whether this build allows download of SafeNet / ActivClient Windows components from
	 * the TENS Portal as a "security aid" feature.
	 */

	public static final boolean auuTPSWindowsInst = true;

	/**
	 * Whether this build allows generation of a file transfer script to export a package of
	 * TENS Portal online installables as a "security aid" feature for Linux users.
	 */

	public static final boolean auuTPSLinuxGenScript = true;

	/**
	 * Whether this build allows viewing of internal debugging log as a "security aid" feature.
	 */

	public static final boolean auuHelpLog = true;

	/**
	 * Whether this build allows viewing of relevant environment or system configuration details.
	 */

	public static final boolean auuHelpSystemInfo = true;

	/**
	 * Whether this build allows action to be configured on either missing or extra inputs to Final
	 * after an initial warning prompt.
	 */

	public static final boolean aucPostProcInputs = true;

	/**
	 * Whether this build allows prompts to appear when inputs to Final are encrypted.
	 */

	public static final boolean aucPromptMetadata = true;

	/**
	 * Whether multiple assignment buttons for encrypted input types should be allowed. Affected
	 * buttons generally include "add key", "add passphrase", and "store password".
	 */

	public static final boolean aucMetadataPopButtons = true;

	/**
	 * Whether to provide and honor decryptable-file display style preference settings in File View.
	 */

	public static final boolean aucFileDisplayStyle = true;

	/**
	 * Whether to provide encrypted input display style preferences.
	 */

	public static final boolean aucFileDisplayEncrypted = true;

	/**
	 * Whether to show tips for raw input file names.
	 */

	public static final boolean aucFileDisplayTooltip = true;

	/**
	 * Whether to activate a separate "file in directory" output mode.
	 */

	public static final boolean aucFileOutput = true;

	/**
	 * Whether this build allows a persistent change of output directory from its default value.
	 */

	public static final boolean aucFileOutputFixed = true;

	/**
	 * Whether this build allows using secure deletion of unwanted intermediate data.
	 */

	public static final boolean aucSecureDelete = true;

	/**
	 * Whether this build allows show and hide password option in keychain file access.
	 */

	public static final boolean aucKeychainShowPass = true;

	/**
	 * Whether this build allows archive attribute access in details views.
	 */

	public static final boolean aucArchiveRestoreAttr = true;

	/**
	 * Whether this build allows user selectable AES key length choice preference to be exposed.
	 */

	public static final boolean aucAESKeyLength = true;

	/**
	 * Whether this build allows automatic clipboard clearing on cutoff.
	 */

	public static final boolean aucClipboardAutoClear = true;

	/**
	 * Whether this build provides an option for behavior-compatibility with pre-3.3
	 * configurations.
	 */

	public static final boolean aucCompat33SIter = true;
	
	/**
	 * Minimum length, complexity, etc., requirements of passphrase.
	 */
	
	public static final class Mins {
		/** Minimum number of characters. */
		public static final int passLength = 14;
		public static final int capLetters = 2;
		public static final int lowerLetters = 2;
		public static final int specialChars = 1;
		public static final int numbers = 1;
		
		private Mins() {}
	}
	
	/**
	 * Contact info, missing by default, for escrow provider instructions.
	 * 
	 * @see #escrowKeyInfo
	 */
	
	public static final String contact = null;
	
	/**
	 * URL to the primary website.
	 */
	
	public static final String urlPrimary = "https://www.tens.af.mil/";
	
	/**
	 * URL to a local website for the support team.
	 */
	
	public static final String urlLocal = null;
	
	/**
	 * Optional set for extra escrow decryption entity and contact data.
	 * 
	 * @see #contact
	 */
	
	public static final Object[] escrowKeyInfo = null;
	
	/* This class isn't meant to be constructed or extended, so: */
	private BuildConfig() {}
	
}
