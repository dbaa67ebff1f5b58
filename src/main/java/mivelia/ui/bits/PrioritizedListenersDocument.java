/*
 * Wraps another Swing Document, forwarding every text, editing, position, property, rendering and
 * undo call to it, while handling document listeners itself. It registers itself once as a
 * listener on the wrapped document and relays each insert, remove and change event first to the
 * listeners added as priority, then to the ordinary ones, each list in the order the listeners
 * were added. Listeners added through this wrapper are kept only in its own lists, so one
 * registered directly on getActualDocument bypasses this ordering.
 */
package mivelia.ui.bits;

import java.util.ArrayList;
import java.util.Objects;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.Segment;

public class PrioritizedListenersDocument implements Document, DocumentListener
{
    private final Document real;
    private final ArrayList<DocumentListener> priorityList;
    private final ArrayList<DocumentListener> normalList;

    public PrioritizedListenersDocument(final Document toWrap)
    {
        this.real = Objects.requireNonNull(toWrap);
        this.priorityList = new ArrayList<>();
        this.normalList = new ArrayList<>();

        // Registering in the constructor lets the wrapper receive every event the wrapped document
        // fires from then on; it is never removed.
        this.real.addDocumentListener(this);
    }

    public final Document getActualDocument()
    {
        return this.real;
    }

    @Override
    public void addDocumentListener(final DocumentListener listener)
    {
        // Duplicates are kept, so a listener added twice is notified twice, and each remove drops
        // only the first occurrence.
        this.normalList.add(listener);
    }

    @Override
    public void removeDocumentListener(final DocumentListener listener)
    {
        this.normalList.remove(listener);
    }

    public void addPriorityDocumentListener(final DocumentListener listener)
    {
        this.priorityList.add(listener);
    }

    public void removePriorityDocumentListener(final DocumentListener listener)
    {
        this.priorityList.remove(listener);
    }

    @Override
    public void insertUpdate(final DocumentEvent event)
    {
        // Every priority listener finishes before any normal listener sees the same event.
        this.priorityList.forEach(listener -> listener.insertUpdate(event));
        this.normalList.forEach(listener -> listener.insertUpdate(event));
    }

    @Override
    public void removeUpdate(final DocumentEvent event)
    {
        this.priorityList.forEach(listener -> listener.removeUpdate(event));
        this.normalList.forEach(listener -> listener.removeUpdate(event));
    }

    @Override
    public void changedUpdate(final DocumentEvent event)
    {
        this.priorityList.forEach(listener -> listener.changedUpdate(event));
        this.normalList.forEach(listener -> listener.changedUpdate(event));
    }

    @Override
    public int getLength()
    {
        return this.real.getLength();
    }

    /**
     * Undo listeners go straight to the wrapped document and get no priority ordering.
     */
    @Override
    public void addUndoableEditListener(final UndoableEditListener listener)
    {
        this.real.addUndoableEditListener(listener);
    }

    @Override
    public void removeUndoableEditListener(final UndoableEditListener listener)
    {
        this.real.removeUndoableEditListener(listener);
    }

    @Override
    public Object getProperty(final Object key)
    {
        return this.real.getProperty(key);
    }

    @Override
    public void putProperty(final Object key, final Object value)
    {
        this.real.putProperty(key, value);
    }

    @Override
    public void remove(final int offset, final int len)
            throws BadLocationException
    {
        // The edit happens in the wrapped document, whose resulting event comes back through
        // removeUpdate above.
        this.real.remove(offset, len);
    }

    @Override
    public void insertString(final int offset, final String str, final AttributeSet a)
            throws BadLocationException
    {
        // Likewise, the insert event returns through insertUpdate and reaches both lists in
        // priority order.
        this.real.insertString(offset, str, a);
    }

    @Override
    public String getText(final int offset, final int length)
            throws BadLocationException
    {
        return this.real.getText(offset, length);
    }

    @Override
    public void getText(final int offset, final int length, final Segment txt)
            throws BadLocationException
    {
        this.real.getText(offset, length, txt);
    }

    @Override
    public Position getStartPosition()
    {
        return this.real.getStartPosition();
    }

    @Override
    public Position getEndPosition()
    {
        return this.real.getEndPosition();
    }

    @Override
    public Position createPosition(final int offs)
            throws BadLocationException
    {
        return this.real.createPosition(offs);
    }

    @Override
    public Element[] getRootElements()
    {
        return this.real.getRootElements();
    }

    @Override
    public Element getDefaultRootElement()
    {
        return this.real.getDefaultRootElement();
    }

    @Override
    public void render(final Runnable r)
    {
        this.real.render(r);
    }
}
