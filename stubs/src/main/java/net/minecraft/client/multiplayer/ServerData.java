// Stand-in for Minecraft's ServerData: one server entry (name, address and what its last ping
// told), as the server list and the status pinger fill it.
package net.minecraft.client.multiplayer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;

public class ServerData {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    public String name;
    public String ip;
    public Component motd;
    public Component version;
    public long ping;
    public int protocol;
    public ServerStatus.Players players;
    private byte[] iconBytes;
    private State state;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
    }

    public byte[] getIconBytes() {
        return iconBytes;
    }

    public void setIconBytes(byte[] iconBytes) {
        this.iconBytes = iconBytes;
    }

    public State state() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /** The bytes when they are a PNG image with a size in its header, else null. */
    public static byte[] validateIcon(byte[] bytes) {
        if (bytes.length < 24 || !Arrays.equals(Arrays.copyOf(bytes, 8), PNG_SIGNATURE)) return null;
        ByteBuffer header = ByteBuffer.wrap(bytes, 16, 8);
        return header.getInt() > 0 && header.getInt() > 0 ? bytes : null;
    }

    public enum Type {
        OTHER
    }

    public enum State {
        PINGING,
        UNREACHABLE,
        INCOMPATIBLE,
        SUCCESSFUL
    }
}
