package com.calmevel.kouqiang.views.largeimage.factory;

import android.graphics.BitmapRegionDecoder;

import java.io.IOException;

/**
 * 客户端图像解码器工厂 定义
 */

public interface BitmapDecoderFactory {

    /**
     * 获取 图像解码器
     */
    BitmapRegionDecoder make() throws IOException;
}
