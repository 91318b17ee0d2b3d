/*
 * Wraps a single token string; Serializable, with no logic.
 */
package com.calmevel.kouqiang.network.response.model;

import java.io.Serializable;

public class Token implements Serializable {

    public String token;

}
