/*
 * Gives typed get and set access to the persistent settings and creates groups of runtime-only
 * values. Each getter or setter looks up the store entry by the PrCnf constant's name and its
 * value class, and every setter writes the PERSIST slot. A group is built through an ephemeral
 * factory method and registers its entries while its fields initialise. A shared owner map records
 * which group last registered each full key. close() then drops only the keys its group still
 * owns, so a newer group with the same tag keeps its entries.
 */
package mivelia.wizard.prefs;

import mivelia.ui.bits.FileDisplayStyle;
import mivelia.ui.bits.OutputLocation;
import mivelia.ui.bits.PostProcInputHandling;
import mivelia.wizard.GuiMode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** Typed accessors for the persistent settings (see PrCnf), and groups of
 * runtime-only values.  A change made through a set_ accessor persists. */
public abstract class Keys extends PrefBase
{
    private <T> T pget(PrCnf c, Class<T> ty)
    {
        // The class passed here must be exactly the entry's type, so each accessor pairs a
        // constant with the class that PrCnf declares for it.
        return lookup(c.name(), ty).get();
    }

    private <T> void pset(PrCnf c, Class<T> ty, T v)
    {
        // Writing into the PERSIST slot is what makes these setters persist, as opposed to the
        // TRANSIENT writes a Group makes.
        lookup(c.name(), ty).setObject(v, Category.PERSIST);
    }

    public Integer get_aes() { return pget(PrCnf.aes, Integer.class); }
    public void set_aes(Integer v) { pset(PrCnf.aes, Integer.class, v); }

    public String get_guilaf() { return pget(PrCnf.guilaf, String.class); }

    public Boolean get_hash_upper() { return pget(PrCnf.hash_upper, Boolean.class); }
    public void set_hash_upper(Boolean v) { pset(PrCnf.hash_upper, Boolean.class, v); }

    public String get_hash_separator() { return pget(PrCnf.hash_separator, String.class); }
    public void set_hash_separator(String v) { pset(PrCnf.hash_separator, String.class, v); }

    public String get_hash_defaults() { return pget(PrCnf.hash_defaults, String.class); }
    public void set_hash_defaults(String v) { pset(PrCnf.hash_defaults, String.class, v); }

    public Integer get_clipboard_clear_delay() { return pget(PrCnf.clipboard_clear_delay, Integer.class); }
    public void set_clipboard_clear_delay(Integer v) { pset(PrCnf.clipboard_clear_delay, Integer.class, v); }

    public Boolean get_restore_archive_attributes() { return pget(PrCnf.restore_archive_attributes, Boolean.class); }
    public void set_restore_archive_attributes(Boolean v) { pset(PrCnf.restore_archive_attributes, Boolean.class, v); }

    public Boolean get_compat33_siter() { return pget(PrCnf.compat33_siter, Boolean.class); }
    public void set_compat33_siter(Boolean v) { pset(PrCnf.compat33_siter, Boolean.class, v); }

    public OutputLocation get_file_output() { return pget(PrCnf.file_output, OutputLocation.class); }
    public void set_file_output(OutputLocation v) { pset(PrCnf.file_output, OutputLocation.class, v); }

    public Path get_file_output_fixed() { return pget(PrCnf.file_output_fixed, Path.class); }
    public void set_file_output_fixed(Path v) { pset(PrCnf.file_output_fixed, Path.class, v); }

    public PostProcInputHandling get_post_proc_inputs() { return pget(PrCnf.post_proc_inputs, PostProcInputHandling.class); }
    public void set_post_proc_inputs(PostProcInputHandling v) { pset(PrCnf.post_proc_inputs, PostProcInputHandling.class, v); }

    public Boolean get_prompt_for_metadata() { return pget(PrCnf.prompt_for_metadata, Boolean.class); }

    public Boolean get_delete_files_securely() { return pget(PrCnf.delete_files_securely, Boolean.class); }

    public void set_file_display_style(FileDisplayStyle v) { pset(PrCnf.file_display_style, FileDisplayStyle.class, v); }

    //////////////////////////////////////

    public GUI ephemeralGUI(String tag) { return new GUI(tag); }

    /**
     * Each call builds a new group whose entries are registered under the tag. A second group made
     * with the same tag takes over ownership of those keys.
     */
    public Progress ephemeralProgress(String tag) { return new Progress(tag); }

    public SmartCard ephemeralSmartCard(String tag) { return new SmartCard(tag); }

    /**
     * Maps each full ephemeral key to the group that registered it most recently. Because track()
     * uses put, a later group replaces the earlier owner.
     */
    private final Map<String, Group> ephemeralOwners = new ConcurrentHashMap<>();

