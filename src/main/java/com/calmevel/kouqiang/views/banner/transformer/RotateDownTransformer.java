/*
 * Tilts the page about its bottom centre in the plane. The rotation works out to 18.75 times
 * position, since -15 × -1.25 = 18.75, so position 1 gives 18.75 degrees.
 */
package com.calmevel.kouqiang.views.banner.transformer;

import android.view.View;

public class RotateDownTransformer extends ABaseTransformer {
    private static final float ROT_MOD = -15f;

    @Override
    protected void onTransform(View view, float position) {
        final float width = view.getWidth();
        final float height = view.getHeight();
        final float rotation = ROT_MOD * position * -1.25f;

        view.setPivotX(width * 0.5f);
        view.setPivotY(height);
        view.setRotation(rotation);
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }
}
