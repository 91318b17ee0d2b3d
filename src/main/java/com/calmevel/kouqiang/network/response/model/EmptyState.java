/*
 * Pairs an int icon value with a text; both are set by the only constructor, and the class is
 * Serializable.
 */
package com.calmevel.kouqiang.network.response.model;

import java.io.Serializable;

public class EmptyState implements Serializable {
    public int emptyIcon;
    public String emptyText;

    public EmptyState(int emptyIcon, String emptyText) {
        this.emptyIcon = emptyIcon;
        this.emptyText = emptyText;
    }
}
