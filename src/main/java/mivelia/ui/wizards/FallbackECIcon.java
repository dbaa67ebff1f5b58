/*
 * Paints a filled, antialiased triangle inside a fixed 10-pixel square, choosing its shape from
 * the flag set at construction.
 */
package mivelia.ui.wizards;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * A small triangle for expand/collapse buttons when the look and feel has no tree icons: it
 * points right when collapsed and down when expanded.
 */
class FallbackECIcon implements Icon
{
    private static final int SIZE = 10;

    private final boolean collapsed;

    FallbackECIcon(boolean collapsed)
    {
        this.collapsed = collapsed;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        // Drawing on a copy keeps the antialiasing hint and colour from leaking into the caller's
        // Graphics, and the finally block always releases that copy.
        Graphics2D g2 = (Graphics2D) g.create();
        try
        {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // A null component falls back to dark gray.
            g2.setColor(c != null ? c.getForeground() : Color.DARK_GRAY);
            if (collapsed)
            {
                // The vertices (2,1), (2,9) and (8,5) stay within the 10-pixel box.
                g2.fillPolygon(new int[] {x + 2, x + 8, x + 2}, new int[] {y + 1, y + 5, y + 9}, 3);
            }
            else
            {
                g2.fillPolygon(new int[] {x + 1, x + 9, x + 5}, new int[] {y + 2, y + 2, y + 8}, 3);
            }
        }
        finally
        {
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth()
    {
        return SIZE;
    }

    @Override
    public int getIconHeight()
    {
        return SIZE;
    }
}
