/*
 * Scale is position+1 for negative positions and |1-position| otherwise. Alpha is 0 outside -1 to
 * 1 and 2 minus scale inside, so position 0 gives scale 1 and alpha 1.
 */
package com.calmevel.kouqiang.views.banner.transformer;

import android.view.View;

public class ZoomInTransformer extends ABaseTransformer {
    @Override
    protected void onTransform(View view, float position) {
        float scale = position < 0 ? position + 1f : Math.abs(1f - position);
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setPivotX(view.getWidth() * 0.5f);
        view.setPivotY(view.getHeight() * 0.5f);
        view.setAlpha(position < -1f || position > 1f ? 0f : 1f - (scale - 1f));
    }
}
