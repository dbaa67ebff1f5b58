package mivelia.wizard.prefs;

import mivelia.Log;

import java.util.function.Consumer;

import org.slf4j.Logger;

/** A labelled handler for changes of one preference.  Identity is kept as
 * is, so a listener can be removed by the reference that was added. */
public class ConfChangeListener<Val>
{
    private static final Logger LOGGER = Log.getFor(Log.Cat.PREFS,ConfChangeListener.class);

    private final String name;
    @SuppressWarnings("rawtypes")
    private final Consumer<ConfChangeEvent> handler;

    @SuppressWarnings("rawtypes")
    public ConfChangeListener(String name, Consumer<ConfChangeEvent> handler)
    {
        this.name = name;
        this.handler = handler;
    }

    public String name() { return name; }

    /** Runs the handler.  A failing handler is logged, so it neither stops the
     * event thread nor keeps the other listeners from hearing the value. */
    @SuppressWarnings("rawtypes")
    public void handle(ConfChangeEvent e)
    {
        try { handler.accept(e); }
          catch (RuntimeException re)
        {
            LOGGER.error("Listener '{}' failed on '{}' = {}", name, e.getPropertyName(), e.getNewValue(), re);
        }
    }
}
