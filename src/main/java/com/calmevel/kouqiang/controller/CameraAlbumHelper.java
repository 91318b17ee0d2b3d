/*
 * Gets a photo from the camera or the gallery for a FragmentActivity and sends it to a square
 * crop. getCameraAlbumImage first clears the two fixed cache files. It then shows
 * DialogPhotoSelect, whose callbacks come back here, or goes straight to the camera or the
 * gallery. Each path launches a system screen with startActivityForResult and one of the request
 * codes below. When the result arrives, startCrop takes the picked image into uCrop, which writes
 * to the crop file from getCropTempUri. Both file names are reused, so each pick overwrites the
 * last.
 */
package com.calmevel.kouqiang.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.utils.DisplayMetricsTools;
import com.calmevel.kouqiang.utils.ImageUtil;
import com.calmevel.kouqiang.utils.Logger;
import com.calmevel.kouqiang.utils.SDCardUtil;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;

public class CameraAlbumHelper implements DialogPhotoSelect.SelectPhotoListener {

    /**
     * Request codes passed to startActivityForResult, so the activity's result handling can tell
     * which screen returned.
     */
    public static final int CAMERA_PICK_WITH_DATA = 0x1011;
    public static final int PHOTO_PICKED_WITH_DATA = 0x1012;
    public static final int PHOTO_CUT_DATA = 0x1013;
    /**
     * The camera writes to tempimg.jpg and the crop writes to temp.jpg, both in the photo cache
     * directory.
     */
    private static final String TEMP_PHOTO_FILE = "tempimg";
    private static final String TEMP_CROP_FILE = "temp";
    private static final String SUFFIX = ".jpg";
    private FragmentActivity activity;

    /**
     * Replaced only when a positive wh is passed to getCameraAlbumImage.
     */
    private int pickedWh = 300;

    public CameraAlbumHelper(FragmentActivity context) {
        activity = context;
    }

    /**
     * Deletes both files and evicts their URIs from the image cache, so that a new picture saved
     * under the same name is not shown from the old cached copy.
     */
    public void clearCache() {
        File fileTemp = new File(SDCardUtil.getPhotoCache(), TEMP_CROP_FILE + SUFFIX);
        SDCardUtil.deleteFile(fileTemp);

        File f = new File(SDCardUtil.getPhotoCache(), TEMP_PHOTO_FILE + SUFFIX);
        SDCardUtil.deleteFile(f);

        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        if (SDCardUtil.getUri(activity, fileTemp) != null)
            imagePipeline.evictFromCache(SDCardUtil.getUri(activity, fileTemp));
        if (SDCardUtil.getUri(activity, f) != null)
            imagePipeline.evictFromCache(SDCardUtil.getUri(activity, f));
    }

    /**
     * 获得照片
     *
     * @param action 动作
     */
    public void getCameraAlbumImage(int wh, String action) {
        clearCache();
        if (wh > 0)
            pickedWh = wh;

        // A null action shows the chooser unless the activity is finishing. An unknown action does
        // nothing beyond the cache clear above.
        if (action == null) {
            if (!activity.isFinishing()) {
                DialogPhotoSelect dialog = new DialogPhotoSelect(activity, this);
                dialog.show();
            }
        } else if (action.equals("action_pick_photo")) {
            readPhotoGraph();
        } else if (action.equals("action_take_photo")) {
            readCameraPic();
        }
    }

    /**
     * 读取照相头图片
     */
    private void readCameraPic() {
        try {
            // Opening the camera for a moment serves as a permission check. An exception shows the
            // toast and stops here. A null camera shows the toast but still goes on to the storage
            // check.
            Camera mCamera = Camera.open();
            if (mCamera != null) {
                // The camera is released at once, so the camera app launched next can open it.
                mCamera.release();
            } else {
                ToastUtil.show(R.string.no_camera_permission);
            }
        } catch (Exception e) {
            ToastUtil.show(R.string.no_camera_permission);
            return;
        }
        if (SDCardUtil.SDCardExists())
            doTakePhoto();
        else
            ToastUtil.show(R.string.dialog_upload_img_sd_empty);
    }

    /**
     * 读取相册图片
     */
    private void readPhotoGraph() {
        if (SDCardUtil.SDCardExists())
            doPickPhotoFromGallery();
        else
            ToastUtil.show(R.string.dialog_upload_img_sd_empty);
    }

