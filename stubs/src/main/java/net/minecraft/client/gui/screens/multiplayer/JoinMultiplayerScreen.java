// Stand-in for Minecraft's JoinMultiplayerScreen (the server list); the mod replaces it as soon as it opens, so it
// has only its title.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class JoinMultiplayerScreen extends Screen {
    public JoinMultiplayerScreen(Screen lastScreen) {
        super(Component.literal("Play Multiplayer"));
    }
}
