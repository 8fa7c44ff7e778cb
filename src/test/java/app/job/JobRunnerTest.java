/*
 * Drives the two job runners with a task that reports half its work and then blocks on a latch, so
 * each test can observe a job mid-run. Queue and Single register themselves as their own listeners
 * and append event strings. The tests poll those strings with waitFor, then either open the go
 * latch so execute returns, or cancel, which must interrupt the blocked await. The latch is never
 * opened in the cancel cases, so there the task ends only through that interrupt.
 */
package app.job;

import static app.base.TestScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The job runners: a queued job runs and reports progress, and a running job can be canceled. */
@RunWith(RobolectricTestRunner.class)
public class JobRunnerTest {
    /** Reports half of its work, then waits until it is let go; an interrupt ends it early. */
    static class HalfTask extends Task {
        final JobProgressListener listener;
        final CountDownLatch go;
        /**
         * Written by execute and polled by waitFor from the test thread, so it is volatile.
         */
        volatile boolean interrupted;

        HalfTask(Job job, JobProgressListener listener, CountDownLatch go) {
            super(job);
            this.listener = listener;
            this.go = go;
        }

        public void abort() {
        }

        public void execute() throws InterruptedException {
            // Reports 5 of 10 units, which the listeners see as progress 50.
            listener.onProgress(getRequest().getId(), 10, 5);
            try {
                go.await();
            } catch (InterruptedException e) {
                // The flag is set before rethrowing, so the runner still sees the interrupt while
                // the test can confirm that the cancel reached the blocked await.
                interrupted = true;
                throw e;
            }
        }
    }

    static class Queue extends JobRunner implements JobRunner.JobListener {
        final CountDownLatch go = new CountDownLatch(1);
        final List<String> events = new ArrayList<>();
        /**
         * Holds the last task created, so a cancel test can check its interrupted flag.
         */
        volatile HalfTask task;

        protected Task createTask(Job job) {
            return task = new HalfTask(job, this, go);
        }

        public void onJobUpdated(Job job) {
            events.add("progress " + job.getProgress().getPercent());
        }

        public void onJobDone(Job job) {
            events.add((job.isCanceled() ? "canceled " : "done ") + job.getId());
        }

        public void onPauseChanged(boolean busy) {
            events.add("busy " + busy);
        }
    }

    static class Single extends Job2 implements Job2.JobListener {
        final CountDownLatch go = new CountDownLatch(1);
        final List<String> events = new ArrayList<>();
        volatile HalfTask task;

        protected Task createTask(Job job) {
            return task = new HalfTask(job, this, go);
        }

        public void onProgress(Job job) {
            events.add("progress " + job.getProgress().getPercent());
        }

        public void onFinished(Job job) {
            events.add((job.isCanceled() ? "canceled " : "done ") + job.getId());
        }
    }

    @Test
    public void queuedJobRunsReportsProgressAndIsDone() throws Exception {
        Queue q = new Queue();
        q.addListener(q);
        Job job = new Job(null);
        q.addJob(job);
        waitFor(() -> q.events.contains("progress 50"));
        // The progress event shows that execute has started, so this is the state while running;
        // go is still closed here.
        assertEquals(20, job.getState());
        // Opening the latch lets execute return and the job finish.
        q.go.countDown();
        waitFor(() -> q.events.contains("busy false"));
        assertEquals(40, job.getState());
        assertTrue(q.events.contains("busy true"));
        // done must come before the final busy false event, so listeners hear about the finished
        // job first.
        assertEquals(Arrays.asList("done " + job.getId(), "busy false"),
                q.events.subList(q.events.size() - 2, q.events.size()));
        assertEquals(0, q.getJobCount());
        q.stop();
    }

    @Test
    public void cancelAllInterruptsTheRunningJobAndDropsTheQueuedOne() throws Exception {
        Queue q = new Queue();
        q.addListener(q);
        Job running = new Job(null);
        Job queued = new Job(null);
        q.addJobs(new ArrayList<>(Arrays.asList(running, queued)));
        waitFor(() -> q.events.contains("progress 50"));
        assertEquals(10, queued.getState());

        assertTrue(q.cancelAll());
        // Both canceled events are already recorded when cancelAll returns, before the interrupt
        // reaches the blocked task, which the waitFor below checks.
        assertTrue(q.events.contains("canceled " + running.getId()));
        assertTrue(q.events.contains("canceled " + queued.getId()));
        waitFor(() -> q.task.interrupted);
        assertEquals(0, q.getJobCount());
        // With nothing left to cancel, a second cancelAll returns false.
        assertFalse(q.cancelAll());
        q.stop();
    }

    @Test
    public void singleJobRunnerReportsProgressFinishesAndCancels() throws Exception {
        Single s = new Single();
        s.addListener(s);
        Job job = new Job(null);
        assertTrue(s.start(job));
        // While a job runs, start refuses another one.
        assertFalse(s.start(new Job(null)));
        waitFor(() -> s.events.contains("progress 50"));
        s.go.countDown();
        waitFor(() -> s.events.contains("done " + job.getId()));
        // Once the job has finished there is nothing to cancel, so cancel returns false.
        assertFalse(s.cancel());

        Single c = new Single();
        c.addListener(c);
        Job job2 = new Job(null);
        c.start(job2);
        waitFor(() -> c.events.contains("progress 50"));
        assertTrue(c.cancel());
        assertTrue(job2.isCanceled());
        // The canceled event must be the last one recorded.
        assertEquals("canceled " + job2.getId(), c.events.get(c.events.size() - 1));
        waitFor(() -> c.task.interrupted);
    }
}
