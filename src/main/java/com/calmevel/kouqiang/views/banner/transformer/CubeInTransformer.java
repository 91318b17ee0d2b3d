/*
 * Rotates the page about the Y axis, from its left edge when position is positive and its right
 * edge otherwise. At position 0.5 the rotation is -45 degrees.
 */
package com.calmevel.kouqiang.views.banner.transformer;

import android.view.View;

public class CubeInTransformer extends ABaseTransformer {
    @Override
    protected void onTransform(View view, float position) {
        view.setPivotX(position > 0 ? 0 : view.getWidth());
        view.setPivotY(0);
        view.setRotationY(-90f * position);
    }

    @Override
    public boolean isPagingEnabled() {
        return true;
    }
}
