/*
 * Ordered list of jobs with lookups by state, by id and for the first queued job. It has no
 * locking of its own; JobRunner wraps its calls in synchronized(jobList). Both add methods set
 * each job to state 10 before storing it.
 */
package app.job;

import app.util.ArrayListFactory;

import java.util.Iterator;
import java.util.List;

class JobList {
    private final List jobs = ArrayListFactory.newArrayList();

    void add(Job job) {
        job.setState(10);
        jobs.add(job);
    }

    void addAll(List jobs) {
        for (Iterator it = jobs.iterator(); it.hasNext();) {
            Job j = (Job) it.next();
            j.setState(10);
        }
        this.jobs.addAll(jobs);
    }

    void clear() {
        jobs.clear();
    }

    Job get(int index) {
        return (Job) jobs.get(index);
    }

    /**
     * dest is cleared first, so it ends up holding only the matching jobs; collectByStates does
     * the same.
     */
    void collectByState(int state, List dest) {
        dest.clear();

        Iterator it = jobs.iterator();
        while (it.hasNext()) {
            Job job = (Job) it.next();
            if (job.getState() == state) {
                dest.add(job);
            }
        }
    }

    void collectByStates(final Job.JobSet states, final List dest) {
        dest.clear();

        Iterator it = jobs.iterator();
        while (it.hasNext()) {
            Job job = (Job) it.next();
            if (states.contains(Integer.valueOf(job.getState()))) {
                dest.add(job);
            }
        }
    }

    /**
     * Returns the earliest-added job still in state 10, or null when there is none.
     */
    Job findQueued() {
        Iterator it = jobs.iterator();
        while (it.hasNext()) {
            Job j = (Job) it.next();
            if (j.getState() == 10) {
                return j;
            }
        }
        return null;
    }

    boolean isEmpty() {
        return jobs.isEmpty();
    }

    Job remove(int index) {
        return (Job) jobs.remove(index);
    }

    /**
     * Removes state-40 jobs in place, advancing i only when nothing was removed. Example: [A:40,
     * B:40, C:20] removes A at 0, then B (now at 0), and keeps C.
     */
    List removeFinished() {
        final List finished = ArrayListFactory.newArrayList();
        int i = 0;
        while (i < jobs.size()) {
            Job job = (Job) jobs.get(i);
            if (job.getState() == 40) {
                jobs.remove(i);
                finished.add(job);
            } else {
                ++i;
            }
        }
        return finished;
    }

    /**
     * Linear scan that returns null when no job has the id.
     */
    Job findById(int id) {
        Iterator it = jobs.iterator();
        while (it.hasNext()) {
            Job job = (Job) it.next();
            if (job.getId() == id) {
                return job;
            }
        }
        return null;
    }

    int size() {
        return jobs.size();
    }
}
