// Stand-in for Minecraft's ServerStatus (what a server reports when pinged); the mod uses only
// its player count.
package net.minecraft.network.protocol.status;

public final class ServerStatus {
    private ServerStatus() {
    }

    public record Players(int online, int max) {
    }
}
