// Stand-in for Fabric API's ScreenMouseEvents: per-screen events asked before a click or scroll reaches the screen.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.impl.client.screen.ScreenExtensions;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public final class ScreenMouseEvents {
    private ScreenMouseEvents() {
    }

    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return ScreenExtensions.get(screen).allowMouseClick;
    }

    public static Event<AllowMouseScroll> allowMouseScroll(Screen screen) {
        return ScreenExtensions.get(screen).allowMouseScroll;
    }

    public interface AllowMouseClick {
        /** false keeps the click from the screen. */
        boolean allowMouseClick(Screen screen, MouseButtonEvent event);
    }

    public interface AllowMouseScroll {
        /** false keeps the scroll from the screen. */
        boolean allowMouseScroll(Screen screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount);
    }
}
