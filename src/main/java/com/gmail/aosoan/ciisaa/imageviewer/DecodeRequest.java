/*
 * Carries an image path to the decoder and receives the outcome. The worker stores a DecodeResult
 * through the synchronized setter, so another thread can read it through getDecoder.
 */
package com.gmail.aosoan.ciisaa.imageviewer;

import android.graphics.Bitmap;
import android.graphics.Point;

import app.job.Job;

/** Requests for the decoder. One of the job argument.
 */
class DecodeRequest extends Job.JobOwner {
    final  String path;
    private DecodeResult decoder;

    DecodeRequest(String path) {
        this.path = path;
    }

    synchronized DecodeResult getDecoder() {
        return this.decoder;
    }

    synchronized void setDecoder(DecodeResult decoder) {
        this.decoder = decoder;
    }


    /**
     * Holds either a multi-frame GifDecoder or a single still bitmap, plus flags that tell why no
     * animation or no bitmap is present.
     */
    static class DecodeResult {
        Bitmap bitmap;
        Point size;
        GifDecoder decoder;
        boolean truncated;   // GIF の読み込みが途中で終わった
        boolean outOfMemory;        // メモリ不足(bmp=null のケースあり)
        boolean failed;             // bmp=null
    }
}
