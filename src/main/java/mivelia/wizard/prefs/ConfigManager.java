package mivelia.wizard.prefs;

import mivelia.Constants;
import mivelia.Log;
import mivelia.util.FileUtils;
import mivelia.util.SysUtils;
import mivelia.wizard.CommandLine;
import mivelia.wizard.EncryptionWizard;
import mivelia.wizard.prefs.PrefBase.Category;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

import static mivelia.Log.d;

/** Manage configuration option persistence and lookup.
 * 
 * Each stored value carries one of three categories:
 * 
 *   Default: the value loaded from the default resources.
 *   
 *   Transient: a value set for this session only; it is not saved.
 *   
 *   Persist: a value changed from its default which is saved at exit and
 *         restored at future reads.
 *   
 * Persistent keys are held in PrEntry objects, ephemeral runtime keys in
 * RtEntry objects. */
public class ConfigManager extends Keys
{
    private static final Logger LOGGER = Log.getFor(Log.Cat.PREFS,ConfigManager.class);

    //////////////////////////////////////

    private static final String PREFERENCES_NODE_PATH = "/AFRL/EncryptionWizard";
    /**
     * This is the highest serial the migration chain reaches, and the save hook stamps it. Raising
     * it needs a matching case in checkAndMigrateJPrefs.
     */
    private static final int LATEST_SERIAL = 4;

    private final String _tag;
    private final Map<String,Entry<?>> _active;
    private final Path _prefsWriting;
    private final boolean _isOurImplementation;
    private final Constants.LocalStatus _prefsReadingStat;
    private Preferences _jprefs;
    private boolean _safeToWriteOut;

    private static ConfigManager SINGLETON = null;

    //////////////////////////////////////

    private interface Shoutable { void shout(); }
    private final static List<Shoutable> EVENTQ = new LinkedList<>();
    /**
     * This static block starts one daemon thread that drains EVENTQ in FIFO order. Every
     * notification queued by setObject runs its listeners on this thread, not on the thread that
     * changed the value.
     */
    static
    {
        String thrName = "EW_CEvt";
        Thread evtQ =
          new Thread(new Runnable()
          {
            @Override public void run()
            {
                Shoutable shout;
                for (;;)
                {
                    synchronized(EVENTQ)
                    {
                        try {
                            while(EVENTQ.isEmpty()) EVENTQ.wait();
                            shout = EVENTQ.remove(0);
                        }
                          catch (InterruptedException wakeevt)
                        {
                            // Interruption is the only way out of this loop.
                            break;
                        }
                    }
                    // The entry is shouted outside the lock, so setObject callers can keep
                    // queueing while listeners run.
                    shout.shout();
                }
            } // end run
          }, thrName);
        // note, we rely on JVM exit to kill it
        evtQ.setDaemon(true);
        // A throwable that escapes a listener ends this thread; LogCatcher wraps the previous
        // handler so that end gets logged.
        evtQ.setUncaughtExceptionHandler
          (new EncryptionWizard.LogCatcher(thrName,evtQ.getUncaughtExceptionHandler()));
        evtQ.start();
    } // end initializer

    // ------------------------------------

    private abstract static class Entry<Val>
      implements PrefBase.GetAndSettable<Val>,Shoutable
    {
        protected final Supplier<String> namer;
        protected final Class<Val> type;

        protected Entry(Supplier<String> nmr,Class<?> ty)
        {
            namer = nmr;
            @SuppressWarnings("unchecked")
            Class<Val> ty2 = (Class<Val>) ty;
            type = ty2;
        } // end bare x-tor

        @Override public String  name() { return namer.get(); }
        @Override public abstract Val     get();

        public String getString()
        {
            Val v = get();
            // Enums give their constant name, which their valueOf parses back.
            if (type.isEnum())
               return ((Enum<?>)v).name();
            // else
            return v.toString();
        } // end getString

        @Override
        public Entry<Val> setObject(Object v,Category cat)
        {
            Objects.requireNonNull(v, "null Entry value");
            @SuppressWarnings({"unchecked","rawTypes"})
            Class<Val> cv = (Class<Val>) v.getClass();
            if (!type.isAssignableFrom(cv))
                throw new IllegalArgumentException
                    (  cv.getName()
                     + " incorrect type for "+type.getName()
                    );
            // setV reports whether the visible value or category changed. Defaults, and values set
            // through setString, never pass through here, so they queue no event.
            boolean changed = setV(type.cast(v),cat);
            // queue a notification only if the value changed
            if (changed)
            {
                // Only this thread waits on EVENTQ, so a single notify is enough to wake it.
                synchronized(EVENTQ)
                {
                    EVENTQ.add(this);
                    EVENTQ.notify();
                }
            }
            return this;
        } // end setObject

        /** Sets the value, and returns true if it's new.  The category provided
         * by the user is incorporated. */
        protected abstract boolean setV(Val v,Category cat);

        /////////////////////////////////////////////

        private List<ConfChangeListener<Val>> listeners;
        /**
         * This is set only once a listener is added since the last full notification. It holds
         * that listener and any added after it, so tellRecents reaches them.
         */
        private List<ConfChangeListener<Val>> recentListeners;

        public synchronized void addListener(ConfChangeListener<Val> newListener)
        {
            if (null == listeners)
                listeners = new ArrayList<>(5);
            listeners.add(Objects.requireNonNull(newListener));
            if (null == recentListeners)
                recentListeners = new ArrayList<>(2);
            recentListeners.add(newListener);
            if (LOGGER.isTraceEnabled())
                LOGGER.trace("-> {} registers listener '{}'",
                  namer.get(), newListener.name());
        } // end addListener (existing event)

        public ConfChangeListener<Val> addListener(String name,Consumer<Val> handler)
        {
            @SuppressWarnings("unchecked")
            Consumer<ConfChangeEvent> cdr =
              (ConfChangeEvent cce) ->
                handler.accept((Val) cce.getNewValue());
            ConfChangeListener<Val> ccl = new ConfChangeListener<>(name,cdr);
            addListener(ccl);
            return ccl;
        } // end addListener (elegant syntax)

        public synchronized void removeListener(ConfChangeListener<?> lstn)
        {
            if (null == listeners) return;
            listeners.remove(lstn);
            if (null != recentListeners)
                recentListeners.remove(lstn);
        } // end removeListener

        public void clearListeners()
        {
            listeners = null;
            recentListeners = null;
        } // end clearListeners

        private void tell(Stream<ConfChangeListener<Val>> old_iter, String type)
        {
            // Every listener gets the same event, built from a single get(). The parallel stream
            // fixes neither the order nor the thread.
            ConfChangeEvent event =
              new ConfChangeEvent<>(this.type,namer.get(),get());

            old_iter.forEach(a_lst -> {
                if (LOGGER.isTraceEnabled())
                    LOGGER.trace("-> {} notifying({}) '{}'",
                      namer.get(), type, a_lst.name());
                a_lst.handle(event);
            });
        } // end tell

        @Override
        public void shout()
        {
            List<ConfChangeListener<Val>> snapshot;
            synchronized(this)
            {
                if (null == listeners) return;
                snapshot = new ArrayList<>(listeners);
                // Every listener is about to hear the value, so there is nothing recent left to tell.
                recentListeners = null;
            }
            tell(snapshot.parallelStream(),"A");
        } // end shout

        public void tellRecents()
        {
            if (   (null!=listeners)
                && (null!=recentListeners)
               )
            {
                tell(recentListeners.parallelStream(),"R");
                recentListeners = null;
            } // end dealing with listeners and recents
        } // end tellRecents

        /** Returns this entry viewed as the given type, or null if incompatible.  */
        public <AsType>
          Entry<AsType> as(Class<AsType> as_type)
        {
            // Returns null when the entry type cannot be viewed as as_type; a supertype view is
            // allowed.
            if (!as_type.isAssignableFrom(this.type))
                return null;

            @SuppressWarnings("unchecked")
            Entry<AsType> cast_me = (Entry<AsType>) this;
            return cast_me;
        } // end as
    } // end Entry class

