// Stand-in for Fabric API's ScreenKeyboardEvents: a per-screen event asked before a key press reaches the screen.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.impl.client.screen.ScreenExtensions;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

public final class ScreenKeyboardEvents {
    private ScreenKeyboardEvents() {
    }

    public static Event<AllowKeyPress> allowKeyPress(Screen screen) {
        return ScreenExtensions.get(screen).allowKeyPress;
    }

    public interface AllowKeyPress {
        /** false keeps the key press from the screen. */
        boolean allowKeyPress(Screen screen, KeyEvent event);
    }
}
