/*
 * Holds spacing values; both constructors truncate float sizes to int, so 12.9f becomes 12, and
 * margin stays 0 with the two-argument form.
 */
package com.calmevel.kouqiang.network.response.model;

public class Division {

    public int height;
    public int background;
    public int margin;

    public Division(float height, int background) {
        this.height = (int) height;
        this.background = background;
    }

    public Division(float height, int background, float margin) {
        this.height = (int) height;
        this.background = background;
        this.margin = (int) margin;
    }
}
