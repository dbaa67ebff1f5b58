package mivelia.wizard.prefs;

import mivelia.Log;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

import org.slf4j.Logger;

/** Preferences kept in memory instead of the platform store.  The user tree is
 * loaded from the preferences file named by setPrefPath, when that file exists;
 * writing it back is left to whoever exports the tree.  The JDK creates this
 * factory by name (system property java.util.prefs.PreferencesFactory), so it
 * must stay top-level with a public no-argument constructor. */
public class PreferencesFactoryEW implements PreferencesFactory
{
    private static final Logger LOGGER = Log.getFor(Log.Cat.PREFS,PreferencesFactoryEW.class);

    // Nothing here may load the Preferences class early (as a static node would): setPrefPath
    // runs before the factory property is set, and Preferences picks its factory when loaded.
    private static Path prefPath;
    private static Preferences userRoot;

    /** Names the file the next fresh user tree is loaded from; null for none. */
    public static synchronized void setPrefPath(Path p)
    {
        prefPath = p;
    }

    /** Forgets the user tree and the file, so the next userRoot() is fresh and empty. */
    public static synchronized void clearRootRefAndPrefPath()
    {
        userRoot = null;
        prefPath = null;
    }

    @Override
    public Preferences systemRoot()
    {
        return SystemRoot.ROOT;
    }

    /** Holds the system tree, created on first use. */
    private static final class SystemRoot { static final Preferences ROOT = new MemNode(null, ""); }

    @Override
    public Preferences userRoot()
    {
        synchronized (PreferencesFactoryEW.class)
        {
            if (null == userRoot)
            {
                // The root is cached first, because importing asks Preferences.userRoot() for it.
                userRoot = new MemNode(null, "");
                if ((null != prefPath) && Files.exists(prefPath))
                {
                    LOGGER.debug("Loading preferences from {}", prefPath);
                    try (InputStream in = Files.newInputStream(prefPath))
                    { Preferences.importPreferences(in); }
                      catch (Exception e)
                    { LOGGER.error("Cannot load preferences from {}; starting without them.", prefPath, e); }
                }
            }
            return userRoot;
        }
    } // end userRoot

    /** A node whose values live only in memory.  Child nodes are kept by
     * AbstractPreferences' own cache, so none need listing here. */
    private static final class MemNode extends AbstractPreferences
    {
        private final Map<String,String> values = new TreeMap<>();

        MemNode(MemNode parent, String name) { super(parent, name); }

        @Override protected void putSpi(String key, String value) { values.put(key, value); }
        @Override protected String getSpi(String key) { return values.get(key); }
        @Override protected void removeSpi(String key) { values.remove(key); }
        @Override protected void removeNodeSpi() { values.clear(); }
        @Override protected String[] keysSpi() { return values.keySet().toArray(new String[0]); }
        @Override protected String[] childrenNamesSpi() { return new String[0]; }
        @Override protected AbstractPreferences childSpi(String name) { return new MemNode(this, name); }
        @Override protected void syncSpi() { }
        @Override protected void flushSpi() { }
    } // end MemNode
}
