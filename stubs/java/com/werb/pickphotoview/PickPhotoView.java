// Stand-in for the photo picker library's PickPhotoView (no registry serves it); opens PickPhotoActivity.
package com.werb.pickphotoview;

import android.app.Activity;
import android.content.Intent;

/**
 * Builder stores the picker options as intent extras that PickPhotoActivity reads, and start opens
 * it for a result with request code PICK_PHOTO_DATA; the chosen paths come back under
 * INTENT_IMG_LIST_SELECT.
 */
public class PickPhotoView {
    public static final int PICK_PHOTO_DATA = 0x5521;
    public static final String INTENT_IMG_LIST_SELECT = "intent_img_list_select";

    public static class Builder {
        private final Activity activity;
        private final Intent intent;

        public Builder(Activity activity) {
            this.activity = activity;
            intent = new Intent(activity, PickPhotoActivity.class);
        }

        public Builder setPickPhotoSize(int size) {
            intent.putExtra("pick_size", size);
            return this;
        }

        // The stand-in offers no camera tile.
        public Builder setShowCamera(boolean showCamera) {
            return this;
        }

        public Builder setSpanCount(int spanCount) {
            intent.putExtra("span_count", spanCount);
            return this;
        }

        public Builder setLightStatusBar(boolean lightStatusBar) {
            intent.putExtra("light_status_bar", lightStatusBar);
            return this;
        }

        public Builder setStatusBarColor(String color) {
            intent.putExtra("status_bar_color", color);
            return this;
        }

        public Builder setToolbarColor(String color) {
            intent.putExtra("toolbar_color", color);
            return this;
        }

        public Builder setToolbarIconColor(String color) {
            intent.putExtra("toolbar_icon_color", color);
            return this;
        }

        public void start() {
            activity.startActivityForResult(intent, PICK_PHOTO_DATA);
        }
    }
}
