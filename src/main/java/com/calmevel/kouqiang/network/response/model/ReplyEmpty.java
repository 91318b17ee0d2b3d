/*
 * Empty class with no fields or methods, so its instances differ only by type.
 */
package com.calmevel.kouqiang.network.response.model;

public class ReplyEmpty {
}
