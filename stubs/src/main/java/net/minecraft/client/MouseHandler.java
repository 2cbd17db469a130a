// Stand-in for Minecraft's MouseHandler: turns window mouse input into calls on the open screen. Fabric's
// per-screen allow events are asked first; a second press of the same button within 250 ms is a double click;
// moving with a button held drags.
package net.minecraft.client;

import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * With no screen open the move is dropped here; the game instead turns the player's view while the
 * mouse is grabbed.
 */
public class MouseHandler {
    private static final long DOUBLE_CLICK_MS = 250;
    private final Minecraft minecraft;
    private double x;
    private double y;
    private int heldButton = -1;
    private int lastPressButton = -1;
    private long lastPressTime;

    MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return x;
    }

    public double ypos() {
        return y;
    }

    public void onMove(double newX, double newY) {
        double dx = newX - x;
        double dy = newY - y;
        x = newX;
        y = newY;
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            return;
        }
        // Window positions reach the screen unscaled here; the game first divides them down to
        // GUI-scaled coordinates.
        screen.mouseMoved(x, y);
        if (heldButton != -1) {
            screen.mouseDragged(new MouseButtonEvent(x, y, heldButton), dx, dy);
        }
    }

    public void onPress(int button) {
        long now = System.currentTimeMillis();
        boolean doubleClick = button == lastPressButton && now - lastPressTime < DOUBLE_CLICK_MS;
        lastPressButton = button;
        lastPressTime = now;
        heldButton = button;
        Screen screen = minecraft.gui.screen();
        MouseButtonEvent event = new MouseButtonEvent(x, y, button);
        if (screen != null && ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, event)) {
            screen.mouseClicked(event, doubleClick);
        }
    }

    public void onRelease(int button) {
        if (button == heldButton) {
            heldButton = -1;
        }
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.mouseReleased(new MouseButtonEvent(x, y, button));
        }
    }

    public void onScroll(double horizontal, double vertical) {
        Screen screen = minecraft.gui.screen();
        if (screen != null && ScreenMouseEvents.allowMouseScroll(screen).invoker().allowMouseScroll(screen, x, y, horizontal, vertical)) {
            screen.mouseScrolled(x, y, horizontal, vertical);
        }
    }
}