    private static final class RtEntry<Val>
      extends Entry<Val>
    {
        private Val current;

        private RtEntry(String n,Class<Val> ty,Val start)
        {
            super(() -> n, ty);
            current = start;
        }

        @Override
        protected boolean setV(Val v,Category c)
        {
            // huh, okay.  In this case, only transient will
            // ever be called.
            if (!c.equals(Category.TRANSIENT))
                throw new IllegalArgumentException
                  (namer.get()+" setV called with non-transient category");
            // current may be null from the start value; through setObject, v never is.
            if ( ((null != current) && (!current.equals(v)))
                 || ((null == current) && (null!=v))
               )
            {
                current = v;
                return true;
            }
            // else
            return false;
        } // end setV

        @Override
        public Val get() { return current; }
    }

    // ------------------------------------

    private static final class PrEntry<Val>
      extends Entry<Val>
    {
        private final PrCnf conf;
        private final Function<String,Val> valOf;

        /**
         * statcat selects which slot of valarray is live. It stays null until a DEFAULT has been
         * set, so get and non-default setV need the default first.
         */
        private Category statcat;
        private Val[] valarray;

        public static <Val>
          PrEntry<Val>
          make(PrCnf c,Function<String, Val> f)
        {
            return new PrEntry<>(c,f);
        } // end STATIC!!!

        private PrEntry(PrCnf c,Function<String,Val> validator)
        {
            super(() -> c.name(),c.type);
            conf = c;
            valOf = validator;
            statcat = null;
            // one slot per category
            @SuppressWarnings("unchecked")
            Val[] valarraytext = (Val[]) Array.newInstance(type,Category.values().length);
            valarray = valarraytext;
        }

        /** Sets the value, and advances the category, returning if the
         * value is a new distinct option.  */
        @Override
        protected boolean setV(Val v,Category c)
        {
            int pos = c.ordinal();
            Val nv = Objects.requireNonNull(v, "null PrEntry value");
            // A DEFAULT may be set only once per entry. It returns false so that loading defaults
            // raises no events.
            if (Category.DEFAULT.equals(c))
            {
                if (null == valarray[pos])
                {
                    // no value, and a default -- so can do the default
                    valarray[pos] = nv;
                    // ensure reports active value
                    statcat = c;
                }
                else throw new IllegalStateException
                    (conf.name() + " already has a default");
                return false;
            } // setting default

            // not setting default, so check mayability
            if (!conf.aucB)
            {
                LOGGER.warn("Not changing '{}' value because configuration ({}) does not permit modification.",
                  conf.name(), conf.aucS);
                return false;
            } // end no editing

            int crp = statcat.ordinal();
            Val cv = valarray[crp];
            // false return is for no change
            // if it's the same category it can't be different value
            if ((pos==crp) && (nv.equals(cv)))
                return false;
            // Persisting a value equal to the default switches back to DEFAULT without filling the
            // PERSIST slot, so the save hook skips the key. For example, with default true,
            // persisting true leaves statcat at DEFAULT and nothing is written.
            if (   (Category.PERSIST.equals(c))
                && (nv.equals(valarray[Category.DEFAULT.ordinal()]))
               )
            {
                // persisting the default value switches back to the default category
                statcat = Category.DEFAULT;
                valarray[Category.PERSIST.ordinal()] = null;
            }
            else
            {
                statcat = c;
                valarray[pos] = nv;
            }
            return true;
        } // end setV

        private PrEntry<Val> setString
          (String str_val,Category c)
        {
            Objects.requireNonNull(str_val,
              "null argument to PrEntry's setString");

            Object obj = null;
            // A parse failure is logged and leaves the entry exactly as it was. The setV result is
            // ignored, so restored values notify nobody.
            try { obj = Objects.requireNonNull(valOf.apply(str_val), "null return from PrEntry's valOf"); }
              catch (Exception e)
            {
                LOGGER.error("Failed to convert from textual representation!",e);
                LOGGER.warn("Configuration {} remains unchanged!", name());
                return this;
            }
            @SuppressWarnings("unchecked")
            Val typed = (Val) obj;
            setV(typed,c);
            return this;
        } // end setString

        @Override
        public Val get() { return valarray[statcat.ordinal()]; }

        /**
         * This is called before saving so a session-only value never reaches disk. It falls back
         * to the persisted value if one exists, otherwise to the default.
         */
        public void clearTransient()
        {
            if (statcat == Category.TRANSIENT)
            {
                if (null != valarray[Category.PERSIST.ordinal()])
                     statcat = Category.PERSIST;
                else statcat = Category.DEFAULT;
                LOGGER.trace("Key {} cleared transient state (->{})",
                  conf.name(),statcat.name());
            }
        } // end clearTransient
    } // end PrEntry class

