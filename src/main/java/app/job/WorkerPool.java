/*
 * Tracks the workers that currently hold a task and caps how many uncanceled tasks may run at
 * once, drawing workers from an IdleWorkers set with the same limit. A caller checks hasFreeSlot,
 * takes a worker with acquireIdle, gives it a task with assign and later returns it with release,
 * which clears the task and parks or retires the worker. Each listed worker holds a task;
 * abortFinished, countActive and findWaiting throw IllegalStateException if one does not.
 */
package app.job;

import app.util.ArrayListFactory;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class WorkerPool {
    private final AtomicInteger maxWorkers;
    /**
     * Workers with a task assigned; assign adds them and release removes them.
     */
    private final List workers = ArrayListFactory.newArrayList();
    private final IdleWorkers idle;

    WorkerPool(int maxWorkers) {
        this.maxWorkers = new AtomicInteger(maxWorkers);
        this.idle = new IdleWorkers(this, maxWorkers);
    }

    /**
     * Cancels workers whose job is already canceled; they stay in the list until release.
     */
    void abortFinished() {
        for (Iterator iter = workers.iterator(); iter.hasNext();) {
            Worker w = (Worker) iter.next();
            Task task = w.currentTask();
            if (task == null) {
                throw new IllegalStateException();
            }
            if (task.getRequest().isCanceled()) {
                w.cancel();
            }
        }
    }

    boolean hasFreeSlot() {
        // Canceled jobs do not count. For example, with max 2 and three listed workers, one of
        // them canceled, two are active and there is no free slot.
        return countActive() < maxWorkers.get();
    }

    int countActive() {
        int count = 0;
        for (Iterator iter = workers.iterator(); iter.hasNext();) {
            Worker w = (Worker) iter.next();
            Task task = w.currentTask();
            if (task == null) {
                throw new IllegalStateException();
            }
            if (!task.getRequest().isCanceled()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first worker that has finished its task and set WAITING, or null; that worker
     * still holds its finished task until release.
     */
    Worker findWaiting() {
        for (Iterator iter = workers.iterator(); iter.hasNext();) {
            Worker w = (Worker) iter.next();
            if (w.getWorkerState() == STATE_WAITING) {
                return w;
            }
        }
        return null;
    }

    Worker acquireIdle() {
        return idle.take();
    }

    void release(Worker w) {
        w.setTask(null);
        workers.remove(w);
        // Resets WAITING to READY; the worker keeps waiting, since its loop only leaves on
        // ASSIGNED or quit.
        w.setWorkerState(STATE_READY);
        idle.giveBack(w);
    }

    void assign(Worker w, Task task) {
        // Task and state are set before notify, so on waking the worker sees ASSIGNED and a
        // non-null task.
        w.setTask(task);
        w.setWorkerState(STATE_ASSIGNED);
        workers.add(w);
        // notify needs the worker's monitor, which the worker gives up while it is in wait.
        synchronized (w) {
            w.notify();
        }
    }

    /**
     * Lowering the limit cancels nothing; it keeps new work out until enough tasks end, and makes
     * giveBack retire workers above the new capacity.
     */
    void setMaxWorkers(int max) {
        maxWorkers.set(max);
        idle.setCapacity(max);
    }

    /**
     * Quit is seen only when a worker next checks it, so a worker busy in execute finishes its
     * task first.
     */
    void shutdown() {
        idle.close();
        for (Iterator iter = workers.iterator(); iter.hasNext();) {
            Worker w = (Worker) iter.next();
            w.requestQuit();
        }
        workers.clear();
    }

    /**
     * States a worker reports; the 0 set in Worker's constructor means the thread has not yet
     * reported in.
     */
    public static final int STATE_READY = 1;
    public static final int STATE_ASSIGNED = 2;
    public static final int STATE_WAITING = 3;
}
