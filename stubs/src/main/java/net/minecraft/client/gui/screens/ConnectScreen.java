// Stand-in for Minecraft's ConnectScreen. No game server is joined: the screen shows "Connecting to
// host:port" and stands for the time spent on that server; leaving it with Escape disconnects, as
// leaving a server does in the game. WorldOpenFlows shows the same screen for a world being played.
package net.minecraft.client.gui.screens;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    public ConnectScreen(Component title) {
        super(title);
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data, boolean quickPlay, Object transferState) {
        minecraft.gui.setScreen(new ConnectScreen(Component.literal("Connecting to " + address)));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, getTitle(), width / 2, height / 2 - 4, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, minecraft);
        super.onClose();
    }
}
