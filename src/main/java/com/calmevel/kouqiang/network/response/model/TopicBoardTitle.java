/*
 * Pairs a title with an id; the constructor sets both.
 */
package com.calmevel.kouqiang.network.response.model;

public class TopicBoardTitle {

    public String title;
    public String id;

    public TopicBoardTitle(String title, String id) {
        this.title = title;
        this.id = id;
    }
}
