// Stand-in for Fabric API's per-screen event storage (the real one hangs off Screen through a mixin): each screen
// gets a fresh set of events at every init.
package net.fabricmc.fabric.impl.client.screen;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenExtensions {
    private static final Map<Screen, ScreenExtensions> BY_SCREEN = Collections.synchronizedMap(new WeakHashMap<>());

    public final Event<ScreenEvents.AfterRender> afterRender = new Event<>(listeners -> (screen, graphics, mouseX, mouseY, delta) -> {
        for (ScreenEvents.AfterRender listener : listeners) {
            listener.afterRender(screen, graphics, mouseX, mouseY, delta);
        }
    });
    public final Event<ScreenEvents.Remove> remove = new Event<>(listeners -> screen -> {
        for (ScreenEvents.Remove listener : listeners) {
            listener.onRemove(screen);
        }
    });
    public final Event<ScreenKeyboardEvents.AllowKeyPress> allowKeyPress = new Event<>(listeners -> (screen, event) -> {
        for (ScreenKeyboardEvents.AllowKeyPress listener : listeners) {
            if (!listener.allowKeyPress(screen, event)) {
                return false;
            }
        }
        return true;
    });
    public final Event<ScreenMouseEvents.AllowMouseClick> allowMouseClick = new Event<>(listeners -> (screen, event) -> {
        for (ScreenMouseEvents.AllowMouseClick listener : listeners) {
            if (!listener.allowMouseClick(screen, event)) {
                return false;
            }
        }
        return true;
    });
    public final Event<ScreenMouseEvents.AllowMouseScroll> allowMouseScroll = new Event<>(listeners -> (screen, mouseX, mouseY, horizontal, vertical) -> {
        for (ScreenMouseEvents.AllowMouseScroll listener : listeners) {
            if (!listener.allowMouseScroll(screen, mouseX, mouseY, horizontal, vertical)) {
                return false;
            }
        }
        return true;
    });

    public static ScreenExtensions get(Screen screen) {
        // Asking for a screen's events before its init creates an empty set here. Fabric API
        // instead throws IllegalStateException for a screen that has not been initialised.
        return BY_SCREEN.computeIfAbsent(screen, s -> new ScreenExtensions());
    }

    /** Replaces the screen's events with new ones that have no listeners. */
    public static void reset(Screen screen) {
        BY_SCREEN.put(screen, new ScreenExtensions());
    }
}
