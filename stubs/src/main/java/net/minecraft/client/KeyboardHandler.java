// Stand-in for Minecraft's KeyboardHandler: key presses (after Fabric's per-screen allow event) and typed
// characters go to the open screen.
package net.minecraft.client;

import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private final Minecraft minecraft;

    KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key press or repeat. */
    public void keyPress(int key, int scancode, int modifiers) {
        Screen screen = minecraft.gui.screen();
        KeyEvent event = new KeyEvent(key);
        if (screen != null && ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(screen, event)) {
            screen.keyPressed(event);
        }
    }

    public void charTyped(int codepoint) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            for (char c : Character.toChars(codepoint)) {
                screen.charTyped(c);
            }
        }
    }
}
