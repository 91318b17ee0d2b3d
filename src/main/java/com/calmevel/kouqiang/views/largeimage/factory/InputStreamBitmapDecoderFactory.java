/*
 * Wraps a caller-supplied InputStream as a region-decoder source; make hands that same stream to
 * BitmapRegionDecoder.newInstance with isShareable false whenever a decoder is requested.
 */
package com.calmevel.kouqiang.views.largeimage.factory;

import android.graphics.BitmapRegionDecoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * @see BitmapDecoderFactory; 输入流方式实现 客户端图像解码器工厂
 */

public class InputStreamBitmapDecoderFactory implements BitmapDecoderFactory {

    private InputStream is;

    public InputStreamBitmapDecoderFactory(InputStream is) {
        this.is = is;
    }

    @Override
    public BitmapRegionDecoder make() throws IOException {
        return BitmapRegionDecoder.newInstance(is, false);
    }
}
