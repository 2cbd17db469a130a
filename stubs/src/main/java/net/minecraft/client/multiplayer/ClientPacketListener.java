// Stand-in for Minecraft's ClientPacketListener, the connection to a server while playing. No game protocol is
// rebuilt, so it has no members; disconnect events pass it on.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