    //////////////////////////////////////
    //////////////////////////////////////

    public static ConfigManager getPreferences()
    {
        // Throws NullPointerException until createPreferences has succeeded.
        return Objects.requireNonNull(SINGLETON, "ConfigManager not yet loaded any data");
    } // end getPreferences
    
    public static ConfigManager createPreferences
      (String givenTag, // AKA confname
       String[] passed_resources, // supposed to be of form "/XZY/foobar"
       Path prefpath, CommandLine.Results results,
       boolean never_convert)
      throws Exception
    {
        // Creation is serialized on the class, and a second call throws instead of replacing the
        // singleton.
        synchronized(ConfigManager.class)
        {
            if (null != SINGLETON) throw
                new IllegalStateException("incorrect ConfigManager access");

            boolean we_impl, do_safe_write, do_migrate = true;
            String jpref_path = "/AFRL/EncryptionWizard";

            // With no path, everything stays in memory, and later nothing is migrated or written.
            if (null == prefpath)
            {
                LOGGER.warn("Disabling persistent data.");
                we_impl = true;
            } // end no prefpath given
            else 
            {
                LOGGER.trace("CM.s given filename is {}",prefpath);
                // An existing file has to be a regular file that is readable and writable;
                // anything else aborts creation with an IOException.
                if (Files.exists(prefpath))
                {
                    if (   (!Files.isRegularFile(prefpath))
                        || (!Files.isReadable(prefpath))
                        || (!Files.isWritable(prefpath))
                       )
                    {
                        String msg = String.format("Prefpath '%s' exists but isn't an accessible file!",
                          prefpath);
                        LOGGER.error(msg);
                        throw new IOException(msg);
                    }
                    LOGGER.trace("CM.s found something!");
                    we_impl = true;
                    // do_safe_write and _migrate handled below
                }
                else // exists is false, so check dont convert
                {
                    if (never_convert)
                    {
                        // we're good to go!
                        LOGGER.trace("CM.s finds no file, but NOT trying to convert native prefs.");
                        we_impl = true;
                        // again, handled below
                    }
                    else
                    {
                        // With no file and conversion allowed, the native store is read under the
                        // per-tag node. It is migrated, and at exit it is exported to prefpath.
                        LOGGER.trace("CM.s finds no file, falling back to reading native prefs.");
                        LOGGER.info("Prefpath not found, will convert when this session exits.");
                        we_impl = false;
                    }
                } // end checks when prefpath isn't there
            } // end associated with valid prefpath
            if (we_impl)
            {
                LOGGER.trace("CM.s prepping preferences hooks.");
                // The factory property has to be set before the Preferences class is first used,
                // because java.util.prefs settles on its factory once per JVM.
                PreferencesFactoryEW.setPrefPath(prefpath);
                System.setProperty
                  ("java.util.prefs.PreferencesFactory",
                   PreferencesFactoryEW.class.getCanonicalName());
                if (null == prefpath)
                {
                    do_safe_write = false;
                    do_migrate = false;
                } // actually, not even writable or migratable
                else
                {
                    do_safe_write = true;
                    do_migrate = !never_convert;
                }
            } // end dealing with current implementation!
            else // !we_impl
            {
                // native backend: read the per-tag node, always migrating it
                // and writing it out at exit.
                jpref_path += '/' + givenTag;
                do_migrate = true;
                do_safe_write = true;
                if (System.getProperty("os.name").startsWith("Windows"))
                    LOGGER.warn("If you have not used this version previously on this computer, the MS-Windows preferences system may emit some harmless warnings during this transition.");
            } // end dealing with using the native backend
            
            SINGLETON = new ConfigManager(
              givenTag, we_impl,
              passed_resources, prefpath, do_safe_write,
              jpref_path, do_migrate);
            // Command-line options are applied last, as TRANSIENT, so they win over both defaults
            // and restored values without being saved.
            SINGLETON.overrideFromOptions(results);

        } // end threading block

        return SINGLETON;
    } // end INTERF createPreferences
        
    private ConfigManager(
      String tag,
      boolean we_impl,
      String[] passed_resources, // supposed to be of form "/XZY/foobar"
      Path prefpath,
      boolean do_safe_write,
      String jpref_path,
      boolean do_migrate)
      throws Exception
    {
        _tag = Objects.requireNonNull(tag);
        LOGGER.trace("start ConfigManager construction: {}", _tag);

        String[] rs = passed_resources;
        Properties defprops = null;
        // Each resource is chained over the previous one, so a later resource overrides keys of
        // earlier ones. At least one resource is required, or defprops stays null.
        for (String rsc : rs) defprops = loadProp(rsc,"default",defprops);
        assert (defprops != null) : "defaults property is null after load cycle!";

        // make stage
        _active = new HashMap<>(defprops.size());
        prepareFromDefaults(defprops);
        _prefsWriting = prefpath;

        _isOurImplementation = we_impl;
        _safeToWriteOut = do_safe_write;

        LOGGER.trace("initial ours/safe/mig passed {}/{}/{}",
          _isOurImplementation,
          _safeToWriteOut,
          do_migrate);

        Constants.LocalStatus serstat = Constants.LocalStatus.UNKNOWN;
        // initializeJPrefs always runs, since it sits left of the &&, and it creates the node if
        // it is absent. Migration runs only for a node that already existed, so a fresh store
        // stays UNKNOWN.
        if (initializeJPrefs(jpref_path) && do_migrate)
            serstat = checkAndMigrateJPrefs(defprops, LATEST_SERIAL);
        LOGGER.trace("resulting node path '{}' with serial stat {}",_jprefs,serstat);

        switch (serstat)
        {
            // these cases will always do something with existing prefs
            // though not necessarily write them out later.
            case ERRORSOFT:
            // UNKNOWN means there was no prior node or no migration was asked for; ERRORSOFT means
            // older prefs were migrated. Both are read normally.
            case UNKNOWN:
            case OKAY:
                _prefsReadingStat = Constants.LocalStatus.OKAY;
                break;

            // ERRORHARD deliberately falls through into CANCEL, turning off saving while still
            // keeping the status.
            case ERRORHARD:
                LOGGER.error("The serial status reports ERRORHARD.  How did this happen?");
            case CANCEL:
                _safeToWriteOut = false;
                _prefsReadingStat = serstat;
                break;

            default:
                _prefsReadingStat = serstat;
                throw new IllegalStateException
                  ("ConfigManager sees " + serstat.name());
        } // end serstat enum checking

        // A store with a newer serial (CANCEL) is still read, so its values apply this session
        // even though saving is off.
        if ( (_prefsReadingStat.okay())
             || (_prefsReadingStat == Constants.LocalStatus.CANCEL)
           )
            restoreFromPreferences();

        // From here on the loaded node is not used again; the save hook looks its node up afresh.
        _jprefs = null; // no longer needed

        if (_isOurImplementation)
        {
            // we want this to be set until we're sure we're done.
            // (e.g., use the right root after migration finishes)
            PreferencesFactoryEW.clearRootRefAndPrefPath();
        } // end dealing with it being our prefs system
        LOGGER.trace("finished ConfigManager construction");
    } // end x-tor

