/*
 * Computes on-screen pixel sizes for images from their source dimensions. The aspect ratio is kept
 * between 0.3 and 3, and the longer side is fixed to a dp size.
 */
package com.calmevel.kouqiang.utils.media;

import com.calmevel.kouqiang.utils.DisplayMetricsTools;

/**
 * 图片比较具体的UI参照
 */
public class ImageStyle {
    /**
     * The longer side becomes 200dp. For 1000x200 the ratio is 5, clamped to 3, so width is
     * dp2px(200) and height a third of it. For 100x1000 the ratio 0.1 is clamped to 0.3, so height
     * is dp2px(200) and width 30% of it.
     */
    public static Size getIMImageSize(double width,double height)
    {
        float ratio=(float)width/(float)height;
        int iw,ih;
        if (ratio > 1)
        {
            if (ratio > 3)
            {
                ratio = 3;
            }
            iw = DisplayMetricsTools.dp2px(200);
            ih = (int)(iw / ratio);
        }
        else
        {
            if (ratio < 0.3)
            {
                ratio = 0.3f;
            }
            ih = DisplayMetricsTools.dp2px(200);
            iw = (int)(ih * ratio);
        }
        return new Size(iw,ih);
    }
    /**
     * Same rule as getIMImageSize, with a 150dp longer side.
     */
    public static Size getReplyImageSize(double width,double height)
    {
        float ratio=(float) width/(float)height;
        int iw,ih;
        if (ratio > 1)
        {
            if (ratio > 3)
            {
                ratio = 3;
            }
            iw = DisplayMetricsTools.dp2px(150);
            ih = (int)(iw / ratio);
        }
        else
        {
            if (ratio < 0.3)
            {
                ratio = 0.3f;
            }
            ih = DisplayMetricsTools.dp2px(150);
            iw = (int)(ih * ratio);
        }

        return new Size(iw,ih);
    }
    public static class Size
    {
        public int width;
        public int height;

        public Size(int width,int height)
        {
            this.width=width;
            this.height=height;
        }

    }

}
