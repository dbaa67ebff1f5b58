/*
 * Applies macOS setup. The constructor sets the application name properties, and prepRealWork
 * turns on the screen menu bar and sets the dock icon to the widest bundled icon before the
 * superclass setup runs.
 */
package mivelia.util.desktop;

import mivelia.ui.UIU;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MacDesktopProvider extends DefaultDesktopProvider {

    protected MacDesktopProvider(String[] args, Boolean lazySetup, PrintStream cliOutput) throws DesktopException {
        super(args, lazySetup, cliOutput);

        // Set whatever lazySetup is, so the name applies in every mode.
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Encryption Wizard");
        System.setProperty("apple.awt.application.name", "Encryption Wizard");
    }

    public String osFamily() { return "mac"; }
    public String osLabel() { return "Mac OS X"; }

    public void prepRealWork(boolean direction) {
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        List<BufferedImage> all_icons = new ArrayList<BufferedImage>(UIU.getEWIcons());
        if ( all_icons != null && all_icons.size() > 0 ) {
            try {
                // Sort by width, widest first, so the largest image is used as the dock icon.
                Comparator<BufferedImage> sorter = new Comparator<BufferedImage>() {
                    public int compare(BufferedImage a, BufferedImage b) {
                        return Integer.compare(a.getWidth(), b.getWidth());
                    }}.reversed();
                all_icons.sort(sorter);

                // The Apple class is reached through reflection on the system class loader, so no
                // compile-time dependency on it exists. Any failure only logs a warning, and setup
                // continues.
                ClassLoader sys = ClassLoader.getSystemClassLoader();
                Class<?> application = sys.loadClass("com.apple.eawt.Application");
                Method getApplication = application.getMethod("getApplication");
                Object app = getApplication.invoke(null);
                Method setDockIconImage = application.getMethod("setDockIconImage", Image.class);
                // After the reversed sort, index 0 holds the widest icon.
                setDockIconImage.invoke(app, all_icons.get(0));
            } catch (ReflectiveOperationException|SecurityException|IllegalArgumentException x) {
                LOGGER.warn("Could not set docking icon", x);
            }
        }
        super.prepRealWork(direction);
    }

    public String getIconExtension() { return "icns"; }
}
