// Stand-in for Minecraft's WorldOpenFlows: opens a save of saves/. No world is loaded: the plain
// ConnectScreen stands for the world being played, and leaving it with Escape disconnects, as leaving a
// world does in the game. A save whose level.dat cannot be read is not opened; onCancel runs.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.network.chat.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldOpenFlows {
    private static final Logger LOGGER = LoggerFactory.getLogger(WorldOpenFlows.class);

    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void openWorld(String levelId, Runnable onCancel) {
        String levelName;
        try {
            levelName = minecraft.levelSource.readLevelName(levelId);
        } catch (IOException e) {
            LOGGER.warn("Failed to open world {}", levelId, e);
            onCancel.run();
            return;
        }
        minecraft.gui.setScreen(new ConnectScreen(Component.literal("Playing " + levelName)));
    }
}
