/*
 * Pairs a title with an isHasMore flag; the constructor sets both.
 */
package com.calmevel.kouqiang.network.response.model;

public class MyCell {

    public String title;
    public boolean isHasMore;

    public MyCell(String title, boolean isHasMore) {
        this.title = title;
        this.isHasMore = isHasMore;
    }
}
