package mivelia.util;

import java.beans.PropertyChangeSupport;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe map of named values whose changes are announced as
 * {@link java.beans.PropertyChangeEvent}s from the given source.
 */
public class AudibleValues<V> {

    private final Map<String, V> values = new ConcurrentHashMap<>();
    private final PropertyChangeSupport pcs;

    public AudibleValues(Object source) {
        pcs = new PropertyChangeSupport(source);
    }

    /** Stores the value (null removes it) and tells the listeners of {@code key}. */
    public void setValue(String key, V value) {
        final V old = value != null ? values.put(key, value) : values.remove(key);
        pcs.firePropertyChange(key, old, value);
    }
}
