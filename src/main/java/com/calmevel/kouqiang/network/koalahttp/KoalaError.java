package com.calmevel.kouqiang.network.koalahttp;

/**
 * Error of a failed request: a server code (e.g. not_found) or a client one (NETWORK_ERROR ...).
 */
public class KoalaError {
    public String code;
}
