/*
 * Keeps a file path, either as given or taken from a File's absolute path. Each call to make opens
 * a new BitmapRegionDecoder on that path, passing false for isShareable. A failure to open
 * surfaces as IOException.
 */
package com.calmevel.kouqiang.views.largeimage.factory;

import android.graphics.BitmapRegionDecoder;

import java.io.File;
import java.io.IOException;

/**
 * @see BitmapDecoderFactory; 文件方式实现 客户端图像解码器工厂
 */

public class FileBitmapDecoderFactory implements BitmapDecoderFactory {

    private String path;

    public FileBitmapDecoderFactory(String filePath) {
        this.path = filePath;
    }

    public FileBitmapDecoderFactory(File file) {
        this.path = file.getAbsolutePath();
    }

    @Override
    public BitmapRegionDecoder make() throws IOException {
        return BitmapRegionDecoder.newInstance(path, false);
    }
}
