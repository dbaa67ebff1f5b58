package mivelia.ui.bits;

import mivelia.Log;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;

import org.slf4j.Logger;

/**
 * Wraps a look-and-feel icon so it can be painted into an image: it reports a size of at least
 * 1x1, paints with a stand-in component when none is given, and swallows failures of icons that
 * expect a particular kind of component.
 */
public class SafeIconWrapper implements Icon
{
    private static final Logger LOGGER = Log.getFor(SafeIconWrapper.class);
    private static final Component STAND_IN = new JLabel();

    private final Icon icon;

    public SafeIconWrapper(Icon icon)
    {
        this.icon = icon;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        try
        {
            icon.paintIcon(c != null ? c : STAND_IN, g, x, y);
        }
        catch (RuntimeException e)
        {
            LOGGER.debug("Icon {} could not be painted", icon, e);
        }
    }

    @Override
    public int getIconWidth()
    {
        return Math.max(1, icon.getIconWidth());
    }

    @Override
    public int getIconHeight()
    {
        return Math.max(1, icon.getIconHeight());
    }
}
