package mivelia.util.task;

import mivelia.Constants;
import mivelia.Log;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * One unit of work run on the pool of a {@link JobManager}. A job is either started when it is
 * made ({@link JobManager#work}) or only prepared ({@link Jobs#prepare}) and started by the first
 * {@link #go()}, {@link #get()} or {@link #getNT()}.
 *
 * <p>The thread running a job gets its name and priority back when the job ends, whatever the
 * body changed.</p>
 */
public final class Job<T> implements Future<T> {

    /** A job body that is handed its own job, e.g. to call {@link Job#priority(int)}. */
    @FunctionalInterface
    public static interface Body<T> {
        T run(Job<T> self) throws Exception;
    }

    private static final Logger LOGGER = Log.getFor(Job.class);

    private final JobManager manager;
    private final String name;
    private final T fallback;
    private final FutureTask<T> task;
    private final AtomicBoolean started = new AtomicBoolean();
    /** The thread running the body, or null outside of the run. */
    private volatile Thread runner;

    Job(JobManager manager, String name, Body<T> body, T fallback) {
        this.manager = manager;
        this.name = name;
        this.fallback = fallback;
        this.task = new FutureTask<>(() -> body.run(this));
    }

    /** Starts the job on its manager's pool unless it is already started; safe to call again. */
    public void go() {
        if (!started.compareAndSet(false, true)) return;
        try {
            manager.start(this);
        } catch (RejectedExecutionException x) {
            // the manager was shut down: the job never runs and counts as cancelled
            LOGGER.debug("job '{}' rejected by a stopped manager", name);
            task.cancel(false);
        }
    }

    /** Runs on a pool thread. */
    void runHere() {
        final Thread t = Thread.currentThread();
        final String threadName = t.getName();
        final int threadPriority = t.getPriority();
        runner = t;
        try {
            task.run();
        } finally {
            runner = null;
            manager.finished(this);
            t.setName(threadName);
            t.setPriority(threadPriority);
        }
    }

    /** Sets the priority of the thread running this job, if it is running. */
    public void priority(int p) {
        final Thread t = runner;
        if (t != null) t.setPriority(p);
    }

    /**
     * Waits for the result without throwing. Failure, cancellation and interruption are logged
     * and give the fallback value; an interruption is passed on to the calling thread.
     */
    public T getNT() {
        go();
        try {
            return task.get();
        } catch (InterruptedException x) {
            LOGGER.warn("interrupted waiting for job '{}'", name);
            Thread.currentThread().interrupt();
        } catch (CancellationException x) {
            LOGGER.debug("job '{}' was cancelled", name);
        } catch (ExecutionException x) {
            LOGGER.error("job '{}' failed:  {}", name, Log.d(x.getCause()));
            LOGGER.debug("job failure trace", x.getCause());
        }
        return fallback;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        go();
        return task.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        go();
        return task.get(timeout, unit);
    }

    /** OKAY when done, ERRORHARD when the body threw, CANCEL when cancelled, else UNKNOWN. */
    public Constants.LocalStatus status() {
        if (!task.isDone()) return Constants.LocalStatus.UNKNOWN;
        if (task.isCancelled()) return Constants.LocalStatus.CANCEL;
        try {
            task.get();
            return Constants.LocalStatus.OKAY;
        } catch (ExecutionException x) {
            return Constants.LocalStatus.ERRORHARD;
        } catch (InterruptedException x) {
            // cannot happen on a finished task
            Thread.currentThread().interrupt();
            return Constants.LocalStatus.UNKNOWN;
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return task.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() { return task.isCancelled(); }

    @Override
    public boolean isDone() { return task.isDone(); }
}
