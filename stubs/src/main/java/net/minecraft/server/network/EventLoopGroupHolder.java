// Stand-in for Minecraft's EventLoopGroupHolder: the network transport a connection runs on. The
// stand-in has one transport, plain java.net sockets, which it also gives when the native one is
// asked for (as the game falls back when no native transport is available).
package net.minecraft.server.network;

import java.net.Socket;

public final class EventLoopGroupHolder {
    private static final EventLoopGroupHolder SOCKETS = new EventLoopGroupHolder();

    private EventLoopGroupHolder() {
    }

    public static EventLoopGroupHolder remote(boolean nativeTransport) {
        return SOCKETS;
    }

    public Socket openSocket() {
        return new Socket();
    }
}
