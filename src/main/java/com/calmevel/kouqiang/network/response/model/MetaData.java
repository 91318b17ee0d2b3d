/*
 * Holds media sizes and a duration as strings; one constructor fills w and h, while the other
 * turns int values into text, e.g. 480 becomes "480".
 */
package com.calmevel.kouqiang.network.response.model;

import java.io.Serializable;

public class MetaData implements Serializable {

    public String width;
    public String height;

    public String w;
    public String h;

    public String duration; //视屏时长

    public MetaData(String w, String h) {
        this.w = w;
        this.h = h;
    }

    /**
     * Takes height first, then width.
     */
    public MetaData(int height, int width) {
        this.height = String.valueOf(height);
        this.width = String.valueOf(width);
    }

    public MetaData() {
    }
}
