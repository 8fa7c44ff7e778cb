/*
 * Keeps up to 32 released ImageViews for reuse within one Context. recycle clears a view's click
 * listener and drawable, then stores the view unless the pool is full. obtain hands back the most
 * recently stored view, or creates a new one with a plain background.
 */
package com.gmail.aosoan.download.sure;

import android.content.Context;
import android.widget.ImageView;

import com.gmail.aosoan.colortheme.pref.AppPrefs;

import java.util.ArrayList;

class ImagePool {
    private Context context;
    private ArrayList pool;
    private int maxSize = 32;

    ImagePool(Context context) {
        pool = new ArrayList();
        this.context = context;
    }

    void recycle(ImageView image) {
        if (image == null) return;
        if (image.getContext() != context) return;
        image.setOnClickListener(null);
        image.setImageDrawable(null);
        if (pool.size() >= maxSize) return;
        pool.add(image);
    }

    ImageView obtain() {
        int len = pool.size();
        if (len == 0) {
            ImageView image = new ImageView(context);
            image.setBackgroundDrawable(AppPrefs.createPlainDrawable());
            return image;
        }
        return (ImageView) pool.remove(len - 1);
    }
}
