package com.calmevel.kouqiang.host;

import stubs.server.StubServer;

/** Starts the server stand-in once per JVM, on the port the host settings name (stub.port, default 8640). */
public class Server {
    public static StubServer ensure() {
        return StubServer.start(Integer.getInteger("stub.port", 8640));
    }
}
