/*
 * Negative positions get no translation. Positive ones shift left by width times position, so 0.5
 * at width 400 gives -200.
 */
package com.calmevel.kouqiang.views.banner.transformer;

import android.view.View;

public class StackTransformer extends ABaseTransformer {
    @Override
    protected void onTransform(View view, float position) {
        view.setTranslationX(position < 0 ? 0f : -view.getWidth() * position);
    }
}
