/*
 * Thread that runs the single Task set before start(). run calls execute once and logs an
 * InterruptedException instead of rethrowing it. Whatever the outcome, run then sets isFinished
 * and notifies threads waiting on this Thread object. The task reference is read and written under
 * jobHolder's lock, and cancel both interrupts the thread and calls abort on the task.
 */
package app.job;

import com.gmail.aosoan.util.AoLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class JobThread extends Thread {
    private final JobHolder jobHolder = new JobHolder();
    private final AtomicBoolean isFinished = new AtomicBoolean();

    private static class JobHolder {
        Task job;
    }

    void cancel() {
        // Reads the task first, so abort goes to the task assigned at that moment; with no task
        // only the interrupt is sent.
        final Task job = currentTask();
        this.interrupt();

        if (job != null) {
            job.abort();
        }
    }

    protected void runJob() {
        final Task job = currentTask();
        // Calling start() before setTask ends run with IllegalStateException, though the finally
        // block still sets isFinished.
        if (job == null) {
            throw new IllegalStateException();
        }

        try {
            job.execute();

        } catch (InterruptedException e) {
            AoLog.logInfoFormat("%s(%s)", e.toString(), job.getClass().getSimpleName());
        }

        AoLog.logDebug(job.getClass().getSimpleName() + " executed");
    }

    Task currentTask() {
        synchronized (jobHolder) {
            return jobHolder.job;
        }
    }

    boolean isFinished() {
        return this.isFinished.get();
    }

    void setTask(final Task task) {
        synchronized (jobHolder) {
            this.jobHolder.job = task;
        }
    }

    @Override
    public final void run() {
        try {
            runJob();

        } finally {
            synchronized (this) {
                isFinished.set(true);
                notify();
            }
        }
    }
}
