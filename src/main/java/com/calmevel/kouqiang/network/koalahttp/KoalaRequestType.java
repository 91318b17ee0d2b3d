package com.calmevel.kouqiang.network.koalahttp;

/**
 * HTTP methods a request can use.
 */
public enum KoalaRequestType {
    GET, POST, PATCH, DELETE
}
