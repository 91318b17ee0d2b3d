/*
 * Holds a remaining value as a string and a more flag; Serializable, with no logic.
 */
package com.calmevel.kouqiang.network.response.model;

import java.io.Serializable;

public class Meta implements Serializable {

    public String remaining;
    public boolean more;
}
