/*
 * Text field that paints a faint italic comment over its empty area whenever it holds no non-blank
 * text and lacks focus. Document events keep hasText current, focus events keep isEditing current,
 * and paintComponent draws a cached translucent image of the comment over the normal painting. The
 * cached image is dropped when the font, colour or document attributes change, and it is rebuilt
 * on resize or at the next paint.
 */
package mivelia.ui.bits;

import mivelia.Constants;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.io.PrintStream;
import java.util.Objects;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * A simple field decorator that always displays a comment when no text is present -- and not
 * under focus.
 */
// noinspection ClassWithTooManyFields,StringConcatenationMissingWhitespace
public class CommentClickField extends JTextField implements DocumentListener, FocusListener {
    private static final float COMMENT_ALPHA = 0.35f;

    private final PrintStream dbg;
    {
        // definition order dependency... ugly
        String fmt = String.format("ccf%3d/%%s,%%s", hashCode() % 1_000);
        // The prefix supplier reads hasText and isEditing when called, so it reports their current
        // state; fmt already has its %% turned into %s.
        dbg = Constants.toggledPrefixed("commentclick", System.err, () -> String.format(fmt, Boolean.toString(this.hasText), Boolean.toString(this.isEditing)));
    }

    private final String comment;
    /**
     * Cached comment image sized to the area inside the insets; null means it is rebuilt at the
     * next paint.
     */
    private BufferedImage ci;
    private Font commentFont;
    /**
     * True when the document holds non-whitespace text; "  " leaves it false, so the comment still
     * shows.
     */
    private boolean hasText;
    private boolean isEditing;

    public CommentClickField(String comment, int columns) {
        super(columns);

        dbg.format("(hasText,isEditing) %s%n", Objects.requireNonNull(comment, "comment must be non-null"));
        this.comment = comment.trim();
        hasText = false;
        isEditing = false;

        // Resizing rebuilds the image at the new inner size.
        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent ce) {
                makeAndAssignCommentImage();
            }
        });
        addFocusListener(this);

        // wrap the document so this field is notified ahead of other listeners
        PrioritizedListenersDocument d = new PrioritizedListenersDocument(getDocument());
        setDocument(d);
        d.addPriorityDocumentListener(this);
    }

    public CommentClickField(String comment) {
        this(comment, 0);
    }

    public final boolean isChanged() {
        return hasText;
    }

    @Override
    public void setText(String t) {
        // Null or whitespace-only text counts as empty; the document events fired by super.setText
        // recompute the same flag.
        hasText = (t != null && !t.trim().isEmpty());
        dbg.println("setText");

        super.setText(t);
    }

    @Override
    public void setFont(Font f) {
        if (comment != null) { // null while the superclass constructor is still running
            // The comment uses an italic copy of the field font; clearing ci forces a redraw with
            // it.
            commentFont = f.deriveFont(Font.ITALIC);
            dbg.format("comment font is %s derived from %s%n", commentFont, f);
            ci = null;
        }
        super.setFont(f);
    }

    @Override
    public void setForeground(Color c) {
        // The comment is drawn in the foreground colour, so a cached image would keep the old
        // colour.
        ci = null;
        super.setForeground(c);
    }

    private final void makeAndAssignCommentImage() {
        Insets i = getInsets();
        makeAndAssignCommentImage(getWidth() - (i.left  + i.right),
                                    getHeight() - (i.top + i.bottom));
    }

    /**
     * BufferedImage rejects a width or height of zero or less, so no image is built for such a size.
     */
    private final void makeAndAssignCommentImage(int dw, int dh) {
        if (dw <= 0 || dh <= 0) {
            ci = null;
            return;
        }
        dbg.format("building image for:  %s%n", comment);
        BufferedImage cb;
        // Prefers an image compatible with the default screen; without a display, a plain ARGB
        // image is used.
        try {
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gd = env.getDefaultScreenDevice();
            cb = gd.getDefaultConfiguration().createCompatibleImage(dw, dh, Transparency.TRANSLUCENT);
        } catch (HeadlessException e) {
            cb = new BufferedImage(dw, dh, BufferedImage.TYPE_INT_ARGB);
        }

        Graphics2D g = cb.createGraphics();
        g.setColor(getForeground());
        if (commentFont == null) {
            dbg.println("synthesizing font...");
            // Re-applying the current font runs the override above, which now derives commentFont
            // because comment is set.
            setFont(getFont()); // nudge comment font generation
            dbg.format("...drawing with %s%n", commentFont);
        }
        g.setFont(commentFont);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, COMMENT_ALPHA));

        FontMetrics fm = g.getFontMetrics();

        int fh = fm.getHeight();
        int fa = fm.getAscent();
        int dx = 0;
        // Centres the text line vertically: dh 20, height 16 and ascent 12 give a baseline of 2 +
        // 12 = 14. x stays 0, so a long comment is cut off at the right.
        int dy = ((dh - fh) / 2) + fa;

        g.drawString(comment, dx, dy);
        g.dispose();

        ci = cb;
    }

    @Override
    protected void paintComponent(Graphics g) {
        dbg.println("painting!");
        // Drawn after the normal painting so the comment overlays the empty field.
        super.paintComponent(g);

        if (hasText || isEditing) {
            return;
        }

        Insets i = getInsets();
        if (ci == null) {
            makeAndAssignCommentImage(getWidth() - (i.left + i.right), getHeight() - (i.top + i.bottom));
        }
        // Still null when the inner area has no positive width or height.
        if (ci == null) {
            return;
        }

        // drawImage returns false while the image is incomplete; passing this as observer repaints
        // the field once it is complete.
        if (!g.drawImage(ci, i.left, i.top, this)) {
            dbg.println("  IMAGE INCOMPLETE, observer will handle future...");
        }
    }

    private void checkDocumentForContent(DocumentEvent de) {
        Document sourced = de.getDocument();
        boolean notempty = false;
        try {
            int count = sourced.getLength();
            // A BadLocationException leaves notempty false, so hasText falls back to empty.
            notempty = (count > 0 && !sourced.getText(0, count).trim().isEmpty());
        } catch (BadLocationException ignored) {
        } finally {
            hasText = notempty;
            dbg.format("after %s%n", de.getType());
        }
    }

    @Override
    public void removeUpdate(DocumentEvent de) {
        checkDocumentForContent(de);
    }

    @Override
    public void insertUpdate(DocumentEvent de) {
        checkDocumentForContent(de);
    }

    @Override
    public void changedUpdate(DocumentEvent de) {
        // Attribute changes do not alter the text, so only the image is dropped.
        ci = null;
    }

    @Override
    public void focusGained(FocusEvent fe) {
        dbg.println("focusGained");

        // The repaint hides the comment on focus, and the matching repaint on focus loss shows it
        // again.
        isEditing = true;
        repaint();
    }

    @Override
    public void focusLost(FocusEvent fe) {
        dbg.println("focusLost");

        isEditing = false;
        repaint();
    }
}
