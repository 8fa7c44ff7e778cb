/*
 * Runs queued jobs on a WorkerPool, driven by one background thread that waits on the pool's
 * monitor and wakes when jobs are added, canceled or the runner stops. On each wake it releases
 * workers whose tasks are done and marks their jobs complete. It then gives queued jobs to free
 * slots, using Task objects made by the subclass's createTask. Results reach listeners through the
 * Controller as numbered messages. Every method here that takes both locks takes queue before
 * jobList, and the worker thread holds queue the whole time except while it waits.
 */
package app.job;

import com.gmail.aosoan.util.AoLog;

import app.util.ArrayListFactory;
import message.MessageWrapper;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public abstract class JobRunner implements JobProgressListener {
    private final String name;
    private final WorkerPool queue;
    private final Thread worker;
    private final Controller controller;
    private final JobList jobList = new JobList();
    private final List listeners = ArrayListFactory.newArrayList();

    private boolean stopped;
    private boolean paused;
    private boolean ready;

    /**
     * Holds the runner through a WeakReference, so it does not keep the runner reachable, and
     * drops every message once the runner is collected or stopped.
     */
    protected static class Controller extends message.MessageHandler {
        private final WeakReference runner;

        Controller(final JobRunner runner) {
            this.runner = new WeakReference(runner);
        }

        @Override
        public void onMessage(final MessageWrapper mw) {
            final JobRunner runner = (JobRunner) this.runner.get();
            if (runner == null) {
                return;
            }

            if (isStopped(runner)) {
                return;
            }

            dispatchMessage(runner, mw);
        }

        /**
         * Returns true for codes 1–4 and false for any other code. Code 1 sets paused to true and
         * code 2 sets it to false, and each then tells the listeners; code 3 reads the same keys
         * that onProgress writes.
         */
        protected boolean dispatchMessage(final JobRunner sender, final MessageWrapper mw) {
            // 1: ジョブ開始, 2: 実行中のジョブが無くなった, 3: 進捗, 4: 完了ジョブの通知
            switch (mw.getWhat()) {
            case 1:
                setPaused(sender, true);
                sender.notifyPauseChanged(true);
                break;

            case 2:
                setPaused(sender, false);
                sender.notifyPauseChanged(false);
                break;

            case 4:
                flushFinished(sender);
                break;

            case 3: {
                final int id = mw.getInt2("jobId");
                final long total = mw.getLong2("total");
                final long current = mw.getLong2("current");
                forwardProgress(sender, id, total, current);
            }
                break;

            default:
                return false;
            }
            return true;
        }

        /**
         * Called from stop; passes each of the four codes this controller uses to cancelMessages.
         */
        void registerTypes() {
            cancelMessages(1);
            cancelMessages(2);
            cancelMessages(3);
            cancelMessages(4);
        }
    }

    public interface JobListener {
        public void onJobUpdated(Job job);

        public void onJobDone(Job job);

        public void onPauseChanged(boolean isPaused);
    }

    public interface JobPredicate {
        public boolean matches(Job job);
    }

    public interface JobMatcher {
        public boolean matches(Job job, List jobs);
    }

    static boolean isStopped(final JobRunner runner) {
        return runner.stopped;
    }

    static void setPaused(final JobRunner runner, boolean value) {
        runner.paused = value;
    }

    static void runWorkerLoop(final JobRunner runner) {
        runner.workerLoop();
    }

    static void flushFinished(final JobRunner sender) {
        sender.notifyFinishedJobs();
    }

    static void forwardProgress(final JobRunner sender, int id, long total, long current) {
        sender.updateJob(id, total, current);
    }

    protected JobRunner() {
        this(1);
    }

    protected JobRunner(int capacity) {
        this.name = getClass().getSimpleName();
        this.queue = new WorkerPool(capacity);

        this.worker = new Thread() {
            @Override
            public void run() {
                runWorkerLoop(JobRunner.this);
            }
        };

        // createController runs inside this constructor, before any subclass constructor body, so
        // an override must not use subclass fields.
        this.controller = createController();

        // The worker sets ready while it already holds the queue monitor, and from then on it
        // keeps that monitor except inside queue.wait(). So a later queue.notify() from addJobs
        // can only run while the worker is waiting, and the notify is not lost.
        synchronized (worker) {
            worker.start();

            try {
                do {
                    // Waiting again until ready is true covers spurious wakeups.
                    worker.wait();
                } while (!ready);

            } catch (InterruptedException e) {
                // On interrupt the error is logged and the constructor returns without waiting any
                // longer.
                AoLog.logError(e.toString());
            }
        }
    }

    private void workerLoop() {
        int previousActiveCount = 0;

        synchronized (queue) {
            synchronized (worker) {
                ready = true;
                worker.notify();
            }

            while (true) {
                // Counted before waiting, so workers released later in this pass show up as a drop
                // on the next pass, which then sends message 2.
                final int activeCount = queue.countActive();
                if (previousActiveCount > 0 && activeCount == 0) {
                    controller.sendEmptyMessage(2);
                }

                try {
                    // The add methods wake the loop with notify, and the cancel methods and stop
                    // wake it with interrupt.
                    queue.wait();

                } catch (InterruptedException e) {
                    AoLog.logInfoFormat("%s(%s)", e.toString(), name);
                    // After logging, queue.abortFinished() runs and the pass continues with the
                    // same stop check and drain.
                    queue.abortFinished();
                }

                boolean signalAllJobsDone = false;

                // Checked after every wake, so stop(), which sets the flag and then interrupts,
                // ends the loop on its next pass; the queue is shut down while its monitor is
                // still held.
                if (stopped) {
                    queue.shutdown();
                    break;
                }

                synchronized (jobList) {
                    // ワーカーを順に取り出し、ジョブを完了にして解放
                    while (true) {
                        // 取り出すワーカーが無ければ終了
                        final Worker worker = queue.findWaiting();
                        if (worker == null) {
                            break;
                        }

                        final Task task = worker.currentTask();
                        if (task == null) {
                            // A waiting worker must carry a task; otherwise this throws and the
                            // worker thread ends.
                            throw new IllegalStateException();
                        }

                        final Job job = task.getRequest();
                        // A canceled job keeps state 30 and sends no message 4, but its worker is
                        // still released.
                        if (!job.isCanceled()) {
                            job.setState(40);
                            // One message is sent per completed job, but notifyFinishedJobs
                            // removes all completed jobs at once, so later messages for the same
                            // batch find nothing.
                            controller.sendEmptyMessage(4);
                        }
                        queue.release(worker);
                    }

                    // 空きがある限り待機中のジョブを割り当て
                    boolean assigned = false;

                    while (queue.hasFreeSlot()) {
                        // タスクがなければ終了
                        final Job job = pollQueued();
                        if (job == null) {
                            break;
                        }

                        // ワーカーを取得してタスクを割り当て
                        final Worker w = queue.acquireIdle();
                        final Task task = createTask(job);
                        // The job moves to state 20 before assignment, so the default pollQueued
                        // never picks it again.
                        job.setState(20);
                        queue.assign(w, task);
                        assigned = true;
                    }

                    // 実行中のジョブが無い状態からジョブを開始した場合
                    signalAllJobsDone = activeCount == 0 && assigned;
                }

                // ジョブ開始通知
                if (signalAllJobsDone) {
                    controller.sendEmptyMessage(1);
                }

                previousActiveCount = activeCount;
            }

        } // synched q

        AoLog.logDebug(name + " terminated");
    }

    /**
     * Listeners are called after the jobList lock is released, so other threads waiting on jobList
     * are not held up by listener code.
     */
    private void notifyFinishedJobs() {
        final List finished;
        synchronized (jobList) {
            finished = jobList.removeFinished();
        }

        notifyJobsDone(finished);
    }

    /**
     * Progress for a job that is no longer listed, because it was completed and flushed or
     * canceled, is dropped.
     */
    private void updateJob(int id, long total, long current) {
        final Job job;

        synchronized (jobList) {
            job = jobList.findById(id);
        }

        if (job == null) {
            return;
        }

        // Runs outside the jobList lock, on whatever thread the controller delivers message 3.
        job.updateProgress(total, current);
        notifyJobProgress(job);
    }

    protected void setCapacity(int count) {
        queue.setMaxWorkers(count);
    }

    public void addJob(final Job job) {
        final List dest = ArrayListFactory.newArrayList();
        dest.add(job);
        addJobs(dest);
    }

    /**
     * An empty list returns before any lock or wake-up; JobList.addAll puts every job in state 10.
     */
    public void addJobs(final List dest) {
        if (dest.isEmpty()) {
            return;
        }

        synchronized (queue) {
            synchronized (jobList) {
                jobList.addAll(dest);
            }
            // The worker can only be waiting at this point, since it holds queue at all other
            // times.
            queue.notify();
            // The onJobQueued hooks run while queue is still held, so the worker cannot start
            // these jobs until every hook returns.
            notifyJobsQueued(dest);
        }
    }

    /**
     * The matcher sees a snapshot of the existing jobs plus every candidate accepted earlier in
     * this call. The snapshot holds state 10 only when queuedOnly is set, otherwise states 10, 20
     * and 40, and never canceled jobs. Example: a matcher that rejects ids already in the list
     * adds a job given twice only once.
     */
    public void addJobsIf(final List dest, final JobMatcher matcher, boolean queuedOnly) {
        final List selected = ArrayListFactory.newArrayList();
        final List added = ArrayListFactory.newArrayList();

        synchronized (queue) {
            synchronized (jobList) {
                if (queuedOnly) {
                    jobList.collectByState(10, selected);
                } else {
                    jobList.collectByStates(new Job.JobSet(10, 20, 40), selected);
                }

                Iterator it = dest.iterator();
                while (it.hasNext()) {
                    Job job = (Job) it.next();
                    if (matcher.matches(job, selected)) {
                        jobList.add(job);
                        selected.add(job);
                        added.add(job);
                    }
                }
            }

            // When nothing was accepted there is no wake-up and no hook call.
            if (!added.isEmpty()) {
                queue.notify();
                notifyJobsQueued(added);
            }
        }
    }

    /**
     * Duplicates by equals are ignored, so a listener registered twice is still called once per
     * event.
     */
    public void addListener(final JobListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public void removeListener(final JobListener listener) {
        listeners.remove(listener);
    }

    protected Controller createController() {
        return new Controller(this);
    }

    public boolean cancelAll() {
        return cancelAll(true);
    }

    /**
     * Returns false and does nothing when no jobs are listed. Otherwise it marks every job 30,
     * empties the list and interrupts the loop thread; their workers are later released without a
     * completion message. With notify set, onJobDone runs for each job while queue is still held.
     */
    public boolean cancelAll(boolean notify) {
        synchronized (queue) {
            if (jobList.isEmpty()) {
                return false;
            }

            final List canceled = ArrayListFactory.newArrayList();
            synchronized (jobList) {
                final int count = jobList.size();

                for (int i = 0; i < count; ++i) {
                    final Job job = jobList.get(i);
                    job.setState(30);
                    canceled.add(job);
                }
                jobList.clear();
            }

            AoLog.logDebugFormat("ABORT(%s)", name);
            final Thread thread = worker;

            // This interrupts the runner's own loop thread, not the threads that run tasks.
            thread.interrupt();
            if (!canceled.isEmpty()) {
                if (notify) {
                    notifyJobsDone(canceled);

                } else {
                    AoLog.logDebugFormat("%d job(s) canceled silently(%s)", canceled.size(), name);
                }
            }
            return true;
        }
    }

    public boolean cancelMatching(final JobPredicate predicate) {
        return cancelMatching(predicate, true);
    }

    /**
     * Removes every job the predicate accepts and marks it 30. Jobs already in state 30 are
     * skipped without asking the predicate. Returns whether anything was canceled.
     */
    public boolean cancelMatching(final JobPredicate predicate, boolean notify) {
        final List canceled = ArrayListFactory.newArrayList();

        synchronized (queue) {
            if (jobList.isEmpty()) {
                return false;
            }

            synchronized (jobList) {
                int i = 0;

                // The index advances only when nothing was removed, so the element shifted into
                // slot i is still tested.
                while (i < jobList.size()) {
                    final Job job = jobList.get(i);
                    if (job.isCanceled()) {
                        ++i;
                        continue;
                    }

                    if (predicate.matches(job)) {
                        jobList.remove(i);
                        job.setState(30);
                        canceled.add(job);

                    } else {
                        ++i;
                    }
                }
            }

            // The loop is interrupted only when at least one job was canceled.
            if (!canceled.isEmpty()) {
                AoLog.logDebugFormat("ABORT(%s)", name);
                final Thread thread = worker;

                thread.interrupt();
                if (notify) {
                    notifyJobsDone(canceled);

                } else {
                    AoLog.logDebugFormat("%d job(s) canceled silently(%s)", canceled.size(), name);
                }
            }
        }

        return !canceled.isEmpty();
    }

    public void stop() {
        synchronized (queue) {
            // A second call returns at once.
            if (stopped) {
                return;
            }

            stopped = true;

            // cancelAll(false) cancels silently and interrupts, but it returns false without
            // interrupting when no jobs are listed, so the interrupt is sent here instead; either
            // way the loop wakes, sees stopped and exits.
            if (!cancelAll(false)) {
                worker.interrupt();
            }
            // From here on the controller ignores any message still delivered, because isStopped
            // is now true.
            controller.registerTypes();
            paused = false;
        }
    }

    @Override
    public void onProgress(int jobId, long total, long current) {
        // May be called from any thread; the values travel as message 3 and reach updateJob and
        // the listeners through the controller.
        final MessageWrapper mw = controller.obtainMessage(3);
        mw.putInt2("jobId", jobId);
        mw.putLong2("total", total);
        mw.putLong2("current", current);
        controller.sendMessage(mw);
    }

    public int getJobCount() {
        synchronized (jobList) {
            return jobList.size();
        }
    }

    /**
     * dest is cleared first, so it holds only jobs in the given state.
     */
    public void getJobsByState(int state, final List dest) {
        synchronized (jobList) {
            jobList.collectByState(state, dest);
        }
    }

    /**
     * Called by the worker loop with queue and jobList held, and once more for each free slot;
     * returning null stops filling slots for this pass.
     */
    protected Job pollQueued() {
        return jobList.findQueued();
    }

    /**
     * Called with both locks held for each job being started; the returned Task is assigned to an
     * idle worker.
     */
    protected abstract Task createTask(final Job job);

    public boolean isPaused() {
        // Set by messages 1 and 2 and cleared by stop(); it is read here without a lock.
        return paused;
    }

    protected void notifyJobDone(final Job job) {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            JobListener l = (JobListener) it.next();
            l.onJobDone(job);
        }
    }

    /**
     * Empty hook called once per added job, with the queue lock held.
     */
    protected void onJobQueued(final Job job) {
    }

    protected void notifyJobsDone(final List jobs) {
        Iterator it = jobs.iterator();
        while (it.hasNext()) {
            Job job = (Job) it.next();
            notifyJobDone(job);
        }
    }

    protected void notifyJobsQueued(final List jobs) {
        Iterator it = jobs.iterator();
        while (it.hasNext()) {
            Job job = (Job) it.next();
            onJobQueued(job);
        }
    }

    protected void notifyJobProgress(final Job job) {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            JobListener listener = (JobListener) it.next();
            listener.onJobUpdated(job);
        }
    }

    protected void notifyPauseChanged(final boolean value) {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            JobListener l = (JobListener) it.next();
            l.onPauseChanged(value);
        }
    }
}
