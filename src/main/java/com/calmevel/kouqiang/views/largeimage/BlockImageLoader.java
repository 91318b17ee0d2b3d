package com.calmevel.kouqiang.views.largeimage;

/**
 * Image loading of LargeImageView; holds its listener type.
 */
public class BlockImageLoader {

    /**
     * Told the image's size, then that it is shown, or why it failed.
     */
    public interface OnImageLoadListener {

        void onLoadImageSize(int imageWidth, int imageHeight);

        void onBlockImageLoadFinished();

        void onLoadFail(Exception e);
    }
}