    /** Starts a hook to write out the loaded preferences (occasionally environment-
     * modified) to the location described at the original creation of the object.  Does
     * balk if the preferences object was generated by a failure to load the file. */
    public void possiblySaveAtExit()
    {
        // Nothing is hooked when saving was turned off (no path, a newer stored serial, or a
        // failed node check) or when there is no path.
        if ((!_safeToWriteOut) || (null == _prefsWriting))
            return;

        final boolean ours = _isOurImplementation;
        final boolean log_t = LOGGER.isTraceEnabled();
        final Path wps = _prefsWriting;

        LOGGER.trace("CM saveAtExit hook registering remove {}",ours);
        // The parent directory is created now, at registration, not when the hook runs.
        FileUtils.ensureDir(wps.getParent());

        // hook at end after users are prolly exited.
        SysUtils.registerCleanup("save preferences",(PrintStream ps) -> {
            // Whether to trace is decided at registration; otherwise all hook output goes to a
            // null sink.
            PrintStream trace = (log_t ? ps : Constants.nullsinkprinter());
                
            Preferences rt = Preferences.userRoot().node(PREFERENCES_NODE_PATH);
            trace.println("CM saveAtExit running.");

            try
            {
                if (rt.nodeExists(""))
                {
                    // ensure layout of top dir is non-obnoxious.
                    rt.clear();
                    // Stamping the latest serial makes the next load skip migration.
                    rt.putInt("_pmgr_ser", LATEST_SERIAL);

                    this.stream(true)
                      .map(e -> (PrEntry<?>) e)
                      .forEach(me -> {
                        String mykey = me.conf.name();
                        trace.format("  looking at %s%n",mykey);
                        // The transient value is dropped first, so the check below sees the
                        // persisted category.
                        me.clearTransient();
                        if (me.statcat.equals(Category.PERSIST))
                        {
                            trace.format("    %s has been altered from its default%n",mykey);
                            String as_str = me.getString();
                            trace.format("    will save %s as %s%n",mykey,as_str);
                            rt.put(mykey,as_str);
                        }
                        else trace.format("    %s is unchanged, no need to save%n",mykey);
                    }); // end forEach.stream

                    if (log_t)
                    {
                        // if debugging is on, might help if ye see the changes.
                        try {
                            trace.println("Preferences for saving:");
                            rt.exportSubtree(trace);
                        } catch (Exception cantsee) { cantsee.printStackTrace(trace); }
                    } // end tracing
                    // exportNode writes only this node's own keys, not its children.
                    try (OutputStream out =
                             Files.newOutputStream(wps))
                    { rt.exportNode(out); }
                     catch (IOException e) { throw new BackingStoreException(e); }
                    // closes autoclosed stream
                } // end prefs is defined
                else
                {
                    // When the node no longer exists, the on-disk file is deleted to match.
                    trace.format("in-mem prefs have been deleted, potentially trying to delete on-disk %s also%n",wps);
                    try { Files.deleteIfExists(wps); }
                      catch (Exception e)
                    { throw new BackingStoreException(e); }
                } // we're deleting our prefs on disk as well
                
                // For our own implementation the in-memory tree is removed after export; the
                // native store is left in place.
                if (ours)
                {
                    Preferences parent = rt.node("/AFRL");
                    trace.format("CM saveAtExit destroying [%s].%n",parent);
                    parent.removeNode();
                }
            } // save out prefs (if any) and kill original node
              catch (BackingStoreException bse)
            {
                trace.println("CM tried to save preferences, but failed!");
                bse.printStackTrace(trace);
                // The return codes tell the cleanup runner whether saving failed (-1) or finished
                // (0).
                return -1;
            } // end try/catch
            trace.println("CM saveAtExit finishing.");
            return 0;
        }); // end run hook
        LOGGER.trace("CM saveAtExit hook registered");
    } // end possiblySaveAtExit

    /////////////////////////////////////////

    private Properties loadProp(
      String rsc,String name,Properties base)
    {
        LOGGER.debug("Loading {} preferences from {}",name,rsc);
        Properties p;
        // Chaining to base makes keys of earlier resources visible through getProperty and
        // stringPropertyNames.
        if (null != base) p = new Properties(base);
        else              p = new Properties();

        InputStream st = SysUtils.getEWStream(rsc);
        if (null != st)
        {
            try (InputStream in = st) { p.load(in); }
              catch (IOException ioe)
            {
                EncryptionWizard.logFailure
                  ("preferences resource failed to load",ioe);
                return null;
            }
        }
        else LOGGER.warn("Preferences file {} not found, using defaults",rsc);
        LOGGER.debug("Finished {} preferences from {}",name,rsc);
        return p;
    } // end loadProp

    /////////////////////////////////////////
    
