// Stand-in for Minecraft's Options: the game settings the mod reads.
package net.minecraft.client;

public class Options {
    private boolean useNativeTransport = true;

    public boolean useNativeTransport() {
        return useNativeTransport;
    }
}
