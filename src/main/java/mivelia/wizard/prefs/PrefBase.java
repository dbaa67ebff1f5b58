package mivelia.wizard.prefs;

import java.util.function.Consumer;

/** The value categories and entry contract of the preference store, and the
 * hooks through which typed accessors reach the store's entries. */
public abstract class PrefBase
{
    /** Where the live value of a preference comes from.  The order matters:
     * entries keep one value slot per category, indexed by ordinal. */
    public enum Category { DEFAULT, TRANSIENT, PERSIST }

    /** One named preference value, with its change listeners. */
    public interface GetAndSettable<Val>
    {
        String name();
        Val get();
        GetAndSettable<Val> setObject(Object v, Category cat);
        ConfChangeListener<Val> addListener(String name, Consumer<Val> c);
    }

    /** Returns the entry for a key; ty must be exactly the entry's type, or null for no check. */
    protected abstract <T> GetAndSettable<T> lookup(String literal, Class<T> ty);

    /** Registers a runtime-only entry, which is never saved. */
    protected abstract <T> GetAndSettable<T> trackEphemeral(String name, Class<T> type, T initial);

    /** Drops a runtime-only entry together with its listeners. */
    protected abstract void untrackEphemeral(String name);
}
