/*
 * Runs one job per instance on two threads. start launches a runner thread, which makes a
 * JobThread, gives it the task from createTask, and waits until it finishes. The worker's progress
 * reports (onProgress) and the finish are posted to the handler as messages. The handler then
 * calls updateProgress and finishCurrent, and through them the listeners. abort sets aborted,
 * interrupts the runner and drops queued messages, so nothing more reaches listeners afterwards.
 */
package app.job;

import com.gmail.aosoan.util.AoLog;

import message.MessageWrapper;

import app.util.ArrayListFactory;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

/**
 * Runs the task created for a job on a background thread and reports
 * progress and completion to the registered listeners.
 */
public abstract class Job2 implements JobProgressListener {
    public interface JobListener {
        void onProgress(Job job);
        void onFinished(Job job);
    }

    protected static class MessageHandler extends message.MessageHandler {
        /**
         * A weak reference, so a queued message does not keep the job alive; once it is collected,
         * messages are dropped.
         */
        private final WeakReference ownerRef;

        protected MessageHandler(Job2 owner) {
            ownerRef = new WeakReference(owner);
        }

        @Override
        public void onMessage(MessageWrapper message) {
            Job2 owner = (Job2) ownerRef.get();
            if (owner == null) {
                return;
            }
            // Messages still queued when abort ran are ignored.
            if (owner.aborted) {
                return;
            }
            if (dispatch(owner, message)) {
                return;
            }
        }

        /**
         * Subclasses that supply a handler through createHandler can override this for more codes;
         * unknown codes return false.
         */
        protected boolean dispatch(Job2 owner, MessageWrapper message) {
            switch (message.getWhat()) {
            default:
                return false;
            case MESSAGE_FINISH_CURRENT:
                owner.finishCurrent();
                return true;
            case MESSAGE_PROGRESS:
                // The id lets updateProgress drop reports from a job that is no longer the current
                // request.
                int jobId = message.getInt2("jobId");
                long total = message.getLong2("total");
                long current = message.getLong2("current");
                owner.updateProgress(jobId, total, current);
                return true;
            }
        }

        public void cancelAll() {
            cancelMessages(MESSAGE_PROGRESS);
            cancelMessages(MESSAGE_FINISH_CURRENT);
        }
    }

    private static final int MESSAGE_PROGRESS = 1;
    private static final int MESSAGE_FINISH_CURRENT = 2;

    private final String tag;
    private final List listeners = ArrayListFactory.newArrayList();
    private final MessageHandler handler;
    private final Thread runner;
    private JobThread thread;
    private Job request;
    /**
     * Set by the runner once thread exists; start waits for it, so abort can lock thread after
     * start returns.
     */
    private boolean ready;
    private boolean running;
    private boolean aborted;

    protected Job2() {
        tag = getClass().getSimpleName();
        handler = createHandler();
        runner = new Thread() {
            @Override
            public void run() {
                execute();
            }
        };
    }

    protected MessageHandler createHandler() {
        return new MessageHandler(this);
    }

    protected abstract Task createTask(Job request);

    /**
     * running is never cleared in this class, so only the first call starts the runner; later
     * calls return false.
     */
    public boolean start(Job request) {
        if (running) {
            return false;
        }
        running = true;
        this.request = request;
        // The monitor is taken before runner.start, and execute needs it to set ready, so its
        // notify only comes once this thread is in wait. The loop repeats the wait until ready is
        // true.
        synchronized (runner) {
            runner.start();
            try {
                for (;;) {
                    runner.wait();
                    if (ready) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                AoLog.logError(e.toString());
            }
        }
        return true;
    }

    private void execute() {
        thread = createThread();
        synchronized (runner) {
            ready = true;
            runner.notify();
        }
        try {
            // abort locks the same monitor, so it sets aborted either before this check (no task
            // is made) or while the wait below has released it.
            synchronized (thread) {
                if (aborted) {
                    return;
                }
                Task task = createTask(request);
                thread.setTask(task);
                thread.start();
                do {
                    try {
                        thread.wait();
                        if (thread.isFinished()) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        AoLog.logInfoFormat("%s(%s)", e.toString(), tag);
                        thread.cancel();
                        break;
                    }
                } while (true);
                if (aborted) {
                    return;
                }
                // The finish is posted, so finishCurrent and onFinished run from the handler, not
                // from this thread.
                handler.sendEmptyMessage(MESSAGE_FINISH_CURRENT);
            }
        } finally {
            AoLog.logDebug(tag + " terminated");
        }
    }

    private JobThread createThread() {
        return new JobThread();
    }

    private void finishCurrent() {
        if (request == null) {
            return;
        }
        // request is cleared before notifying, so a later abort returns false for this job.
        Job job = request;
        request = null;
        notifyFinished(job);
    }

    @Override
    public void onProgress(int jobId, long total, long current) {
        MessageWrapper m = handler.obtainMessage(MESSAGE_PROGRESS);
        m.putInt2("jobId", jobId);
        m.putLong2("total", total);
        m.putLong2("current", current);
        handler.sendMessage(m);
    }

    private void updateProgress(int jobId, long total, long current) {
        if (request == null) {
            return;
        }
        if (request.getId() != jobId) {
            return;
        }
        request.updateProgress(total, current);
        notifyProgress(request);
    }

    protected void notifyFinished(Job job) {
        for (Iterator iter = listeners.iterator(); iter.hasNext();) {
            JobListener sl = (JobListener) iter.next();
            sl.onFinished(job);
        }
    }

    protected void notifyProgress(Job job) {
        for (Iterator iter = listeners.iterator(); iter.hasNext();) {
            JobListener sl = (JobListener) iter.next();
            sl.onProgress(job);
        }
    }

    public void addListener(JobListener listener) {
        // A listener added twice is notified once.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public void removeListener(JobListener listener) {
        listeners.remove(listener);
    }

    public boolean cancel() {
        return abort(true);
    }

    /**
     * Returns false before start or once the job has finished or been aborted. With
     * notifyListeners false, the job is marked canceled without onFinished.
     */
    public boolean abort(boolean notifyListeners) {
        if (!running) {
            return false;
        }
        if (request == null) {
            return false;
        }
        synchronized (thread) {
            aborted = true;
            AoLog.logDebugFormat("ABORT(%s)", tag);
            runner.interrupt();
            handler.cancelAll();
        }
        request.markCanceled();
        Job job = request;
        request = null;
        if (notifyListeners) {
            notifyFinished(job);
        } else {
            AoLog.logDebugFormat("Job [%d] canceled silently(%s)", job.getId(), tag);
        }
        return true;
    }
}
