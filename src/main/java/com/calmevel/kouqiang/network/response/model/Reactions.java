/*
 * Counts each of five reaction kinds as an int; Replies uses it for reactions_count.
 */
package com.calmevel.kouqiang.network.response.model;

import java.io.Serializable;

public class Reactions implements Serializable {

    public int joy;
    public int thumbsup;
    public int scream;
    public int thumbsdown;
    public int thinking_face;
}
