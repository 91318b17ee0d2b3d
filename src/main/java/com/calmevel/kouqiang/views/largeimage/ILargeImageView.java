package com.calmevel.kouqiang.views.largeimage;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;

import com.calmevel.kouqiang.views.largeimage.factory.BitmapDecoderFactory;

/**
 * LargeImageView 接口定义
 */
interface ILargeImageView {
    int getImageHeight();

    int getImageWidth();

    BlockImageLoader.OnImageLoadListener getOnImageLoadListener();

    float getScale();

    /**
     * 是否已经加载
     */
    boolean hasLoad();

    /**
     * 设置 占位图
     *
     * @param resId 占位图资源id
     */
    void setImage(@DrawableRes int resId);

    /**
     * 设置 占位图
     */
    void setImage(Bitmap bm);

    /**
     * 设置 占位图
     */
    void setImage(Drawable drawable);

    /**
     * 设置 图像解码器工厂
     */
    void setImage(BitmapDecoderFactory bitmapDecoderFactory);

    /**
     * 设置 图像解码器工厂 + 占位图
     *
     * @param drawable             占位图
     */
    void setImage(BitmapDecoderFactory bitmapDecoderFactory, Drawable drawable);

    /**
     * 设置 占位图
     */
    void setImageDrawable(Drawable drawable);

    /**
     * 设置 分块图片加载监听器
     */
    void setOnImageLoadListener(BlockImageLoader.OnImageLoadListener onImageLoadListener);

    void setScale(float initScale);
}
