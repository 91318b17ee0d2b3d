/*
 * Holds the same five int reaction counts as Reactions, but is not Serializable.
 */
package com.calmevel.kouqiang.network.response.model;

public class ReactionsCount {
    public int joy;
    public int thumbsup;
    public int scream;
    public int thumbsdown;
    public int thinking_face;
}
