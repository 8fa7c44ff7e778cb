/*
 * Hands out worker threads for WorkerPool, reusing an idle one first and otherwise starting a new
 * thread, and takes them back when they finish. A returned worker is kept only while the set is
 * open and the idle list is below capacity; otherwise it is asked to quit, so no more than
 * capacity idle threads linger. take, giveBack and close share the list and the closed flag under
 * this object's lock. capacity is atomic, so setCapacity needs no lock.
 */
package app.job;

import com.gmail.aosoan.util.AoLog;

import app.util.ArrayListFactory;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class IdleWorkers {
    private final WorkerPool owner;
    private final AtomicInteger capacity;
    /**
     * Workers parked between tasks, oldest first: take removes index 0 and giveBack appends.
     */
    private final List idleWorkers;

    private boolean closed;

    IdleWorkers(WorkerPool owner, int capacity) {
        this.idleWorkers = ArrayListFactory.newArrayList();
        this.owner = owner;
        this.capacity = new AtomicInteger(capacity);
    }

    synchronized Worker take() {
        Worker w;
        boolean isNew = false;
        if (!idleWorkers.isEmpty()) {
            // A reused worker is already READY, because WorkerPool.release sets that state before
            // giveBack.
            w = (Worker) idleWorkers.remove(0);
        } else {
            w = new Worker(owner);
            isNew = true;
        }
        if (isNew) {
            // Locking before start ensures the worker's first notify cannot be missed. It waits
            // for READY itself: a worker handed out before that would overwrite its assignment
            // with READY and never run it. An interrupt (a cancel) is kept for the caller.
            synchronized (w) {
                w.start();
                boolean interrupted = false;
                while (w.getWorkerState() != WorkerPool.STATE_READY) {
                    try {
                        w.wait();
                    } catch (InterruptedException e) {
                        AoLog.logError(e.toString());
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return w;
    }

    synchronized void giveBack(Worker w) {
        if (closed) {
            w.requestQuit();
            return;
        }
        // A capacity change takes effect on the next giveBack; workers already idle above a
        // lowered capacity stay until close.
        if (idleWorkers.size() >= capacity.get()) {
            w.requestQuit();
        } else {
            idleWorkers.add(w);
        }
    }

    void setCapacity(int capacity) {
        this.capacity.set(capacity);
    }

    /**
     * A second call returns early; after close, each worker given back is told to quit instead of
     * being kept.
     */
    synchronized void close() {
        if (closed == true) {
            return;
        }
        closed = true;
        for (Iterator iter = idleWorkers.iterator(); iter.hasNext();) {
            Worker w = (Worker) iter.next();
            w.requestQuit();
        }
        idleWorkers.clear();
    }
}
