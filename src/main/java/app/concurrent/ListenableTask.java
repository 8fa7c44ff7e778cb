package app.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/** A future that supports registering completion listeners. */
public interface ListenableTask extends Future {

    /**
     * Registers a listener to be run when the task completes.
     *
     * @param listener the Runnable to execute
     * @param executor the Executor to run it on
     */
    void addListener(Runnable listener, Executor executor);
}
