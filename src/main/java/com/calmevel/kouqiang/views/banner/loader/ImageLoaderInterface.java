/*
 * Lets callers decide how banner image views are created and how they are filled from any path
 * object.
 */
package com.calmevel.kouqiang.views.banner.loader;

import android.content.Context;
import android.view.View;

import java.io.Serializable;

public interface ImageLoaderInterface<T extends View> extends Serializable {
    void displayImage(Context context, Object path, T imageView);

    T createImageView(Context context);
}
