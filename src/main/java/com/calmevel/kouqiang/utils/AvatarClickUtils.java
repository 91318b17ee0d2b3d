/*
 * Two static helpers for taps on user images. One opens MyProfileActivity with the given User
 * stored under Constants.INTENT_USER. The other prepares a view for a large-image viewer: it tags
 * the view with the original path and a locally cached file path, then attaches the shared
 * ImageClickUtils listener. The tags are written before the listener is attached, so they are in
 * place whenever a click fires.
 */
package com.calmevel.kouqiang.utils;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.network.response.model.User;
import com.calmevel.kouqiang.ui.fragment.me.MyProfileActivity;
import com.calmevel.kouqiang.utils.media.ImageClickUtils;

import java.io.File;

public class AvatarClickUtils {

    /**
     * 点击查看个人页面
     */
    public static void clickToMyProfile(Context context, User user) {
        Intent intent = new Intent();
        intent.setClass(context, MyProfileActivity.class);
        // Stored under the same key constant the receiving screen must read; changing
        // Constants.INTENT_USER affects both ends together.
        intent.putExtra(Constants.INTENT_USER, user);
        context.startActivity(intent);
    }

    /**
     * 点击查看大图
     */
    public static void clickToZoom(View view, String imagePath, int imgWidth, int imgHeight) {
        // Set the original path on every call, and the cached-file path, null when no cached file
        // is found.
        File cachedFile = ImageUtil.getFrescoCache(imagePath, imgWidth, imgHeight, 307200);
        view.setTag(R.id.icc_tag_image_original_path, imagePath);
        if (null != cachedFile) {
            // A cached file found for the path gives its absolute path as the zoom source.
            view.setTag(R.id.icc_tag_image_path, cachedFile.getPath());
        } else {
            // The tag is cleared explicitly so that a path left by an earlier call on the same
            // view does not linger.
            view.setTag(R.id.icc_tag_image_path, null);
        }
        // The listener is a shared instance from getInstance() rather than a new object per view,
        // so per-image data has to travel in the view tags set above.
        view.setOnClickListener(ImageClickUtils.getInstance());
    }


}
