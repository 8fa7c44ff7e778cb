/*
 * A JobThread that repeatedly waits for a task and runs it, reporting its progress through its
 * state and its monitor. On the first pass it sets READY and notifies the thread that started it;
 * on later passes it sets WAITING and notifies the pool's monitor. It then waits on itself until
 * the state becomes ASSIGNED or quit is set. WorkerPool.assign sets the task and the state before
 * notifying, so currentTask is read only after ASSIGNED is seen.
 */
package app.job;

import com.gmail.aosoan.util.AoLog;

import java.util.concurrent.atomic.AtomicInteger;

class Worker extends JobThread {
    private final AtomicInteger state;
    private final WorkerPool pool;

    private boolean quit;

    Worker(WorkerPool pool) {
        // State 0 matches no WorkerPool constant, so IdleWorkers.take keeps waiting until this
        // thread sets READY.
        this.state = new AtomicInteger(0);
        this.pool = pool;
    }

    @Override
    protected void runJob() {
        // True only for the first pass, while take is blocked in wait on this worker.
        boolean needNotifyReady = true;
        for (;;) {
            synchronized (this) {
                if (quit) {
                    return;
                }
                if (needNotifyReady) {
                    setWorkerState(WorkerPool.STATE_READY);
                    notify();
                    needNotifyReady = false;
                } else {
                    // Takes the pool monitor while holding its own; pool.notify wakes one thread,
                    // if any, waiting on the pool.
                    synchronized (pool) {
                        setWorkerState(WorkerPool.STATE_WAITING);
                        pool.notify();
                    }
                }
                // Loops because wait can return spuriously or through an interrupt; only ASSIGNED
                // or quit ends it.
                for (;;) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        AoLog.logError(e.toString());
                    }
                    if (quit) {
                        return;
                    }
                    if (getWorkerState() == WorkerPool.STATE_ASSIGNED) {
                        break;
                    }
                }
            }
            Task task = currentTask();
            if (task == null) {
                throw new IllegalStateException();
            }
            try {
                // A cancel that came while this worker was still waking up (its interrupt spent
                // on wait) finds the job canceled: it is not run.
                if (!task.getRequest().isCanceled()) {
                    task.execute();
                }
            } catch (InterruptedException e) {
                AoLog.logInfoFormat("%s(%s)", e.toString(), task.getClass()
                    .getSimpleName());
            }
            AoLog.logDebug(task.getClass().getSimpleName() + " executed");
            // Thread.interrupted clears any interrupt left from the task, so it cannot cut short
            // the next wait.
            if (Thread.interrupted()) {
                AoLog.logInfoFormat("INTERRUPTED(%s)", task.getClass().getSimpleName());
            }
        }
    }

    int getWorkerState() {
        return state.get();
    }

    void setWorkerState(int state) {
        this.state.set(state);
    }

    /**
     * Later calls return early, so notify happens once; the quit flag is read under the same lock
     * in runJob.
     */
    void requestQuit() {
        synchronized (this) {
            if (quit) {
                return;
            }
            quit = true;
            notify();
        }
    }
}
