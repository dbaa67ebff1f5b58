package mivelia.util.task;

import mivelia.Log;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * A pool of daemon threads, grown as needed, that runs {@link Job}s. {@link Jobs#primary()} is
 * shared and never shut down; every other manager has threads of its own and is shut down by
 * its owner.
 */
public final class JobManager {

    private static final Logger LOGGER = Log.getFor(JobManager.class);

    private volatile String name;
    private final ThreadPoolExecutor pool;
    /** Jobs started here and not yet finished, so that shutdownNow can cancel them. */
    private final Set<Job<?>> live = Collections.newSetFromMap(new ConcurrentHashMap<>());

    JobManager(String name) {
        this.name = name;
        final AtomicInteger count = new AtomicInteger();
        this.pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), (r) -> {
                    final Thread t = new Thread(r, "EW_" + this.name + "-" + count.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
    }

    /** Starts the callable at once. */
    public <T> Job<T> work(Callable<T> c) {
        return work(null, c, null);
    }

    /** Starts the runnable at once. */
    public Job<?> work(Runnable r) {
        return work(Executors.callable(r));
    }

    /** Starts the named body at once; {@link Job#getNT()} gives {@code fallback} on failure. */
    public <T> Job<T> work(String jobName, Job.Body<T> body, T fallback) {
        final Job<T> j = new Job<>(this, jobName, body, fallback);
        if (jobName != null) Jobs.register(jobName, j);
        j.go();
        return j;
    }

    /** Starts the named callable at once; {@link Job#getNT()} gives {@code fallback} on failure. */
    public <T> Job<T> work(String jobName, Callable<T> c, T fallback) {
        return work(jobName, (self) -> c.call(), fallback);
    }

    void start(Job<?> j) {
        live.add(j);
        try {
            pool.execute(j::runHere);
        } catch (RuntimeException x) {
            live.remove(j);
            throw x;
        }
    }

    void finished(Job<?> j) {
        live.remove(j);
    }

    /** Renames this manager (for the names of threads made from now on) and returns it. */
    public JobManager rename(String newName) {
        LOGGER.trace("job manager '{}' now called '{}'", name, newName);
        this.name = newName;
        return this;
    }

    /** Takes no more jobs, waits up to {@code seconds} for the running ones, then stops them. */
    public void shutdownBlocking(int seconds) {
        pool.shutdown();
        try {
            if (pool.awaitTermination(seconds, TimeUnit.SECONDS)) return;
            LOGGER.warn("job manager '{}' still busy after {} s; stopping its jobs", name, seconds);
        } catch (InterruptedException x) {
            Thread.currentThread().interrupt();
        }
        shutdownNow();
    }

    /** Takes no more jobs and cancels, with interrupt, every job not yet finished. */
    public void shutdownNow() {
        pool.shutdown();
        // cancelled before the pool interrupts its threads, so that get() reports a cancel
        for (Job<?> j : live) j.cancel(true);
        live.clear();
        pool.shutdownNow();
    }
}
