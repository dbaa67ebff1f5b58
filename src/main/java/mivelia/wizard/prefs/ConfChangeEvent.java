package mivelia.wizard.prefs;

import java.beans.PropertyChangeEvent;

/** Tells a listener the current value of a preference.  The source is the
 * preference's type and the property name its key; there is no old value. */
public class ConfChangeEvent<T> extends PropertyChangeEvent
{
    private static final long serialVersionUID = 1L;

    public ConfChangeEvent(Class<T> type, String name, T newValue)
    {
        super(type, name, null, newValue);
    }
}
