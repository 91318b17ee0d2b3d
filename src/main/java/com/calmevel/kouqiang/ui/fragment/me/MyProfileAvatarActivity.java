/*
 * Shows the logged-in user's avatar full-screen with pinch zoom and lets them replace it. onCreate
 * decodes the avatar from Fresco's disk cache when present, scales it to fit the screen and
 * attaches PhotoViewAttacher. The menu starts a camera or album pick through CameraAlbumHelper.
 * onActivityResult chains pick, then crop, then upload, and commitAvatar posts the image and saves
 * the returned avatar into the stored user info.
 */
package com.calmevel.kouqiang.ui.fragment.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.controller.CameraAlbumHelper;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.AvatarRequest;
import com.calmevel.kouqiang.network.request.BaseRequest;
import com.calmevel.kouqiang.network.response.AvatarResponse;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.utils.DisplayMetricsTools;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.ImageUtil;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.views.LoadingDialog;
import com.calmevel.kouqiang.views.SoleToolbar;
import com.yalantis.ucrop.UCrop;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 头像查看与修改
 */

public class MyProfileAvatarActivity extends BaseActivity {
    private ImageView avatar;
    /**
     * Starts the pick and crop activities. Its cache is cleared after a successful upload.
     */
    private CameraAlbumHelper albumHelper;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_avatar);
        String avatarUrl = getIntent().getStringExtra("intent_avatar");
        loadingDialog = new LoadingDialog(this);
        albumHelper = new CameraAlbumHelper(this);
        SoleToolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle(R.string.make_avatar);
        myToolbar.setNavigationIcon(R.mipmap.icon_back);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyProfileAvatarActivity.this.finish();
            }
        });
        //修改头像
        setMenu(myToolbar, R.menu.menu_avatar, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                albumHelper.getCameraAlbumImage(300,null);
                return false;
            }
        });
        avatar = findViewById(R.id.my_avatar);
        // Returns null when the image is not in the disk cache, and the view then stays empty.
        File cache = ImageUtil.getFrescoCache(avatarUrl, DisplayMetricsTools.getWidthPixels(), DisplayMetricsTools.getWidthPixels(), 307200);
        if (cache != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(cache.getPath());
            Matrix matrix = new Matrix();
            float scaleWidth = (float) DisplayMetricsTools.getWidthPixels() / (float) bitmap.getWidth();
            float scaleHeight = (float) DisplayMetricsTools.getHeightPixels() / (float) bitmap.getHeight();
            // Uses the smaller of the two ratios so the whole image fits the screen. For example,
            // a 540×540 bitmap on a 1080×1920 screen gives ratios 2.0 and about 3.56, so 2.0 is
            // used and the result is 1080×1080.
            float originalScale = Math.min(scaleWidth, scaleHeight);
            matrix.setScale(originalScale, originalScale);
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            avatar.setImageBitmap(scaledBitmap);
        }
        // Adds pinch zoom and panning to the ImageView, keeping the image centred inside the view.
        PhotoViewAttacher attacher = new PhotoViewAttacher(avatar);
        attacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * 剪切回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // One pass handles every stage: pick results start a crop, and a crop result is shown and
        // uploaded. A cancel at any stage stops here.
        if (resultCode == RESULT_CANCELED) return;
        if (requestCode == CameraAlbumHelper.CAMERA_PICK_WITH_DATA) {
            //拍照，再剪切
            albumHelper.startCrop(data, true);
        } else if (requestCode == CameraAlbumHelper.PHOTO_PICKED_WITH_DATA) {
            //读取相册，再剪切
            albumHelper.startCrop(data, false);
        }
        // The crop output path is turned into a file URI and decoded. The scaled copy is
        // displayed, but the decoded bitmap is what compressImage turns into upload bytes. A null
        // result skips the upload.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            Uri resultUri = UCrop.getOutput(data);
            if (resultUri != null) {
                String path = resultUri.getPath();
                if (!StringUtils.isEmpty(path)) {
                    Uri file = Uri.parse("file://" + path);
                    if (file != null) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                        Matrix matrix = new Matrix();
                        float scaleWidth = (float) DisplayMetricsTools.getWidthPixels() / (float) bitmap.getWidth();
                        float scaleHeight = (float) DisplayMetricsTools.getHeightPixels() / (float) bitmap.getHeight();
                        float originalScale = Math.min(scaleWidth, scaleHeight);
                        matrix.setScale(originalScale, originalScale);
                        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                        avatar.setImageBitmap(scaledBitmap);
                        byte[] avatarByte = ImageUtil.compressImage(bitmap, 100);
                        if (avatarByte != null) {
                            commitAvatar(avatarByte);
                        }
                    }
                }

            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            UCrop.getError(data);
            ToastUtil.show(R.string.cut_photo_error);
        }
    }

    private void commitAvatar(byte[] avatarByte) {
        loadingDialog.show();
        AvatarRequest request = new AvatarRequest();
        RequestBody body = RequestBody.create(MediaType.parse("image/*"), avatarByte);
        request.addExtra(new BaseRequest.FilePart("avatar", "avatar.jpg", body));
        new RequestLogic.Builder()
                .setTaskId("set_avatar")
                .setRequest(request)
                .setListener(new KoalaTaskListener<AvatarResponse>() {
                    @Override
                    protected void onResponse(AvatarResponse result) {
                        if (result.respCode == 0) {
                            loadingDialog.dismiss();
                            SessionResponse userInfo = PreferencesStore.getInstance().getUserInfo();
                            userInfo.avatar = result;
                            PreferencesStore.getInstance().saveUserInfo(userInfo);
                            albumHelper.clearCache();
                        } else {
                            loadingDialog.dismiss();
                            ErrorInfo.showError(result.respError.code);
                        }
                    }
                }).build().execute();
    }

}
