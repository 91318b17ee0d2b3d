/*
 * Shows a private-letter image full screen and saves it to the device's image folder. A local path
 * is decoded, scaled to fit the screen and shown in an ImageView with pinch zoom. Without a local
 * path, or when the load button is pressed and a remote address exists, the original is downloaded
 * on a worker thread and handed to the large-image view. The isLoad flag is set before a viewing
 * download starts and cleared by the save button; the main-thread callback reads it to decide
 * whether to display the file or only report where it was saved.
 */
package com.calmevel.kouqiang.ui.function.im;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.utils.DisplayMetricsTools;
import com.calmevel.kouqiang.utils.SDCardUtil;
import com.calmevel.kouqiang.utils.SecurityMD5;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.views.MyTextView;
import com.calmevel.kouqiang.views.largeimage.LargeImageView;
import com.calmevel.kouqiang.views.largeimage.factory.FileBitmapDecoderFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PrivateLetterImageActivity extends BaseActivity{

    /**
     * Shared-element transition name given to the preview ImageView.
     */
    public static final String TRANSIT_PIC = "picture";
    private ImageView img;
    /**
     * True while a download should end by displaying the image; false after a save request, so the
     * callback only shows the save-folder toast.
     */
    private boolean isLoad;
    private ProgressBar loading;
    private LargeImageView largeImageView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_letter_image);
        // Local file of the preview image; may be empty, in which case only the remote original is
        // used.
        final String path = getIntent().getStringExtra("intent_img_path");
        final String urlPath = getIntent().getStringExtra("intent_original_img_path");
        String originalPath = urlPath;
        if(!StringUtils.isEmpty(urlPath)){
            // The image-processing query is cut off so the full-size original is fetched, e.g.
            // "a.jpg?x-oss-process=image/resize" becomes "a.jpg"; an address without it is kept
            // unchanged.
            int i = urlPath.indexOf("?x-oss-process");
            if (i >= 0) {
                originalPath = urlPath.substring(0 , i);
            }
        }
        // Final copy so the anonymous listeners and runnables below can read it.
        final String finalOriginalPath = originalPath;
        loading = findViewById(R.id.loading);
        largeImageView = findViewById(R.id.picture);
        final MyTextView loadImage = findViewById(R.id.load_image);
        img = findViewById(R.id.iv_pl_image);
        ViewCompat.setTransitionName(img, TRANSIT_PIC);
        if(!StringUtils.isEmpty(path)) {
            final Bitmap bitmap = BitmapFactory.decodeFile(path);
            Matrix matrix = new Matrix();
            // The smaller of the two ratios fits the whole bitmap on screen: a 2160x1440 bitmap on
            // a 1080x1920 screen gives 0.5 and 1.333, so s is 0.5 and the result is 1080x720.
            float widthS = (float) DisplayMetricsTools.getWidthPixels() / bitmap.getWidth();
            float heightS = (float) DisplayMetricsTools.getHeightPixels() / bitmap.getHeight();
            float s = Math.min(widthS , heightS);
            matrix.setScale(s, s);
            Bitmap fitSizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap
                    .getHeight(), matrix, false);
            img.setImageBitmap(fitSizeBitmap);
            // Adds pinch zoom and tap handling to the ImageView; a tap closes the screen.
            final PhotoViewAttacher mAttacher = new PhotoViewAttacher(img);
            mAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

                @Override
                public void onViewTap(View view, float x, float y) {
                    onBackPressed();
                }

            });
        }else {
            // No local preview, so the original is requested for display at once; the post runs on
            // this thread's looper 250 ms later and starts the download thread.
            isLoad = true;
            loading.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    saveUrlImage(finalOriginalPath);
                }
            }, 250);
        }
        ImageView save_img = findViewById(R.id.save_img);

        Drawable drawable = getResources().getDrawable(R.mipmap.icon_download);
        // SRC_ATOP paints the bg colour only where the icon has pixels, keeping its shape.
        drawable.setColorFilter(getResources().getColor(R.color.bg), PorterDuff.Mode.SRC_ATOP);
        save_img.setBackgroundDrawable(drawable);

        save_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared so a download started here ends with the saved-location toast instead of
                // switching views.
                isLoad = false;
                // With no remote address the local file is copied; otherwise the original is
                // downloaded, or reused if its cached file already exists.
                if(StringUtils.isEmpty(finalOriginalPath)) {
                    savePathImage(path);
                }else {
                    saveUrlImage(finalOriginalPath);
                }
            }
        });

        loadImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A remote original is downloaded and displayed; without one the local file is
                // opened in the tiled large-image view instead.
                if (!StringUtils.isEmpty(finalOriginalPath)) {
                    isLoad = true;
                    loading.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            saveUrlImage(finalOriginalPath);
                        }
                    }, 250);
                }else{
                    largeImageView.setImage(new FileBitmapDecoderFactory(path));
                    largeImageView.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the layout unchanged while the large view
                    // covers it.
                    img.setVisibility(View.INVISIBLE);
                }
            }
        });

        largeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    // Downloads the image into the save directory, then either shows it or reports where it was saved
    private void saveUrlImage(final String path){
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                FileOutputStream out = null;
                File toPath = null;
                try {
                    URL url = new URL(path);
                    URLConnection con = url.openConnection();
                    in = con.getInputStream();
                    File saveDir = SDCardUtil.getSaveImageDir();
                    if (!saveDir.exists()) {
                        saveDir.mkdir();
                    }
                    // The name is the MD5 of the full address, so the same address always maps to
                    // the same file and a repeat request skips the download and goes straight to
                    // the callback.
                    toPath = new File(saveDir , SecurityMD5.ToMD5(path)+ ".jpg");
                    if (!toPath.exists()) {
                        out = new FileOutputStream(toPath);
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        out.flush();
                        out.close();
                        // Asks the media scanner to index the new file so it appears in the
                        // gallery.
                        sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.parse("file://" + toPath.getPath())));
                    }
                } catch(Exception e){
                    e.printStackTrace();
                    // A copy cut short is removed, so it is neither shown nor kept as the cache.
                    if (out != null) {
                        toPath.delete();
                    }
                }finally {
                    // toPath is still null when the address or connection failed before the name
                    // was chosen, which leads to the error toast below.
                    final File finalToPath = toPath;
                    // Views and toasts are touched only from the main thread, so the outcome is
                    // posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The download is displayed only when a view request is pending and
                            // the file exists; otherwise an existing file shows the save-folder
                            // toast and a missing one the network error.
                            if(isLoad && finalToPath != null && finalToPath.exists()) {
                                largeImageView.setImage(new FileBitmapDecoderFactory(finalToPath));
                                largeImageView.setVisibility(View.VISIBLE);
                                loading.setVisibility(View.GONE);
                                img.setVisibility(View.INVISIBLE);
                            }else if (finalToPath != null && finalToPath.exists()) {
                                ToastUtil.show(String.format(getString(R.string.save_img) , SDCardUtil
                                        .getSaveImageDir()));
                            }else {
                                ToastUtil.show(R.string.error_internal);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Copies the local image into the save folder under a random UUID name, so every save makes a
     * new file, then scans it and shows the save-folder toast; any exception is only printed and
     * no toast appears.
     */
    private void savePathImage(String path) {
        try {

            File fromFile = new File(path);
            FileInputStream in = new FileInputStream(fromFile);
            byte[] buffer = new byte[1024];
            int len = -1;

            File file = SDCardUtil.getSaveImageDir();
            if (!file.exists()) {
                file.mkdir();
            }
            File toPath = new File(file , UUID.randomUUID()+ ".jpg");
            FileOutputStream out = new FileOutputStream(toPath);

            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + toPath.getPath())));
            ToastUtil.show(String.format(getString(R.string.save_img) , SDCardUtil
                    .getSaveImageDir()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
