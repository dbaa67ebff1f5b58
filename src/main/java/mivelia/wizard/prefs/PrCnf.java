package mivelia.wizard.prefs;

import mivelia.BuildConfig;
import mivelia.ui.bits.FileDisplayStyle;
import mivelia.ui.bits.OutputLocation;
import mivelia.ui.bits.PostProcInputHandling;

import java.nio.file.Path;
import java.util.function.Function;

/** The persistent settings.  Each constant name is the preference key, used in
 * the defaults resource and in the saved file.  A setting carries its value
 * type, whether this build lets it change (and the name of that build switch),
 * and optionally a command-line option whose argument overrides it for the
 * session. */
public enum PrCnf
{
    aes(Integer.class, BuildConfig.aucAESKeyLength, "aucAESKeyLength", "keysize", Integer::valueOf),
    guilaf(String.class, true, null),
    hash_upper(Boolean.class, true, null, "hash-case", s -> "upper".equalsIgnoreCase(s)),
    hash_separator(String.class, true, null, "hash-sep", s -> s),
    hash_defaults(String.class, true, null),
    clipboard_clear_delay(Integer.class, BuildConfig.aucClipboardAutoClear, "aucClipboardAutoClear"),
    restore_archive_attributes(Boolean.class, BuildConfig.aucArchiveRestoreAttr, "aucArchiveRestoreAttr"),
    compat33_siter(Boolean.class, BuildConfig.aucCompat33SIter, "aucCompat33SIter"),
    file_output(OutputLocation.class, BuildConfig.aucFileOutput, "aucFileOutput"),
    file_output_fixed(Path.class, BuildConfig.aucFileOutputFixed, "aucFileOutputFixed"),
    // -D takes no argument; seeing it means delete.
    post_proc_inputs(PostProcInputHandling.class, BuildConfig.aucPostProcInputs, "aucPostProcInputs",
      "delete-inputs", s -> PostProcInputHandling.DELETE),
    prompt_for_metadata(Boolean.class, BuildConfig.aucPromptMetadata, "aucPromptMetadata"),
    delete_files_securely(Boolean.class, BuildConfig.aucSecureDelete, "aucSecureDelete"),
    file_display_style(FileDisplayStyle.class, BuildConfig.aucFileDisplayStyle, "aucFileDisplayStyle"),
    file_display_encfirst(Boolean.class, BuildConfig.aucFileDisplayEncrypted, "aucFileDisplayEncrypted"),
    file_display_tooltip(Boolean.class, BuildConfig.aucFileDisplayTooltip, "aucFileDisplayTooltip"),
    metadata_display_popbuttons(Boolean.class, BuildConfig.aucMetadataPopButtons, "aucMetadataPopButtons"),
    keychain_show_passphrases(Boolean.class, BuildConfig.aucKeychainShowPass, "aucKeychainShowPass"),
    // Only a step of the stored-preferences migration: serial 2 files are converted
    // into it, and serial 3 files out of it into file_output.
    file_ask_output(Boolean.class, true, null);

    /** Value type; always a reference class. */
    final Class<?> type;
    /** Whether the user may change the setting. */
    final boolean aucB;
    /** Name of the build switch behind aucB, for messages. */
    final String aucS;
    /** Long command-line option overriding the setting, or null. */
    final String option;
    /** Turns the option's argument (null when it takes none) into the value. */
    final Function<String,?> optVal;

    private PrCnf(Class<?> type, boolean aucB, String aucS)
    {
        this(type, aucB, aucS, null, null);
    }

    private PrCnf(Class<?> type, boolean aucB, String aucS, String option, Function<String,?> optVal)
    {
        this.type = type;
        this.aucB = aucB;
        this.aucS = aucS;
        this.option = option;
        this.optVal = optVal;
    }
}