    private PrCnf fetchConfBlock
      (String ostensible_key)
    {
        // unknown keys are logged and rethrown as an IllegalArgumentException
        try { return PrCnf.valueOf(ostensible_key); }
          catch (IllegalArgumentException iae)
        { throw unknownKey(ostensible_key); }
    } // end fetchConfBlock

    //////////////////////////////////////

    @Override
    protected <EntType>
      Entry<EntType> lookup(String literal,Class<EntType> ty)
    {
        // Unknown keys are logged and raise IllegalArgumentException.
        Entry<?> prep = _active.get(literal);
        if (null == prep)
            throw unknownKey(literal);
        // types might be mismatched.

        if (null != ty)
            if (ty.equals(prep.type))
                return prep.as(ty);
            else throw new IllegalStateException
                (   "Key "
                  + literal
                  + " is not of type "
                  + ty.getCanonicalName());
        // unchecked approach
        @SuppressWarnings("unchecked")
        Entry<EntType> unchecked = (Entry<EntType>) prep;
        return unchecked;
    } // end lookup

    //////////////////////////////////////

    /** Initializes our private pref node object (with _jprefs).
     *
     * @return true if prefs node had already existed. */
    private boolean initializeJPrefs(final String node_loc)
      throws Exception
    {
        // -- preferences
        boolean had_node = false;
        LOGGER.trace("iJP querying root node...");

        // should always be local user.
        _jprefs = Preferences.userRoot();
         try {
              LOGGER.trace("...and checking for node path '{}'",node_loc);
              if (_jprefs.nodeExists(node_loc))
                  had_node = true;
         }
           catch (Exception e)
         {
              LOGGER.error("Cannot test for preference node path existence!",e);
              _safeToWriteOut = false;
              throw e;
         }

        // guaranteed to exist:
        _jprefs = _jprefs.node(node_loc);

        if (LOGGER.isTraceEnabled())
        {
            try { System.err.println("Preferences initial load:");
                  _jprefs.exportSubtree(System.err);
            }
              catch (Exception e) { e.printStackTrace(); }
        } // tracing is on
        return had_node;
    } // end initializeJPrefs 

    //////////////////////////////////////

    private static RuntimeException unknownKey(String s)
    {
        String msg = "Request for unknown preference '" + s + "'";
        RuntimeException ex = 
          new IllegalArgumentException(msg);
        ex.fillInStackTrace();
        LOGGER.error(msg,ex);
        return ex;
    } // end unknownKey

    @FunctionalInterface private interface Lookup extends Function<String,String> {};

    /** This checks the back-store for version and updates it as per version.
     *
     * @return OKAY if the stored serial is the latest, ERRORSOFT if older
     *         prefs were migrated, CANCEL if the stored serial is newer. */
    private Constants.LocalStatus checkAndMigrateJPrefs
      (final Properties defs, final int latest_serial)
    {
        Constants.LocalStatus ret = Constants.LocalStatus.ERRORHARD;
        // A node without _pmgr_ser reads as serial 1 and therefore gets the full chain.
        final int img_sn = _jprefs.getInt("_pmgr_ser",1);
        // the prefs serial of the stored node sets if we do anything

        if (img_sn > latest_serial)
        {
            LOGGER.warn("Stored preferences s{} are newer than anything this version knows about!  Behavior may be unusual.",img_sn);
            LOGGER.warn("To preserve settings for (apparently) time-travelling users from the future, any preference changes made during this session will not be saved.");
            ret = Constants.LocalStatus.CANCEL;
        }
        else if (img_sn < latest_serial)
        {
            // default value lookup, failing on unknown keys
            Lookup defaultOf = (k) -> {
                String v = defs.getProperty(k);
                if (null != v) return v;
                throw unknownKey(k); // include keyname
            };
            // Cases fall through on purpose, so each stored serial runs its own step and every
            // later one. For example, serial 2 runs migrate2to3 and then migrate3to4. A new serial
            // needs its case before the break.
            switch (img_sn)
            {
                /* NOTE: case 0 is missing, because serial 1 has the same storage
                 * metachange as no serial!  So, any code which does stuff with
                 * 0 == stored serial also does this stuff for serial 1. */

                case 1: LOGGER.info("Creating/migrating stored preferences s1");
                        migrate1to2();
                case 2: LOGGER.info("Migrating stored preferences from s2");
                        migrate2to3(defaultOf);
                case 3: LOGGER.info("Migrating stored preferences from s3");
                        migrate3to4(defaultOf);
                       break;
            }
            ret = Constants.LocalStatus.ERRORSOFT;
        }
        else // img_sn == latest_serial
            ret = Constants.LocalStatus.OKAY;

        if (LOGGER.isTraceEnabled())
        {
            try { System.err.format("Preferences after load (serial compare %s):\n",ret);
                  _jprefs.exportSubtree(System.err);
            }
              catch (Exception e) { e.printStackTrace(); }
        } // tracing is on

        return ret;
    } // end checkAndMigrateJPrefs

    /////////////////////////////////////

