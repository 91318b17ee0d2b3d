/*
 * Displays one topic image at full width and lets the user save it. onCreate trims any processing
 * query from the URL, sizes the view from the width and height extras, and lets the drawee load
 * the image. The save button runs saveImage, which downloads on a new thread, writes the file,
 * asks the media scanner to index it, and posts a toast with the folder back to the main thread.
 */
package com.calmevel.kouqiang.ui.fragment.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.View;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.utils.SDCardUtil;
import com.calmevel.kouqiang.utils.SecurityMD5;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows an image tapped in a topic body at screen width (extras "intent_img_click" with its URL,
 * "intent_img_width" and "intent_img_height" for its proportions) and saves it on request. A tap on
 * the image closes the screen.
 */
public class TopicLoadImageActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_load_image);
        String src = getIntent().getStringExtra("intent_img_click");
        // The original image: any image-processing query is dropped.
        final String url = src.contains("?x-oss-process") ? src.substring(0, src.indexOf("?x-oss-process")) : src;
        int width = getIntent().getIntExtra("intent_img_width", 0);
        int height = getIntent().getIntExtra("intent_img_height", 0);
        SimpleDraweeView picture = findViewById(R.id.picture);
        // Example: 1200 by 800 gives a ratio of 1.5. If either extra is missing or 0, the view
        // falls back to a square.
        picture.setAspectRatio(width > 0 && height > 0 ? (float) width / height : 1f);
        picture.setImageURI(url);
        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.save_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed URL is both shown and saved.
                saveImage(url);
            }
        });
    }

    /**
     * Downloads the image into the save directory, named by the MD5 of its URL, then tells where.
     */
    private void saveImage(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The MD5 name is fixed for each URL, so saving the same image twice writes to the
                // same file.
                final File file = new File(SDCardUtil.getSaveImageDir(), SecurityMD5.ToMD5(url) + ".jpg");
                try {
                    InputStream in = new URL(url).openConnection().getInputStream();
                    FileOutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int len;
                    // Copies in 1 KB chunks until read returns -1 at end of stream.
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.close();
                    in.close();
                    // The scan broadcast lets gallery apps find the new file.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // Toasts must be shown on the main thread, so the success message is posted
                // through a main-looper Handler.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(String.format(getString(R.string.save_img), file.getParent()));
                    }
                });
            }
        }).start();
    }
}
