/*
 * Transparent panel that paints a PicLabel, holding an optional backdrop icon and a trimmed note,
 * over its own area. The label is never added as a child. Instead, each size, bounds and colour
 * change on the panel is copied to it, and paintComponent paints it directly.
 */
package mivelia.ui.bits;

import mivelia.ui.UIU;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.lang.ref.WeakReference;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Panel that paints a label carrying an optional backdrop image and note over its background.
 * The label follows the panel's size, bounds and colours.
 */
public class DecoratedPanel extends JPanel {
    private static final long serialVersionUID = 859654471927518364L;

    protected final PicLabel   _plabel;
    protected          String  _note;
    /**
     * Weakly held icon that this panel observes, used only to detach the observer when the icon is
     * replaced.
     */
    protected WeakReference<ImageIcon> _imageRef;

    public DecoratedPanel() {
        super();
        // The panel stays non-opaque so its own UI does not fill the background; the opaque label
        // fills it with the colour passed to setBackground.
        setOpaque(false);
        _plabel = new PicLabel();
        // Keeps the note 16 pixels from the left and right edges.
        _plabel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 16));
        _plabel.setOpaque(true);
        setBackground(UIU.Colors.STANDARD_MAIN_BG);
        _note = null;
        _imageRef = null;
    }

    public void setBackdropImage(ImageIcon image) {
        if (_imageRef != null) {
            ImageIcon ico = _imageRef.get();
            if (ico != null) {
                ico.setImageObserver(null);
            }
            _imageRef = null;
        }
        _plabel.setIcon(image);
        if (image != null) {
            _imageRef = new WeakReference<>(image);
            // The panel becomes the icon's image observer, so image updates repaint the panel,
            // which repaints the label as well.
            image.setImageObserver(this);
        }
    }

    public void setNote(String note) {
        if (note != null) {
            note = note.trim();
        }
        _note = note;
        _plabel.setText(_note);
    }

    /**
     * Hides or restores the note text without forgetting _note.
     */
    public void setNoteVisible(boolean flag) {
        _plabel.setText(flag ? _note : null);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (_plabel.isVisible()) {
            _plabel.paint(g);
        }
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        if (_plabel != null) {
            _plabel.setSize(width, height);
        }
    }

    @Override
    public void setSize(Dimension d) {
        super.setSize(d);
        if (_plabel != null) {
            _plabel.setSize(d);
        }
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        if (_plabel != null) {
            _plabel.setBounds(x, y, width, height);
        }
    }

    @Override
    public void setBounds(Rectangle r) {
        super.setBounds(r);
        if (_plabel != null) {
            _plabel.setBounds(r);
        }
    }

    @Override
    public void setForeground(Color c) {
        if (_plabel != null) {
            _plabel.setForeground(c);
        }

        super.setForeground(c);
    }

    @Override
    public void setBackground(Color c) {
        // The JPanel constructor sets colours before _plabel is assigned, hence this null check.
        if (_plabel != null) {
            _plabel.setBackground(c);
        }
        super.setBackground(c);
    }
}
