// Stand-in for Minecraft's ServerAddress: a host and port parsed from "host", "host:port" or
// "[ipv6]:port"; the port defaults to 25565.
package net.minecraft.client.multiplayer.resolver;

public final class ServerAddress {
    private static final int DEFAULT_PORT = 25565;

    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static ServerAddress parseString(String address) {
        String text = address.trim();
        String host = text;
        String port = null;
        if (text.startsWith("[") && text.contains("]")) {
            host = text.substring(1, text.indexOf(']'));
            String rest = text.substring(text.indexOf(']') + 1);
            if (rest.startsWith(":")) port = rest.substring(1);
        } else if (text.indexOf(':') >= 0 && text.indexOf(':') == text.lastIndexOf(':')) {
            host = text.substring(0, text.indexOf(':'));
            port = text.substring(text.indexOf(':') + 1);
        }
        try {
            return new ServerAddress(host, port == null ? DEFAULT_PORT : Integer.parseInt(port));
        } catch (NumberFormatException e) {
            // A port that is not a number gives the whole text as host with port 25565 here; the
            // game's parser returns an invalid address instead.
            return new ServerAddress(text, DEFAULT_PORT);
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
    }
}