    private void prepareFromDefaults(Properties defaults)
    {
        // Parsers are matched by exact class, so primitive and boxed types each need their own
        // line.
        Map<Class<?>,Function<String,?>> parsers = new HashMap<>();
        parsers.put(Boolean.TYPE, Boolean::parseBoolean);
        parsers.put(Integer.TYPE, Integer::parseInt);
        parsers.put(Long.TYPE,       Long::parseLong);
        parsers.put(Boolean.class, Boolean::valueOf);
        parsers.put(Integer.class, Integer::valueOf);
        parsers.put(Long.class,       Long::valueOf);
        parsers.put(Double.class,   Double::valueOf);
        parsers.put(Float.class,     Float::valueOf);
        parsers.put(String.class,   Function.identity());
        parsers.put(Path.class,(String s) -> { return Paths.get(s); });

        MethodHandles.Lookup enum_lookup = MethodHandles.lookup();
        LOGGER.trace("Starting configuration '{}' check on default preferences",_tag);

        // Every default key must name a PrCnf constant. An unknown one throws
        // IllegalArgumentException, which the catch below does not take, so construction fails.
        for (final String k : defaults.stringPropertyNames())
        {
            try
            {
                PrCnf c = fetchConfBlock(k);
                LOGGER.trace("retrieved configuration {}",c);
                Function<String, ?> vcn = parsers.get(c.type);
                // Enum types are parsed through their static valueOf. A failed invocation is
                // logged and yields null.
                if (c.type.isEnum())
                {
                    // enumerated types are parsed through their static valueOf
                    MethodType findVO;
                    try { findVO =
                      MethodType.methodType(c.type, String.class);
                      final MethodHandle enumHandle =
                      enum_lookup.findStatic(c.type,"valueOf",findVO);

                      vcn = (p) -> {
                          Enum<?> value = null;
                          try { value = (Enum<?>)
                                  enumHandle.invoke(p);
                          } catch (Throwable th)
                            { LOGGER.error(
                              "invocation failure of enumerated valueOf ({})",
                              k, th); }
                          return value;
                      };
                    }
                      catch (NoSuchMethodException|IllegalAccessException e)
                    { LOGGER.error("no Enum.valueOf generated",e); continue; }
                } // dealing with an enumerated type
                // A type with no parser aborts construction in the same way an unknown key does.
                if (null == vcn)
                    throw new IllegalArgumentException(
                      "Type " + c.type.getCanonicalName() + " has no parser entry.");

                PrEntry<?> entry = 
                    PrEntry.make(c,vcn);
                entry.setString(defaults.getProperty(k), Category.DEFAULT);

                _active.put(k, entry);
            } catch (IllegalStateException ise)
              { LOGGER.error("Error with configuration key '{}', no defaults set",k,ise.getCause()); 
            }
        }
        LOGGER.trace("Finished default configuration check");
    } // end prepareFromDefaults

    //////////////////////////////////////

    private void restoreFromPreferences()
    {
        LOGGER.trace("Starting configuration '{}' check on loaded preferences",_tag);
        try {
            for (String s : _jprefs.keys())
            {
                // Keys starting with '_' are bookkeeping such as the serial, not settings.
                if( s.charAt(0) == '_' )
                {
                    // meta key
                    LOGGER.trace("  meta key '{}'",s);
                    continue;
                }

                PrEntry<?> pe;
                try { pe = (PrEntry<?>)lookup(s,null); }
                  catch (RuntimeException issue)
                { LOGGER.error("Persistent key '{}' isn't recognized and will be ignored.  (Perhaps this from an older version and somehow did not get migrated?)",s);
                  continue; }

                // A stored value for a non-modifiable configuration is ignored, not applied.
                if (!pe.conf.aucB)
                {
                    LOGGER.error("Persistent key '{}' cannot be restored to value '{}' because {} configuration does not permit modification ({}); ignoring this setting.",
                      s, _jprefs.get(s,"?"), _tag, pe.conf.aucS);
                    continue;
                }
                String str = _jprefs.get(s, null);
                LOGGER.trace("Restoring '{}' to {}",s,str);
                // Restored values take the PERSIST category, so they are saved again at exit
                // unless they equal the default.
                pe.setString( str, Category.PERSIST);
            } // end looping over keys
        } 
          catch (BackingStoreException failure)
        { LOGGER.warn("Could not fetch key list due to backing store failure {}", d(failure), failure); 
        }
        LOGGER.trace("Finished loaded configuration check"); 
    } // end restoreFromPreferences

    //////////////////////////////////////

    private void overrideFromOptions(final CommandLine.Results r)
    {
        // do transient replacement
        LOGGER.trace("Starting configuration '{}' check on transient preferences",_tag);

        for (final PrCnf c : PrCnf.values())
        {
            // Non-modifiable configurations ignore their command-line option entirely.
            if (!c.aucB) // configuration does not permit mods
                continue;
            String o = c.option;
            if (   (null != o)
                && (r.seen(o))
               )
            {
                LOGGER.trace("*** {} examining option {}",c.name(),o);
                try {
                    Entry<?> e = lookup(c.name(),c.type);
                    e.setObject(c.optVal.apply(r.argFor(o)), Category.TRANSIENT);
                } catch (Throwable e)
                {
                    LOGGER.error("Failed to set {} from option {} due to <<{}>>",
                      c.name(), o, d(e),e); 
                } // end catch errordom
            }
        } // end value iteration and checking
        LOGGER.trace("Finished transient configuration check"); 
    } // end overrideFromOptions

    //////////////////////////////////////
    
    private void migrate337(Preferences oldPFEW,Preferences newJOPTS)
    {
        // - distill out the old settings 
        String str = oldPFEW.get("delete_files",null);
        if (null != str)
        {
            // Values are upper-cased, and only ALWAYS, NEVER or ASK carry over.
            str = str.toUpperCase();
            if (   str.equals("ALWAYS")
                || str.equals("NEVER")
                || str.equals("ASK")
               )
                newJOPTS.put("delete_files",str);
        }
        
        str = oldPFEW.get("show_metadata",null);
        if (null != str)
            newJOPTS.put("show_metadata",Boolean.toString(Boolean.parseBoolean(str)));
    } // end migrate337

    ///////////////

    private void migrate1to2()
    {
        LOGGER.info("Checking stored preferences serial 1, config {}",_tag);
        try {
            // - delete any references from ATSPI pre-AFRL
            if (_jprefs.nodeExists("/atspi"))
                _jprefs.node("/atspi").removeNode();

            // - migrate any settings from the old ATSPI node
            if (_jprefs.nodeExists("/ATSPI"))
            {
                // - migrate these settings and clean up as-needed
                Preferences oldPFEW = _jprefs.node("/ATSPI/EncryptionWizard");
                LOGGER.info("Migrating stored preferences from 3.3.[67]");
                // The legacy values are put into the current node first, so the copy below carries
                // them along.
                migrate337(oldPFEW,_jprefs);             // populate with old values
                LOGGER.info("Removing 3.3.[67] preferences");
                oldPFEW.parent().removeNode();           // remove old preferences
            } // end old node settings

            // copy out the current key/value pairs, then recreate the node with them
            LinkedList<String> rawData = new LinkedList<>();
            for (String k_orig : _jprefs.keys())
            {
                String v_orig = _jprefs.get(k_orig,null);
                if (v_orig != null)
                {
                    rawData.add(k_orig);
                    rawData.add(v_orig);
                } // will catch the weird case which should never happen (null result)
            }
            
            assert (rawData.size() % 2 == 0) : "odd-length swap list?!";
            // The old node cannot be used once removed, which is why its contents were copied
            // first. The node is then recreated at the fixed path and _jprefs moves there.
            _jprefs.removeNode();
            _jprefs = Preferences.userRoot().node("/AFRL/EncryptionWizard");
            for (int i = 0; i < rawData.size(); i += 2)
                _jprefs.put(rawData.get(i),rawData.get(i+1));
        }
          catch (BackingStoreException failure)
        { LOGGER.warn("Could not test for older prefs due to backing store failure {}", d(failure), failure); 
        }
        LOGGER.info("Finished stored preferences serial 1");
    } // end migrate1to2

