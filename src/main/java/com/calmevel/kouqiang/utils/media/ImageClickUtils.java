/*
 * Shared click listener that opens PrivateLetterImageActivity for an image view. It passes the two
 * paths stored in the view's tags and animates the view into the new screen as a shared element
 * named "picture". If the animated start throws, it falls back to a plain startActivity.
 */
package com.calmevel.kouqiang.utils.media;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.ui.function.im.PrivateLetterImageActivity;

public class ImageClickUtils implements View.OnClickListener{

    /**
     * Created on the first getInstance call and reused after that, so one listener object can be
     * set on many views.
     */
    private static ImageClickUtils sInstance;
    public static ImageClickUtils getInstance(){
        if(sInstance == null){
            sInstance = new ImageClickUtils();
        }
         return sInstance;
    }

    @Override
    public void onClick(View view) {
        // Both tags must be set on the clicked view beforehand; a missing tag becomes a null
        // extra.
        String path = (String)view.getTag(R.id.icc_tag_image_path);
        String originalPath = (String)view.getTag(R.id.icc_tag_image_original_path);
        Intent intent = new Intent();
        intent.setClass(view.getContext(), PrivateLetterImageActivity.class);
        intent.putExtra("intent_img_path",path);
        intent.putExtra("intent_original_img_path",originalPath);
        ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.
                makeSceneTransitionAnimation((Activity) view.getContext(),view, "picture");// 设置起始动画
        try {
            ActivityCompat.startActivity(view.getContext(), intent,
                    activityOptionsCompat.toBundle());
        } catch (Exception e) {
            e.printStackTrace();
            view.getContext().startActivity(intent);
        }
    }
}
