/*
 * Tracks one unit of work: an id taken from a class-wide counter, an integer state held
 * atomically, its owner, and an optional Progress. The state is 0 on creation, 10 once a JobList
 * adds the job, 20 when a worker starts it, and 30 or 40 at the end. Only package code changes the
 * state. Progress is created lazily and then updated in place.
 */
package app.job;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

public class Job {
    private static int nextId;

    /**
     * The first Job gets id 1, and each later construction adds one.
     */
    private final int id = ++nextId;
    // 状態: 10=待機中, 20=実行中, 30=キャンセル, 40=完了
    private final AtomicInteger state = new AtomicInteger(0);
    private final JobOwner owner;
    private Progress progress;

    public static abstract class JobOwner {
    }

    public Job(JobOwner owner) {
        this.owner = owner;
    }

    public int getId() {
        return this.id;
    }

    public JobOwner getOwner() {
        return this.owner;
    }

    /**
     * Creates and keeps a (0,0) Progress when no update has arrived yet, so later updateProgress
     * calls change the same object the caller holds.
     */
    public Progress getProgress() {
        if (progress == null) {
            progress = new Progress(0, 0);
        }
        return progress;
    }

    public int getState() {
        return this.state.get();
    }

    public boolean isCanceled() {
        return getState() == 30;
    }

    void markCanceled() {
        setState(30);
    }

    void updateProgress(long total, long current) {
        if (progress == null) {
            progress = new Progress(total, current);

        } else {
            Progress.update(progress, total, current);
        }
    }

    void setState(int value) {
        this.state.set(value);
    }

    public static class Progress {
        private long total;
        private long current;

        Progress(long total, long current) {
            this.total = total;
            this.current = current;
        }

        static void update(final Progress p, long total, long current) {
            p.set(total, current);
        }

        private void set(long total, long current) {
            this.total = total;
            this.current = current;
        }

        /**
         * How far a transfer has come: 0 nothing heard yet, 1 the size is known, 2 data is
         * coming in.
         */
        public int getStage() {
            return current > 0 ? 2 : (total > 0 ? 1 : 0);
        }

        /**
         * Rounds current*100/total to the nearest integer: 1 of 3 gives 33.3, which becomes 33,
         * and 2 of 3 gives 67. It returns -1 when total is not positive or current exceeds it.
         */
        public int getPercent() {
            if (total <= 0 || total < current) {
                return -1;
            }

            return (int) Math.round((double) (current * 100L) / total);
        }

        public String getPercentText() {
            return getPercentText(null);
        }

        /**
         * A -1 from getPercent becomes defaultValue, or "??" when defaultValue is null.
         */
        public String getPercentText(final String defaultValue) {
            int p = getPercent();
            if (p < 0) {
                return defaultValue != null ? defaultValue : "??";
            } else {
                return Integer.toString(p);
            }
        }
    }

    /**
     * Boxes each state into an Integer so that JobList can test it with
     * contains(Integer.valueOf(state)).
     */
    public static class JobSet extends HashSet {
        public JobSet(int... states) {
            super();

            for (int state : states) {
                add(state);
            }
        }
    }
}
