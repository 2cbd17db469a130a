// Stand-in for Minecraft's SplashRenderer: the yellow splash text beside the title.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class SplashRenderer {
    private final String splash;

    public SplashRenderer(String splash) {
        this.splash = splash;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int screenWidth, Font font) {
        // Drawn flat and still here; the game tilts the splash and makes it pulse.
        graphics.centeredText(font, Component.literal(splash), screenWidth / 2 + 90, 52, 0xFFFFFF00);
    }
}
