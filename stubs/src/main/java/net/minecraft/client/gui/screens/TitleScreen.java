// Stand-in for Minecraft's TitleScreen: the vanilla main menu (title, splash, Multiplayer, Options, Quit Game)
// that the mod rebuilds. It keeps a splash and a Realms notifications screen in private fields.
package net.minecraft.client.gui.screens;

import com.mojang.realmsclient.gui.screens.RealmsNotificationsScreen;
import net.minecraft.SharedConstants;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    private SplashRenderer splash;
    private RealmsNotificationsScreen realmsNotificationsScreen;

    public TitleScreen() {
        this(false);
    }

    /** fading: the game fades the menu in; the stand-in shows it at once. */
    public TitleScreen(boolean fading) {
        super(Component.literal("Title Screen"));
    }

    @Override
    protected void init() {
        if (splash == null) {
            // The splash is always the version name plus "!" here; the game picks one from its
            // list of splashes.
            splash = new SplashRenderer(SharedConstants.getCurrentVersion().name() + "!");
        }
        if (realmsNotificationsScreen == null) {
            realmsNotificationsScreen = new RealmsNotificationsScreen();
        }
        int y = height / 4 + 48;
        // Only Multiplayer, Options and Quit Game are built here; the game's menu also has
        // Singleplayer, Realms and further buttons.
        addRenderableWidget(Button.builder(Component.literal("Multiplayer"),
                b -> minecraft.gui.setScreen(new JoinMultiplayerScreen(this)))
            .bounds(width / 2 - 100, y + 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Options..."),
                b -> minecraft.gui.setScreen(new OptionsScreen(this, minecraft.options, false)))
            .bounds(width / 2 - 100, y + 72 + 12, 98, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Quit Game"), b -> minecraft.stop())
            .bounds(width / 2 + 2, y + 72 + 12, 98, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // Plain text stands in for the game's logo image.
        graphics.centeredText(font, Component.literal("M I N E C R A F T"), width / 2, 40, 0xFFFFFFFF);
        if (splash != null) {
            splash.extractRenderState(graphics, width, font);
        }
        graphics.text(font, "Minecraft " + SharedConstants.getCurrentVersion().name(), 2, height - 10, 0xFFFFFFFF, true);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height / 2, 0xFF6E9ED8);
        graphics.fill(0, height / 2, width, height, 0xFF4C7A3A);
    }

    @Override
    public void removed() {
        if (realmsNotificationsScreen != null) {
            realmsNotificationsScreen.removed();
        }
    }
}
