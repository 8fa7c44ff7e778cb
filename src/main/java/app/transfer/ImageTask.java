/*
 * Job owner for an image fetch, holding its url, tag, cache key and file name. It also holds a
 * BitmapHolder, which stays null until setHolder is called; both holder accessors lock this
 * object.
 */
package app.transfer;

import android.graphics.Bitmap;

import app.job.Job;

class ImageTask extends Job.JobOwner {
    /**
     * Pairs a bitmap with a state number. setBitmap writes both under the holder's lock, and reset
     * returns the holder to state 0 with no bitmap.
     */
    static class BitmapHolder {
        private Bitmap bitmap;
        private int state;

        BitmapHolder() {
            reset();
        }

        void reset() {
            setBitmap(0, null);
        }

        synchronized Bitmap getBitmap() {
            return bitmap;
        }

        synchronized int getState() {
            return state;
        }

        synchronized void setBitmap(int state, Bitmap bitmap) {
            this.state = state;
            this.bitmap = bitmap;
        }
    }

    private BitmapHolder holder;
    final String url;
    final String tag;
    final String cacheKey;
    final String fileName;

    ImageTask(String url, String tag, String cacheKey, String fileName) {
        super();
        this.url = url;
        this.tag = tag;
        this.cacheKey = cacheKey;
        this.fileName = fileName;
    }

    synchronized BitmapHolder getHolder() {
        return holder;
    }

    synchronized void setHolder(BitmapHolder holder) {
        this.holder = holder;
    }
}
