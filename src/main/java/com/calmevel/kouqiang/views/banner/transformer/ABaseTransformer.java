package com.calmevel.kouqiang.views.banner.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Base of the page transformers: resets the page, keeps it in place unless paging is enabled,
 * hides it off screen, then applies onTransform.
 */
public abstract class ABaseTransformer implements ViewPager.PageTransformer {

    protected abstract void onTransform(View view, float position);

    /**
     * @return true to let the pages slide as usual, false to hold each page in place
     */
    protected boolean isPagingEnabled() {
        return false;
    }

    @Override
    public void transformPage(View page, float position) {
        page.setRotation(0);
        page.setRotationX(0);
        page.setRotationY(0);
        page.setScaleX(1);
        page.setScaleY(1);
        page.setPivotX(0);
        page.setPivotY(0);
        page.setTranslationY(0);
        page.setTranslationX(isPagingEnabled() ? 0f : -page.getWidth() * position);
        page.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);
        onTransform(page, position);
    }
}
