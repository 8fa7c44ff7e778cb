package com.gmail.aosoan.ciisaa.imageviewer;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gmail.aosoan.ciisaa.R;
import com.gmail.aosoan.ciisaa.ui.activity.MyBaseActivity;

import app.job.Job;
import app.transfer.ImageCache;

import java.util.ArrayList;

/**
 * Shows the cached images of the "urls" extra, starting at "index": still images in MyImageView,
 * animated GIFs in GifView, both zoomed by double tap and moved by scrolling.
 */
public class ImageViewerActivity extends MyBaseActivity {
    private final ImageLoader loader = new ImageLoader();
    private ArrayList<String> urls;
    private int index;
    private DecodeRequest current;
    private MyImageView stillView;
    private GifView gifView;
    private TextView messageView;

    @Override
    protected int getLayoutId() {
        return R.layout.image_viewer;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        urls = getIntent().getStringArrayListExtra("urls");
        if (urls == null) {
            urls = new ArrayList<String>();
        }
        index = (state != null) ? state.getInt("index") : getIntent().getIntExtra("index", 0);

        stillView = (MyImageView) findViewById(R.id.image_viewer_still);
        gifView = (GifView) findViewById(R.id.image_viewer_gif);
        messageView = (TextView) findViewById(R.id.image_viewer_message);
        View.OnClickListener buttons = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int next = index + (v.getId() == R.id.image_viewer_next ? 1 : -1);
                if (next >= 0 && next < urls.size()) {
                    index = next;
                    showImage();
                }
            }
        };
        findViewById(R.id.image_viewer_prev).setOnClickListener(buttons);
        findViewById(R.id.image_viewer_next).setOnClickListener(buttons);

        loader.addListener(new ImageLoader.ListenerAdapter() {
            @Override
            public void onJobUpdated(Job job) {
            }

            @Override
            public void onJobDone(Job job) {
                onDecoded((DecodeRequest) job.getOwner());
            }
        });
        showImage();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("index", index);
    }

    @Override
    protected void onDestroy() {
        loader.cancelAll();
        loader.stop();
        gifView.reset();
        stillView.reset();
        super.onDestroy();
    }

    private void showImage() {
        loader.cancelAll();
        gifView.stop();
        gifView.reset();
        gifView.setVisibility(View.GONE);
        stillView.reset();
        stillView.setVisibility(View.VISIBLE);
        messageView.setText("");
        current = null;
        if (index < 0 || index >= urls.size()) {
            return;
        }
        setTitle((index + 1) + "/" + urls.size());
        String path = ImageCache.getInstance().getImagePath(urls.get(index));
        if (path == null) {
            messageView.setText(R.string.image_not_cached);
            return;
        }
        current = new DecodeRequest(path);
        loader.addJob(ImageLoader.createImageLoader(current));
    }

    private void onDecoded(DecodeRequest request) {
        if (request != current) {
            return;
        }
        DecodeRequest.DecodeResult result = request.getDecoder();
        if (result == null || (result.decoder == null && result.bitmap == null)) {
            messageView.setText(R.string.image_broken);
        } else if (result.decoder != null) {
            stillView.setVisibility(View.GONE);
            gifView.setVisibility(View.VISIBLE);
            gifView.setDecoder(result.decoder, 1, null);
            gifView.start();
        } else {
            stillView.setBitmap(result.bitmap, result.size, 1, null);
        }
    }
}
