/*
 * Rotates the page about its vertical middle line, from the right edge for negative positions and
 * the left edge otherwise. At -0.5 the rotation is -45 degrees.
 */
package com.calmevel.kouqiang.views.banner.transformer;

import android.view.View;

public class CubeOutTransformer extends ABaseTransformer {
    @Override
    protected void onTransform(View view, float position) {
        view.setPivotX(position < 0f ? view.getWidth() : 0f);
        view.setPivotY(view.getHeight() * 0.5f);
        view.setRotationY(90f * position);
    }

    @Override
    public boolean isPagingEnabled() {
        return true;
    }
}
