// Stand-in for Minecraft's Window: the game window's GLFW handle and size. GUI scale is 1, so the GUI-scaled size
// is the window size. Until the launcher opens a window the handle is 0 and the size 854x480.
package com.mojang.blaze3d.platform;

public final class Window {
    private long handle;
    private int width = 854;
    private int height = 480;

    public long handle() {
        return handle;
    }

    public int getGuiScaledWidth() {
        return width;
    }

    public int getGuiScaledHeight() {
        return height;
    }

    /** Called by the launcher once the GLFW window exists. */
    public void setHandle(long handle) {
        this.handle = handle;
    }

    /** Called by the launcher when the window is resized. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