    /** Runtime-only values, keyed "<GroupSimpleName>+<tag>+<field>".  They only
     * take TRANSIENT values and start non-null where they are listened to.  A
     * group keeps its own entries, even when a later group of the same name
     * takes over the keys. */
    abstract class Group
    {
        /**
         * Holds the group's simple class name and tag, each followed by '+'. A field name is
         * appended to form the full key.
         */
        private final String prefix;
        /**
         * Every key this group registered. It is kept even after another group takes the key over,
         * so that close() can check ownership key by key.
         */
        private final List<String> keys = new ArrayList<>();

        Group(String tag)
        {
            // getClass() returns the concrete subclass, so a GUI with tag "main" gets the prefix
            // "GUI+main+". The prefix is set here, in the superclass constructor, which runs
            // before the subclass field initialisers call track().
            prefix = getClass().getSimpleName() + '+' + tag + '+';
        }

        <T> GetAndSettable<T> track(String field, Class<T> ty, T start)
        {
            // Ownership is recorded before the entry is registered, so a close() on this group
            // covers the key.
            keys.add(prefix + field);
            ephemeralOwners.put(prefix + field, this);
            return trackEphemeral(prefix + field, ty, start);
        }

        /** Drops the keys the group still owns, and with them their listeners. */
        public void close()
        {
            keys.forEach(k -> {
                // The two-argument remove succeeds only while this group is still the mapped
                // owner. An older group's close() therefore leaves a newer group's entry alone,
                // and a second close() on the same group drops nothing.
                if (ephemeralOwners.remove(k, this))
                    Keys.this.untrackEphemeral(k);
            });
        }

        <T> void set(GetAndSettable<T> e, T v)
        {
            // Group values go only into the TRANSIENT slot, so they are never written out with the
            // persistent settings.
            e.setObject(v, Category.TRANSIENT);
        }

        <T> void listen(GetAndSettable<T> e, Consumer<T> c)
        {
            // The listener is named after the entry's full key, and the returned handle is not
            // kept. It therefore goes away only when close() drops the entry.
            e.addListener(e.name(), c);
        }
    } // end Group

    /** State of the main window's ongoing operations. */
    public final class GUI extends Group
    {
        private final GetAndSettable<Boolean> operation_running = track("operation_running", Boolean.class, Boolean.FALSE);
        private final GetAndSettable<Boolean> compress = track("compress", Boolean.class, Boolean.FALSE);
        private final GetAndSettable<Boolean> batch_event_suspend = track("batch_event_suspend", Boolean.class, Boolean.FALSE);
        /**
         * Starts null, unlike the other entries; this group offers no listen method for it.
         */
        private final GetAndSettable<GuiMode.CursorWait> batch_cursor_wait = track("batch_cursor_wait", GuiMode.CursorWait.class, null);

        private GUI(String tag) { super(tag); }

        public void set_operation_running(Boolean v) { set(operation_running, v); }
        public void listen_operation_running(Consumer<Boolean> c) { listen(operation_running, c); }

        public void set_compress(Boolean v) { set(compress, v); }
        public Boolean get_compress() { return compress.get(); }
        /** Full key of the compress value, for key-driven toggles. */
        public String key_compress() { return compress.name(); }

        public void set_batch_event_suspend(Boolean v) { set(batch_event_suspend, v); }
        public Boolean get_batch_event_suspend() { return batch_event_suspend.get(); }

        public void set_batch_cursor_wait(GuiMode.CursorWait v) { set(batch_cursor_wait, v); }
        public GuiMode.CursorWait get_batch_cursor_wait() { return batch_cursor_wait.get(); }
    } // end GUI

    /** Note and completion of one progress panel. */
    public final class Progress extends Group
    {
        /**
         * Starts as a single space and 0.0, so listeners always receive non-null values.
         */
        private final GetAndSettable<String> note = track("note", String.class, " ");
        private final GetAndSettable<Double> percent_complete = track("percent_complete", Double.class, 0.0);

        private Progress(String tag) { super(tag); }

        public void set_note(String v) { set(note, v); }
        public void listen_note(Consumer<String> c) { listen(note, c); }

        public void set_percent_complete(Double v) { set(percent_complete, v); }
        public void listen_percent_complete(Consumer<Double> c) { listen(percent_complete, c); }
    } // end Progress

    /** State of a smart card panel's access attempt. */
    public final class SmartCard extends Group
    {
        private final GetAndSettable<Boolean> access_check_active = track("access_check_active", Boolean.class, Boolean.FALSE);
        private final GetAndSettable<Boolean> available = track("available", Boolean.class, Boolean.FALSE);

        private SmartCard(String tag) { super(tag); }

        public void set_access_check_active(Boolean v) { set(access_check_active, v); }
        public void listen_access_check_active(Consumer<Boolean> c) { listen(access_check_active, c); }

        public void set_available(Boolean v) { set(available, v); }
        public Boolean get_available() { return available.get(); }
    } // end SmartCard
}