    /////

    private void migrateBool(String tag,Lookup defaultOf,boolean force_convert,String k_orig,String k_new)
    {
        // When converting, the new key must exist in the defaults, and the old value is normalized
        // to "true"/"false". Without conversion the old key is simply dropped.
        if (force_convert)
        {
            try {
                // we don't use the value, just ensure okay-ness.
                String k_val = defaultOf.apply(k_new);
                String v_orig = _jprefs.get(k_orig,null);
                if (null != v_orig)
                {
                    // only hit if we overwrite a prior property
                    String newval = Boolean.toString(Boolean.parseBoolean(v_orig));
                    LOGGER.debug("{} {} converting {} to {}",tag,k_new,v_orig,newval);
                    // The old key is removed before the new one is put, which also works when both
                    // names are equal.
                    _jprefs.remove(k_orig);
                    _jprefs.put(k_new,newval);
                } // end changing a value and key
            }
            catch (Throwable failure)
            {
                // if the new key isn't found, this is buggy
                LOGGER.warn("{} conversion backing store failure {}", k_new,
                  d(failure), failure); 
            } // end of notification
        } // end checking something which knows its old option
        else
            _jprefs.remove(k_orig);
    } // end migrateBool
              
    //////////

    private void migrate2to3(Lookup defaultOf)
    {
        LOGGER.info("Checking stored preferences serial 2, config {}",_tag);

        // 1) on "delete_files" into "post_proc_inputs"
        try {
            // k_val starts as the default, so an unrecognized old value writes the default under
            // the new key.
            String k_val = defaultOf.apply("post_proc_inputs");
            String v_orig = _jprefs.get("delete_files",null);
            if (null != v_orig)
            {
                switch(v_orig) // not throwing to try and just recover
                {
                    // delete original
                    case "ALWAYS": k_val = "DELETE"; break;
                    case "NEVER":  k_val = "NOTHING"; break;
                    case "ASK":    k_val = "ASK"; break;
                    default:
                        LOGGER.error("Cannot parse old deletion option '{}', staying with defaults.", v_orig);
                } // end checking and setting
                LOGGER.debug("m2to3 post_proc_inputs converting {} to {}",v_orig,k_val);
                _jprefs.remove("delete_files");
                _jprefs.put("post_proc_inputs",k_val);
            }
        }
        catch (Throwable failure)
        {
            LOGGER.warn("post_proc_inputs conversion backing store failure {}", d(failure), failure); 
        } // end conversion of delete_files

        // 2) on "renderer_name_style" into "file_display_style"
        try {
            String k_val = defaultOf.apply("file_display_style");
            String v_orig = _jprefs.get("renderer_name_style",null);
            if (null != v_orig)
            {
                switch(v_orig) // not throwing to try and just recover
                {
                    case "PATH":          k_val = "FULL_PATH"; break;
                    case "RELATIVE_PATH": k_val = "RELATIVE_PATH"; break;
                    case "NAME":          k_val = "NAME"; break;
                    default:
                        LOGGER.error("Cannot parse old deletion option '{}', staying with defaults.", v_orig);
                } // end checking and setting
                LOGGER.debug("m2to3 renderer_name_style converting {} to {}",v_orig,k_val);
                _jprefs.remove("renderer_name_style");
                _jprefs.put("file_display_style",k_val);
            }
        }
        catch (Throwable failure)
        {
            LOGGER.warn("file_display_style conversion backing store failure {}", d(failure), failure); 
        } // end insertion of file_display_style

        // X) on "aes" into "aes" (pure validation)
        try {
            String k_val = defaultOf.apply("aes");
            String v_orig = _jprefs.get("aes",null);
            if (null != v_orig)
            {
                // Only 128 and 256 are kept; any other stored length is replaced by the default.
                if (   (v_orig.equals("128"))
                    || (v_orig.equals("256"))
                   )   k_val = v_orig; // value should not change
                else LOGGER.error("Cannot parse old AES length option '{}', staying with defaults.", v_orig);
                LOGGER.debug("m2to3 aes allowing {} to {}",v_orig,k_val);
                // remove/insert to ensure new storage.
                _jprefs.remove("aes");
                _jprefs.put("aes",k_val);
            }
        }
        catch (Throwable failure)
        {
            LOGGER.warn("aes conversion backing store failure {}", d(failure), failure); 
        }

        // a) "show_metadata" into "prompt_for_metadata"
        migrateBool("m2to3",defaultOf,
                    true,
                    "show_metadata",
                    "prompt_for_metadata");

        // b) "file_list_sort_by_extension" into "file_display_encfirst"
        migrateBool("m2to3", defaultOf,
                    true,
                    "file_list_sort_by_extension",
                    "file_display_encfirst");

        // c) "renderer_tooltip_visible" is dropped
        migrateBool("m2to3", defaultOf,
                    false,
                    "renderer_tooltip_visible",
                    "file_display_tooltip");

        // d) "files_ask_save" into "file_ask_output"
        // in m3tom4, this case gets migrated away
        migrateBool("m2to3",defaultOf,
                    true,
                    "files_ask_save",
                    "file_ask_output");

        // e) "show_passphrases" into "keychain_show_passphrases"
        migrateBool("m2to3",defaultOf,
                    true,
                    "show_passphrases",
                    "keychain_show_passphrases");

        // f) "delete_files_securely" into "delete_files_securely"
        migrateBool("m2to3", defaultOf,
                    true,
                    "delete_files_securely",
                    "delete_files_securely");

        // g) "restore_archive_attributes" into "restore_archive_attributes"
        migrateBool("m2to3",defaultOf,
                    true,
                    "restore_archive_attributes",
                    "restore_archive_attributes");

        LOGGER.info("Finished stored preferences serial 2");
    } // end migrate2to3

