package mivelia.util.task;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry points for background work: the process-wide primary manager, independent managers, and
 * a registry of named jobs (the most recent job for each name).
 */
public final class Jobs {

    private static final JobManager PRIMARY = new JobManager("primary");
    private static final Map<String, Job<?>> NAMED = new ConcurrentHashMap<>();

    private Jobs() {}

    /** The shared manager for chores off the event thread; it is never shut down. */
    public static JobManager primary() { return PRIMARY; }

    /** A manager with threads of its own, named after {@code name}; its owner shuts it down. */
    public static JobManager newManager(String name) { return new JobManager(name); }

    /** Starts a named body on the primary manager. */
    public static <T> Job<T> work(String name, Job.Body<T> body, T fallback) {
        return PRIMARY.work(name, body, fallback);
    }

    /** Makes a named job on the primary manager that starts only when asked for. */
    public static <T> Job<T> prepare(String name, Callable<T> c, T fallback) {
        final Job<T> j = new Job<>(PRIMARY, name, (self) -> c.call(), fallback);
        register(name, j);
        return j;
    }

    /** The most recent job registered under {@code name}, or null. */
    @SuppressWarnings("unchecked")
    public static <T> Job<T> lookup(String name, Class<T> type) {
        return (Job<T>) NAMED.get(name);
    }

    static void register(String name, Job<?> j) {
        NAMED.put(name, j);
    }
}
