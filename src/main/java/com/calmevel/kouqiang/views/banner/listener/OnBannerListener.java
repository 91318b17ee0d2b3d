/*
 * A callback for a tap on a banner page, given its position.
 */
package com.calmevel.kouqiang.views.banner.listener;

public interface OnBannerListener {
    void onBannerClick(int position);
}