    /////

    private void migrate3to4(Lookup defaultOf)
    {
        LOGGER.info("Checking stored preferences serial 3, config {}",_tag);

        // 1) on "file_ask_output" into "file_output"
        try {
            String k_val = defaultOf.apply("file_output");
            String v_orig = _jprefs.get("file_ask_output",null);
            if (null != v_orig)
            {
                // A stored "true" becomes ASK; any other text becomes SAME.
                if (Boolean.parseBoolean(v_orig)) k_val = "ASK";
                else k_val = "SAME";
                LOGGER.debug("m3to4 file_output converting {} to {}",v_orig,k_val);
                _jprefs.remove("file_ask_output");
                _jprefs.put("file_output",k_val);
            }
        }
        catch (Throwable failure)
        {
            LOGGER.warn("file_output conversion backing store failure {}", d(failure), failure); 
        } // end of changing file_ask_output into file_output

        LOGGER.info("Finished stored preferences serial 3");
    } // end migrate3to4

    //////////////////////////////////////

    @Override
    protected <PreferenceType>
      Entry<PreferenceType> trackEphemeral(String n,Class<PreferenceType> t,PreferenceType initial)
    {
        LOGGER.trace("New ephemeral key '{}'",n);
        RtEntry<PreferenceType> rt = new RtEntry<>(n,t,initial);
        // An entry already under this name is replaced, and its listeners stop being reachable by
        // name.
        if (null != _active.put(n,rt))
            LOGGER.trace("NOTICE -- that key already existed!");
        return rt;
    } // end trackEphemeral

    @Override
    protected void untrackEphemeral(String n)
    {
        LOGGER.trace("Removing ephemeral key '{}'",n);
        // Removing an absent name does nothing. A removed entry also loses its listeners.
        Entry<?> rt = _active.remove(n);
        if (null != rt)
        {
            rt.clearListeners();
        }
    } // end untrackEphemeral
        
    //////////////////////////////////////

    public String getAsString(String k)
    {
        return lookup(k,null).getString();
    } // end getAsString
    
    /** Easy returner for boolean config settings.  */
    public Boolean getAsBoolean(String k)
    {
        return lookup(k, Boolean.class) .get();
    } // end getAsBoolean

    public int getAsInteger(String k)
    {
        return lookup(k, Integer.class) .get();
    } // end getAsInteger

    /** Sets a value, persistently for stored preferences and transiently otherwise.  */
    public void putGeneric(String as_key,Object o_val)
    {
      Entry<?> ent = lookup(as_key,null);
      // Stored preferences are changed persistently. Ephemeral entries accept only TRANSIENT,
      // which is why they get it here.
      ent.setObject(o_val, (ent instanceof PrEntry)
        ? Category.PERSIST : Category.TRANSIENT);
    } // end putGeneric

    /** This is for use when transient prefs are needed.  */
    public void putGenericTransient(String as_key,Object o_val)
    {
      try {
          // An unknown key or a wrongly typed value is ignored silently here.
          lookup(as_key,null) .setObject(o_val, Category.TRANSIENT);
      } catch (IllegalArgumentException ise)
        { }
    } // end putGenericTransient
      
      public synchronized <ValType>
        Object addListener
          (String config_name,ConfChangeListener<ValType> listen)
      {
          this.<ValType>lookup(config_name,null) .addListener(listen);
          return listen;
      } // end addListener with thingy

      public synchronized <ValType>
        Object addListener
          (String config_name,String label,Consumer<ValType> cdr)
      {
          return ( this.<ValType>lookup(config_name,null) .addListener(label,cdr) );
      } // end addListener with wotwot
      
      public synchronized void removeListener
        (String config_name,Object listen)
      {
          // Anything other than a ConfChangeListener is ignored.
          if (listen instanceof ConfChangeListener)
          {
            ConfChangeListener<?> cl =
              (ConfChangeListener<?>)listen;
              lookup(config_name,null) .removeListener(cl);
          }
      } // end removeListener

    //////////////////////////////////////
    //////////////////////////////////////

    private Stream<Entry<?>> stream(boolean onlyPE)
    {
        Stream<Entry<?>> entries = _active.values().stream();
        if (onlyPE)
            entries = entries.filter((Entry<?> e) ->
                              (e instanceof PrEntry));
        return entries;
    } // end streamPrefs (Stream<Entry<?>)

    /////////////////////////////////////////

    /** Tell listeners of all stored entries the current value. */
    public synchronized void broadcastCurrent()
    {
        LOGGER.info("Starting pulse...");
        // Listeners run on the calling thread here, not through the event queue, and ephemeral
        // entries are included.
        stream(false).forEach(Entry::shout);
        LOGGER.info("...pulse finished.");
    } // end broadcastCurrent

    /** Tell recently added listeners of all stored entries the current value. */
    public synchronized void broadcastCurrentRecent()
    {
        LOGGER.info("Starting pulse...");
        // Only listeners added since the last shout or tellRecents of each entry are told.
        stream(false).forEach(Entry::tellRecents);
        LOGGER.info("...pulse finished.");
    } // end broadcastCurrentRecent

    //////////////////////////////////////

    public int prefStatusCategoryNum(String k)
    {
        // Valid only for stored preferences; an ephemeral key throws ClassCastException. The
        // result is the Category ordinal of the live value.
        PrEntry<?> e = (PrEntry<?>)lookup(k,null);
        return e.statcat.ordinal();
    } // end prefStatusCategory

    public Collection<String> validPreferenceNames()
    {
        // Only stored preferences are listed, in no defined order.
        return
          stream(true)
            .map(e -> e.namer.get())
            .collect(Collectors.toList());
    } // end validPreferenceNames

} // end Configuration file
