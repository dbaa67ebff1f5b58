package mivelia.util.desktop;

import mivelia.io.FileType;
import mivelia.util.FileUtils;

import java.io.PrintStream;
import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
Fallback for desktop support.

Platform-specific features such as file associations and platform options are not supported.
**/
public class DefaultDesktopProvider extends DesktopProvider {
    protected static final String EW_HOMEDIR_ENV = "AFRL_EW_DATA";
    
    protected DefaultDesktopProvider(String[] os, Boolean loadAsStub, PrintStream detailsHere) throws DesktopException {
        super(os, loadAsStub, detailsHere);
    }
    
    
    @Override public String osFamily() { return "unknown"; }
    
    @Override public String osLabel() { return "Generic"; }
    
    
    @Override public void prepRealWork(boolean enable) { }
    
    /**
     * Returns null, not an empty list, so callers must handle null.
     */
    @Override public List<String> getPlatformCLIOpts() { return null; }
    
    @Override public boolean isKnownPlatformOpt(String opt) { return false; }

    @Override
    public void handlePlatformOpt(String opt, String val) throws DesktopException { }
    
    
    @Override public String getIconExtension() {
        // The generic platform has no icon extension to offer.
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
/**
<p>Searching process:
  <ol><li>If there is an environment variable {@value #EW_HOMEDIR_ENV}, and it turns into a valid path string (not necessarily valid as a location on the filesystem), then this method takes it as it is.
      <li>Otherwise, find the user's home directory via user.home and append <code>.EncryptionWizard</code>.
      If the path was not valid, then its <i>unnormalized</i> constructed path string is logged and the error rethrown.
  </ol></p>

<p>If requested, the directory is created when it does not exist.</p>
**/
    public Path getApplicationDataPath(Boolean create) {
        final String custom = System.getenv(EW_HOMEDIR_ENV);
        Path dataPath = null;
        
        if (custom != null) {
            // This is printed whenever the variable is set, even if its value later proves
            // unusable.
            System.err.println("Encryption Wizard reading AFRL_EW_DATA");
            try {
                // Only the path syntax is checked; the location need not exist.
                dataPath = Paths.get(custom);
            } catch (InvalidPathException ip) {
                LOGGER.error("Override directory '{}' not a usable path string, returning to default.", custom);
            }
        }
        
        if (dataPath == null) {
            final String USER_HOME = System.getProperty("user.home");
            final String APP_DIR = ".EncryptionWizard";

            try {
                dataPath = Paths.get(USER_HOME, APP_DIR);
            } catch (InvalidPathException io) {
                // The separator is joined by hand so the log shows the string Paths.get rejected.
                LOGGER.error("Constructed data path '{}' not a usable path string.", USER_HOME + FileSystems.getDefault().getSeparator() + APP_DIR);
                throw io;
            }
        }
        
        // A null create flag fails here with NullPointerException when unboxed.
        if (create) FileUtils.ensureDir(dataPath);
        return dataPath;
    }

    @Override public void populatePlatformMenu(Object gui, Object frame, Object menu) { }
    
    
    /**
     * Callers should check this first, because the association methods below always throw
     * UnsupportedOperationException.
     */
    @Override public boolean isAssociationCapable() { return false; }
    
    @Override public void makeAssociation(FileType type, String label, Command[] commands)
            throws DesktopException {
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public void breakAssociation(FileType type) throws DesktopException {
        throw new java.lang.UnsupportedOperationException();    
    }

    @Override public boolean associationExists(FileType type) {
        throw new java.lang.UnsupportedOperationException();    
    }

    
}