    private void doTakePhoto() {
        try {
            File file = new File(SDCardUtil.getPhotoCache(), TEMP_PHOTO_FILE + SUFFIX);
            // Deleting first makes createNewFile return true. If creation still fails, no camera
            // screen is launched and nothing is shown.
            file.delete();
            if (file.createNewFile()) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera app writes the full image into this file. startCrop reads it back
                // when isCamera is true.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, SDCardUtil.getUri(activity, file));
                activity.startActivityForResult(intent, CAMERA_PICK_WITH_DATA);
            }
        } catch (ActivityNotFoundException anfe) {
            ToastUtil.show(R.string.dialog_upload_img_photograph_error);
        } catch (IOException ee) {
            ee.printStackTrace();
        }
    }

    private void doPickPhotoFromGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            activity.startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
        } catch (ActivityNotFoundException anfe) {
            ToastUtil.show(R.string.dialog_upload_img_album_error);
        }
    }

    /**
     * 裁剪图片
     */
    public void startCrop(Intent data, boolean isCamera) {
        // 获取路径
        String path = null;
        // For the camera, the path is the fixed temp file and data is not read. For the gallery,
        // the path is resolved from the returned URI.
        if (isCamera) {
            File file = new File(SDCardUtil.getPhotoCache(), TEMP_PHOTO_FILE + SUFFIX);
            path = file.getPath();
        } else {
            Uri uri = data.getData();
            if (uri != null)
                path = ImageUtil.getImageAbsolutePath(uri);
        }
        Logger.d("cut_photo_path", path);
        // An empty or null path, for example a gallery result without a URI, starts no crop.
        if (!StringUtils.isEmpty(path)) {
            UCrop.Options options = new UCrop.Options();
            options.setToolbarColor(activity.getResources().getColor(R.color.bg));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                options.setStatusBarColor(activity.getResources().getColor(R.color.black));
            else
                options.setStatusBarColor(activity.getResources().getColor(R.color.bg));
            options.setToolbarWidgetColor(activity.getResources().getColor(R.color.black));
            options.setActiveWidgetColor(activity.getResources().getColor(R.color.focus));
            options.setShowCropGrid(true);
            // The crop has a 1:1 aspect, and its output is capped at the screen size. On a
            // 1080×1920 screen the square result is at most 1080 pixels on a side.
            UCrop.of(Uri.fromFile(new File(path)), getCropTempUri()).withAspectRatio(1, 1).withMaxResultSize(DisplayMetricsTools.getWidthPixels(), DisplayMetricsTools.getHeightPixels()).withOptions(options).start(activity);
        }
    }

    /**
     * Deletes any old crop file and returns its URI through SDCardUtil. Without an SD card it
     * returns null.
     */
    private Uri newCropTempUri() {
        Uri uri = null;
        if (SDCardUtil.SDCardExists()) {
            File fileTemp = new File(SDCardUtil.getPhotoCache(), TEMP_CROP_FILE + SUFFIX);
            if (fileTemp.exists() && fileTemp.isFile())
                fileTemp.delete();
            uri = SDCardUtil.getUri(activity, fileTemp);
        }
        return uri;
    }

    /**
     * Returns the camera output file only if it exists as a regular file; otherwise it returns
     * null.
     */
    public File getTempFile() {
        if (SDCardUtil.SDCardExists()) {
            File file = new File(SDCardUtil.getPhotoCache(), TEMP_PHOTO_FILE + SUFFIX);
            if (file.exists() && file.isFile()) {
                return file;
            }
        }
        return null;
    }

    public Uri getCropTempUri() {
        Uri tempUri = null;
        if (SDCardUtil.SDCardExists()) {
            File fileTemp = new File(SDCardUtil.getPhotoCache(), TEMP_CROP_FILE + SUFFIX);
            tempUri = Uri.parse("file://" + fileTemp.getPath());
        }
        return tempUri;
    }

    /**
     * The chooser dialog's callbacks lead into the same paths as the two action strings.
     */
    @Override
    public void cameraSelectListener() {
        readCameraPic();
    }

    @Override
    public void albumSelectListener() {
        readPhotoGraph();
    }
}
