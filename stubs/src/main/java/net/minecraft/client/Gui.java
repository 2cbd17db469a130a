// Stand-in for the part of Minecraft's client GUI that holds the open screen: setScreen closes the old screen
// (removed, then Fabric's remove event) and lays out the new one; with no world loaded, null means the title
// screen. It also ticks and draws the open screen for the launcher.
package net.minecraft.client;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;

    Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen next) {
        if (next == null) {
            next = new TitleScreen();
        }
        Screen old = screen;
        if (old != null) {
            old.removed();
            ScreenEvents.remove(old).invoker().onRemove(old);
        }
        screen = next;
        next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    /** Lays the open screen out again for a new window size. */
    public void resize(int width, int height) {
        if (screen != null) {
            screen.init(width, height);
        }
    }

    public void tick() {
        if (screen != null) {
            screen.tick();
        }
    }

    /** Draws the open screen, then runs its after-render listeners. */
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        Screen current = screen;
        if (current != null) {
            current.extractRenderState(graphics, mouseX, mouseY, delta);
            ScreenEvents.afterRender(current).invoker().afterRender(current, graphics, mouseX, mouseY, delta);
        }
    }
}
