/*
 * Runs image decode jobs. Each job's DecodeRequest path is first measured with a bounds-only
 * BitmapFactory pass. A GIF goes to GifDecoder, and the decoder is kept as the result only when it
 * succeeds with more than one frame. In every other case the file is decoded as a still bitmap
 * with BitmapFactory, using sample sizes 1, 2, 4 and 8 until the bitmap is at most 100 MiB. The
 * result is handed back through DecodeRequest.setDecoder, and GIF progress is forwarded to the
 * runner with the job id.
 */
package com.gmail.aosoan.ciisaa.imageviewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import app.job.Job;
import app.job.JobProgressListener;
import app.job.JobRunner;
import app.job.Task;

import com.gmail.aosoan.util.AoLog;

import imaging.ImageFormats;

class ImageLoader extends JobRunner {
    static Job createImageLoader(DecodeRequest request) {
        return new Job(request);
    }

    @Override
    protected Task createTask(Job job) {
        // The runner itself is passed as the progress listener for every worker.
        return new DecodeWorker(job, this);
    }


    abstract static class ListenerAdapter implements JobListener {
        @Override
        public void onPauseChanged(boolean running) { }
    }


    private static class DecodeWorker extends Task {
        private final JobProgressListener listener;

        DecodeWorker(Job job, JobProgressListener listener) {
            super(job);
            this.listener = listener;
        }

        @Override
        public void abort() {
        }

        /**
         * Adapts GifDecoder progress to the job listener, tagging each report with the job id.
         */
        private GifDecoder.ProgressListener progressListener = new GifDecoder.ProgressListener() {
            @Override
            public void onProgress(long fileSize, long position) {
                if (DecodeWorker.this.listener != null) {
                    DecodeWorker.this.listener.onProgress(getRequest().getId(), fileSize, position);
                }
            }
        };

        @Override
        public void execute() throws InterruptedException {
            DecodeRequest request = (DecodeRequest)getRequest().getOwner();

            DecodeRequest.DecodeResult result = new DecodeRequest.DecodeResult();
            Bitmap bitmap = null;
            boolean failed = true;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Fills only outWidth and outHeight, without allocating pixels, so size is known
            // before any full decode.
            opt.inJustDecodeBounds = true;
            String path = request.path;
            BitmapFactory.decodeFile(path, opt);
            int imgWidth = opt.outWidth;
            int imgHeight = opt.outHeight;

            result.size = new Point(imgWidth, imgHeight);
            result.outOfMemory = false;
            if (ImageFormats.isGif(path)) {
                GifDecoder gifDecoder = new GifDecoder();
                gifDecoder.setProgressListener(progressListener);
                int resultCode;
                try {
                    resultCode = gifDecoder.decode(path);
                } catch (OutOfMemoryError e) {
                    AoLog.d(e.toString());
                    // The out-of-memory flag is set only when the decoder had reached at least the
                    // second image descriptor; the still-image fallback below still runs.
                    if (gifDecoder.getCurrentFrameIndex() >= 1) {
                        result.outOfMemory = true;
                    }
                    resultCode = GifDecoder.STATUS_OPEN_ERROR;
                } finally {
                    gifDecoder.setProgressListener(null);
                }
                if (!result.outOfMemory) {
                    if (resultCode == GifDecoder.STATUS_OK) {
                        // A GIF with a single frame is discarded here and decoded as a still
                        // image, so animation is used only for two or more frames.
                        if (gifDecoder.getFrameCount() > 1) {
                            result.decoder = gifDecoder;
                            request.setDecoder(result);
                            return;
                        }
                    } else if (gifDecoder.getCurrentFrameIndex() >= 1) {
                        result.truncated = true;
                    }
                }
                // Frees the frame bitmaps and deletes the temp file before the still-image decode
                // allocates its own memory.
                gifDecoder.clear();
                System.gc();
            }

            opt.inJustDecodeBounds = false;
            // Each doubling halves both dimensions and quarters the memory. For example, an
            // 8000x8000 image at 4 bytes per pixel needs 256,000,000 bytes at size 1, which is too
            // big, and 64,000,000 at size 2, which is accepted.
            for (int inSampleSize = 1; inSampleSize <= 8; inSampleSize = (inSampleSize << 1)) {
                if (Thread.interrupted()) throw new InterruptedException();

                opt.inSampleSize = inSampleSize;
                try {
                    bitmap = BitmapFactory.decodeFile(path, opt);
                }
                catch (OutOfMemoryError e) {
                    System.gc();
                    AoLog.d("OutOfMemoryError: sample="+inSampleSize);
                    // On out-of-memory the next, smaller sample size is tried.
                    continue;
                }
                // A file that is not an image decodes to null at every size.
                if (bitmap == null) break;
                if (bitmap.getByteCount() <= 104857600) { // 100 MiB
                    failed = false;
                    break;
                }
                bitmap.recycle();
                bitmap = null;
            }

            // If every size fails, the bitmap is null and failed stays true, while size still
            // holds the bounds from the first pass.
            result.bitmap = bitmap;
            result.failed = failed;
            request.setDecoder(result);
        }

    }
}
