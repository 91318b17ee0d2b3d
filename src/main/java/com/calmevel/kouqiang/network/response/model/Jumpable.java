/*
 * Describes a jump target by id, type and url; Banner holds one of these.
 */
package com.calmevel.kouqiang.network.response.model;

public class Jumpable {

    public String id;
    public String type;
    public String url;
}
