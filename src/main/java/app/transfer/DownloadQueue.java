/*
 * Runs image downloads as jobs on a JobRunner that allows one to four at once. A single shared
 * instance is made by createInstance and returned by getInstance, which gives null until then.
 * enqueueAll turns urls into jobs owned by a Request, dropping urls the ImageCache does not report
 * in state 0 and urls already among the runner's jobs. The runner then asks createTask for a
 * DownloadJob per job, which fetches the url into a fresh cache path and stores the outcome on the
 * Request. Runner callbacks go out to the registered Listener objects in registration order.
 */
package app.transfer;

import app.http2.BaseHttpClient;
import app.job.Job;
import app.job.JobProgressListener;
import app.job.JobRunner;
import app.job.Task;
import app.util.ArrayListFactory;
import http.BaseRequest;
import http.GetRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DownloadQueue extends JobRunner {
    public static DownloadQueue getInstance() {
        return instance;
    }

    /**
     * Callbacks fired from the runner's notify methods; each list is the one the runner passes in,
     * handed on unchanged.
     */
    public interface Listener {
        public void onAdded(List addedJobs);

        public void onRemoved(List removedJobs);

        public void onTaskSelected(Job changedJob);

        public void onBusyChanged(boolean busy);
    }

    /**
     * Empty implementations, so a listener overrides only the callbacks it needs.
     */
    public abstract static class ListenerAdapter implements Listener {
        public void onAdded(List addedJobs) {
        }

        public void onRemoved(List removedJobs) {
        }

        public void onTaskSelected(Job changedJob) {
        }

        public void onBusyChanged(boolean busy) {
        }
    }

    /**
     * Downloads one job's url to filePath with an HTTP GET, relaying byte progress to the queue
     * and the outcome to the job's Request.
     */
    private static class DownloadJob extends Task {
        private final String filePath;
        private final GetRequest downloader = new GetRequest();
        private final JobProgressListener listener;

        DownloadJob(Job request, JobProgressListener listener, String filePath) {
            super(request);
            this.listener = listener;
            this.filePath = filePath;
        }

        /**
         * Stops the request through the same downloader that execute uses.
         */
        public void abort() {
            downloader.cancel();
        }

        public void execute() throws InterruptedException {
            final Job request = getRequest();

            // Forwards progress keyed by job id, so listeners can tell concurrent downloads apart.
            final BaseHttpClient.ProgressListener progListener = new BaseHttpClient.ProgressListener() {
                public void onProgress(long current, long maximum) {
                    listener.onProgress(request.getId(), current, maximum);
                }
            };
            downloader.setProgressListener(progListener);

            final BaseHttpClient.RequestConfig config = downloader.getRequestConfig();
            config.setFilePath(filePath);

            config.getHeaders().set("Accept", "image/*");

            // Jobs built by createJob are owned by a Request, so the cast holds for jobs coming
            // from enqueueAll.
            final Request req = ((Request) request.getOwner());
            final BaseRequest.RequestState result = (BaseRequest.RequestState) downloader.executeString(req.url);
            // The result holds filePath only when the returned state is 0, and null for any other
            // state, so a null value marks an unsuccessful download for readers of getResult.
            req.setResult(new Request.Result(result.getState() == 0 ? filePath : null));
        }
    }

    /**
     * Listeners in registration order; addListener2 keeps this list free of null and duplicates.
     */
    private final List listeners2 = ArrayListFactory.newArrayList();
    private final ImageCache store;
    /**
     * Scratch list reused by notifyJobProgress and emptied after each use.
     */
    private final List candidates = ArrayListFactory.newArrayList();
    private static DownloadQueue instance;

    private int concurrency;

    /**
     * Private, so the instance comes only from createInstance; the clamped capacity goes both to
     * the runner and to the value getConcurrency returns.
     */
    private DownloadQueue(ImageCache store, int capacity) {
        super(clampConcurrency(capacity));
        this.store = store;
        concurrency = clampConcurrency(capacity);
    }

    public int getConcurrency() {
        return concurrency;
    }

    /**
     * Linear scan comparing each job's Request url with equals; returns the first matching index,
     * or -1 if none matches.
     */
    private int indexOfUrl(List jobs, final String url) {
        final int last = jobs.size();
        for (int i = 0; i < last; i++) {
            if (((Request) ((Job) jobs.get(i)).getOwner()).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces any earlier instance; callers that already hold the old one keep it.
     */
    static void createInstance(ImageCache store, int capacity) {
        instance = new DownloadQueue(store, capacity);
    }

    static Job createJob(Request request) {
        return new Job(request);
    }

    /**
     * Keeps the value within 1 to 4: 0 becomes 1, 9 becomes 4, and 3 stays 3.
     */
    private static int clampConcurrency(int concurrency) {
        if (concurrency < 1) {
            concurrency = 1;
        } else if (4 < concurrency) {
            concurrency = 4;
        }
        return concurrency;
    }

    public void addListener2(Listener listener) {
        if (listener != null && !listeners2.contains(listener)) {
            listeners2.add(listener);
        }
    }

    /**
     * Builds the predicate that cancelMatching applies. Each job it tests whose Request group
     * equals group has its url added to the result and counts as a match. The returned list
     * therefore holds the urls of the jobs picked for cancellation, and it fills only as
     * cancelMatching calls matches.
     */
    public List findUrlsByGroup(final String group) {
        final ArrayList urls = ArrayListFactory.newArrayList();
        JobPredicate predicate = new JobPredicate() {
            public boolean matches(Job job) {
                Request request = (Request) job.getOwner();
                if (request.group.equals(group)) {
                    urls.add(request.url);
                    return true;
                }
                return false;
            }
        };
        cancelMatching(predicate);
        return urls;
    }

    /**
     * Wraps the single url in a list, so it goes through the same filtering as enqueueAll.
     */
    public void enqueue(String url, String group) {
        List urls = ArrayListFactory.newArrayList();
        urls.add(url);
        enqueueAll(urls, group);
    }

    /**
     * Does nothing for a null or empty list, and each element must be a String url. For urls a, b
     * and c, where the cache reports b in a state other than 0, only a and c become jobs. Each of
     * those is then added only if its url is absent from the job list that addJobsIf supplies.
     */
    public void enqueueAll(List urls, final String group) {
        if (urls == null || urls.isEmpty()) {
            return;
        }
        List filtered = ArrayListFactory.newArrayList();
        final int last = urls.size();
        for (int i = 0; i < last; i++) {
            String url = ((String) urls.get(i));
            if (store.getState(url) == 0) {
                filtered.add(url);
            }
        }
        if (filtered.isEmpty()) {
            return;
        }
        List jobs = ArrayListFactory.newArrayList();
        for (final Iterator i = filtered.iterator(); i.hasNext();) {
            jobs.add(createJob(new Request((String) i.next(), group)));
        }
        // The candidates parameter is the list addJobsIf supplies, not the field of the same name.
        JobMatcher matcher = new JobMatcher() {
            public boolean matches(Job job, List candidates) {
                final String url = ((Request) job.getOwner()).url;
                return indexOfUrl(candidates, url) < 0;
            }
        };
        addJobsIf(jobs, matcher, false);
    }

    public void removeListener2(Listener listener) {
        listeners2.remove(listener);
    }

    /**
     * Clamps like the constructor, so setConcurrency(10) leaves 4 in both the field and the runner
     * capacity.
     */
    public void setConcurrency(int concurrent) {
        concurrency = clampConcurrency(concurrent);
        setCapacity(concurrency);
    }

    @Override
    protected Task createTask(Job req) {
        final Request request = (Request) req.getOwner();
        final String filePath = store.newImagePath(request.url);
        return new DownloadJob(req, this, filePath);
    }

    @Override
    protected void notifyJobsQueued(List jobs) {
        for (Iterator i = listeners2.iterator(); i.hasNext();) {
            ((Listener) i.next()).onAdded(jobs);
        }
    }

    @Override
    protected void notifyJobsDone(List job) {
        for (Iterator i = listeners2.iterator(); i.hasNext();) {
            ((Listener) i.next()).onRemoved(job);
        }
    }

    // Reports the job in state 20 with the highest stage; ties go to the lower id.
    @Override
    protected void notifyJobProgress(Job changedJob) {
        // Fills the shared scratch list; changedJob starts as the leader even when it is not
        // itself in state 20.
        getJobsByState(20, candidates);

        Job leader = changedJob;
        int stage = leader.getProgress().getStage();
        for (Iterator i = candidates.iterator(); i.hasNext();) {
            Job job = (Job) i.next();
            if (job == leader) {
                continue;
            }
            int candidateStage = job.getProgress().getStage();
            if (candidateStage > stage) {
                leader = job;
                stage = candidateStage;
            } else if (candidateStage == stage && job.getId() < leader.getId()) {
                leader = job;
            }
        }
        // Emptied so the scratch list holds no jobs between calls.
        candidates.clear();
        for (Iterator i = listeners2.iterator(); i.hasNext();) {
            ((Listener) i.next()).onTaskSelected(leader);
        }
    }

    @Override
    protected void notifyPauseChanged(boolean busy) {
        for (Iterator i = listeners2.iterator(); i.hasNext();) {
            ((Listener) i.next()).onBusyChanged(busy);
        }
    }
}
