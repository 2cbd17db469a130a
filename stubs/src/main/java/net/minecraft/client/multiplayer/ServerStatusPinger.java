// Stand-in for Minecraft's ServerStatusPinger. No game server protocol is spoken: a ping opens a TCP
// connection to the server's address and takes the time it took as the ping. pingServer connects
// on the caller's thread and throws when the server cannot be reached; the result is handed over
// by the next tick(), as the game's pinger reports from its ticked connections.
package net.minecraft.client.multiplayer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.EventLoopGroupHolder;

public class ServerStatusPinger {
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final List<Connection> connections = new ArrayList<>();

    public void pingServer(ServerData data, Runnable onPersistenceNeeded, Runnable onPingComplete, EventLoopGroupHolder transport) throws IOException {
        ServerAddress address = ServerAddress.parseString(data.ip);
        Socket socket = transport.openSocket();
        Connection connection = new Connection(data, socket, onPingComplete);
        synchronized (connections) {
            connections.add(connection);
        }
        long start = System.nanoTime();
        try {
            socket.connect(new InetSocketAddress(address.getHost(), address.getPort()), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            synchronized (connections) {
                connections.remove(connection);
            }
            socket.close();
            data.ping = -1L;
            data.setState(ServerData.State.UNREACHABLE);
            throw e;
        }
        connection.ping = (System.nanoTime() - start) / 1_000_000L;
        connection.done = true;
    }

    public void tick() {
        List<Connection> finished = new ArrayList<>();
        synchronized (connections) {
            for (Connection connection : connections) {
                if (connection.done) finished.add(connection);
            }
            connections.removeAll(finished);
        }
        for (Connection connection : finished) {
            connection.close();
            connection.data.ping = connection.ping;
            connection.onPingComplete.run();
        }
    }

    public void removeAll() {
        synchronized (connections) {
            for (Connection connection : connections) {
                connection.close();
            }
            connections.clear();
        }
    }

    public static Component formatPlayerCount(int online, int max) {
        return Component.literal(online + "/" + max);
    }

    private static final class Connection {
        final ServerData data;
        final Socket socket;
        final Runnable onPingComplete;
        volatile long ping;
        volatile boolean done;

        Connection(ServerData data, Socket socket, Runnable onPingComplete) {
            this.data = data;
            this.socket = socket;
            this.onPingComplete = onPingComplete;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
