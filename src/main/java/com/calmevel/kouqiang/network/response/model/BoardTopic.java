/*
 * Groups Topic objects under a board id and name; the topics list starts empty rather than null.
 */
package com.calmevel.kouqiang.network.response.model;

import java.util.ArrayList;
import java.util.List;

public class BoardTopic {

    public String id;
    public String name;

    public List<Topic> topics = new ArrayList<>();

}
