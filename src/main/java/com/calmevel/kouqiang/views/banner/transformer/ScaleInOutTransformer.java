/*
 * Scales the page to 1 minus the absolute position, pivoting on the left edge for negative
 * positions and the right edge otherwise. At -0.25 the scale is 0.75.
 */
package com.calmevel.kouqiang.views.banner.transformer;

import android.view.View;

public class ScaleInOutTransformer extends ABaseTransformer {
    @Override
    protected void onTransform(View view, float position) {
        view.setPivotX(position < 0 ? 0 : view.getWidth());
        view.setPivotY(view.getHeight() / 2.0f);
        float scale = position < 0 ? 1 + position : 1 - position;
        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}
