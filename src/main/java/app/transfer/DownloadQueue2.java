/*
 * Makes the thumbnail of each downloaded image in its own job and passes finished jobs to the
 * listener. The cache type picks the thumbnail's long side: 128 px for type 0, 256 px for any
 * other value.
 */
package app.transfer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.job.Job;
import app.job.JobRunner;
import app.job.Task;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Makes the thumbnails of downloaded images, one job per image. The cache type picks the
 * thumbnail size: 0 small (128 px at most on the long side), any other value large (256 px).
 */
class DownloadQueue2 extends JobRunner {
    interface QueueListener {
        void onDecoded(List jobs);
    }

    private QueueListener listener;
    /**
     * Read when each task is made, possibly on another thread; a change affects only tasks created
     * later.
     */
    private volatile int cacheType;

    DownloadQueue2(int cacheType) {
        this.cacheType = cacheType;
    }

    void setListener(QueueListener listener) {
        this.listener = listener;
    }

    void setCacheType(int cacheType) {
        this.cacheType = cacheType;
    }

    void requestDecode(String url, String site, String imagePath, String thumbPath) {
        addJob(new Job(new ImageTask(url, site, imagePath, thumbPath)));
    }

    /**
     * Cancels the jobs of one site.
     */
    void removePending(final String site) {
        // Every job here comes from requestDecode, so its owner is an ImageTask, and jobs are
        // matched by its tag.
        cancelMatching(new JobPredicate() {
            public boolean matches(Job job) {
                return site.equals(((ImageTask) job.getOwner()).tag);
            }
        });
    }

    @Override
    protected void notifyJobsDone(List jobs) {
        if (listener != null) {
            listener.onDecoded(jobs);
        }
    }

    @Override
    protected Task createTask(Job job) {
        return new DecodeTask(job, cacheType == 0 ? 128 : 256);
    }

    private static class DecodeTask extends Task {
        private final int maxSize;

        DecodeTask(Job job, int maxSize) {
            super(job);
            this.maxSize = maxSize;
        }

        /**
         * There is no separate cancel step; cancellation is seen only through the interrupt check
         * in execute.
         */
        @Override
        public void abort() {
        }

        /**
         * The holder's state: 1 thumbnail made, 2 not an image, 3 the thumbnail could not be
         * written.
         */
        @Override
        public void execute() throws InterruptedException {
            ImageTask task = (ImageTask) getRequest().getOwner();
            ImageTask.BitmapHolder holder = new ImageTask.BitmapHolder();
            // The holder is set first, so every early return still leaves a state on it.
            task.setHolder(holder);

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // This first pass reads only the size. A file that is not an image gives a width or
            // height of zero or less.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(task.cacheKey, opt);
            int width = opt.outWidth;
            int height = opt.outHeight;
            if (width <= 0 || height <= 0) {
                holder.setBitmap(2, null);
                return;
            }
            opt.inJustDecodeBounds = false;
            opt.inSampleSize = 1;
            // Doubles the sample size while the long side would stay at or above maxSize. Example:
            // 1000x600 with maxSize 128 gives 2, then 4; 1000/8 = 125 stops the loop, so the
            // decode is about 250x150.
            while (Math.max(width, height) / (opt.inSampleSize * 2) >= maxSize) {
                opt.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(task.cacheKey, opt);
            if (bitmap == null) {
                holder.setBitmap(2, null);
                return;
            }
            // Checked before scaling and writing, so an interrupted job writes no file; the call
            // also clears the flag.
            if (Thread.interrupted()) throw new InterruptedException();

            // Scales only down. From the 250x150 example: scale 0.512 gives 128x77, and each side
            // is kept at least 1 px.
            float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (scale < 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
            // The thumbnail is written to fileName as PNG.
            try (FileOutputStream out = new FileOutputStream(task.fileName)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                holder.setBitmap(3, null);
                return;
            }
            holder.setBitmap(1, bitmap);
        }
    }
}
