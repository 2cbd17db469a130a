// Stand-in for Minecraft's client launcher: builds the client for --gameDir (default "run"), starts every mod's
// "client" entry point, opens the title screen, and runs the game loop in an 854x480 GLFW window. Each frame runs
// the queued tasks, ticks the screen 20 times a second, draws it into an image (GUI scale 1) and shows that image.
package net.minecraft.client.main;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;

public final class Main {
    private static final long TICK_NANOS = 50_000_000L;

    private Main() {
    }

    public static void main(String[] args) {
        // AWT only draws into images here; the window belongs to GLFW.
        System.setProperty("java.awt.headless", "true");
        // The game's launcher defaults --gameDir to the working directory; this stub defaults to
        // run and reads only --gameDir, ignoring every other argument.
        File gameDir = new File("run");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = new File(args[i + 1]);
            }
        }
        Minecraft minecraft = new Minecraft(gameDir);
        long window = openWindow(minecraft);
        for (ClientModInitializer initializer : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            initializer.onInitializeClient();
        }
        minecraft.gui.setScreen(new TitleScreen());
        run(minecraft, window);
        glfwDestroyWindow(window);
        glfwTerminate();
        System.exit(0);
    }

    private static long openWindow(Minecraft minecraft) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!glfwInit()) {
            throw new IllegalStateException("GLFW cannot start (no display?)");
        }
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        long window = glfwCreateWindow(width, height, "Minecraft " + SharedConstants.getCurrentVersion().name(), 0L, 0L);
        if (window == 0L) {
            throw new IllegalStateException("GLFW cannot open a window");
        }
        glfwMakeContextCurrent(window);
        GL.createCapabilities();
        glfwSwapInterval(1);
        minecraft.getWindow().setHandle(window);

        glfwSetCursorPosCallback(window, (w, x, y) -> minecraft.mouseHandler.onMove(x, y));
        glfwSetMouseButtonCallback(window, (w, button, action, mods) -> {
            if (action == GLFW_PRESS) {
                minecraft.mouseHandler.onPress(button);
            } else if (action == GLFW_RELEASE) {
                minecraft.mouseHandler.onRelease(button);
            }
        });
        glfwSetScrollCallback(window, (w, horizontal, vertical) -> minecraft.mouseHandler.onScroll(horizontal, vertical));
        // Key releases are dropped here; the game's keyboard handler also receives them.
        glfwSetKeyCallback(window, (w, key, scancode, action, mods) -> {
            if (action == GLFW_PRESS || action == GLFW_REPEAT) {
                minecraft.keyboardHandler.keyPress(key, scancode, mods);
            }
        });
        glfwSetCharCallback(window, (w, codepoint) -> minecraft.keyboardHandler.charTyped(codepoint));
        glfwSetWindowSizeCallback(window, (w, newWidth, newHeight) -> {
            if (newWidth > 0 && newHeight > 0) {
                minecraft.getWindow().setSize(newWidth, newHeight);
                minecraft.gui.resize(newWidth, newHeight);
            }
        });
        glfwSetWindowCloseCallback(window, w -> minecraft.stop());
        return window;
    }

    private static void run(Minecraft minecraft, long window) {
        long nextTick = System.nanoTime();
        while (minecraft.isRunning()) {
            glfwPollEvents();
            minecraft.runAllTasks();
            long now = System.nanoTime();
            for (int i = 0; i < 10 && now >= nextTick; i++) {
                minecraft.gui.tick();
                nextTick += TICK_NANOS;
            }
            if (now >= nextTick) {
                nextTick = now + TICK_NANOS;
            }
            float partialTick = 1.0F - (nextTick - now) / (float) TICK_NANOS;
            render(minecraft, window, partialTick);
            glfwSwapBuffers(window);
        }
    }

    /**
     * The game draws the GUI on the GPU; this stub paints each frame in software into an ARGB
     * image at GUI scale 1, then stretches it over the framebuffer with glDrawPixels.
     */
    private static void render(Minecraft minecraft, long window, float partialTick) {
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(image);
        graphics.fill(0, 0, width, height, 0xFF000000);
        int mouseX = (int) minecraft.mouseHandler.xpos();
        int mouseY = (int) minecraft.mouseHandler.ypos();
        minecraft.gui.render(graphics, mouseX, mouseY, partialTick);
        graphics.close();

        int[] framebufferWidth = new int[1];
        int[] framebufferHeight = new int[1];
        glfwGetFramebufferSize(window, framebufferWidth, framebufferHeight);
        glViewport(0, 0, framebufferWidth[0], framebufferHeight[0]);
        glClear(GL_COLOR_BUFFER_BIT);
        // The image's first row is the top; GL fills upwards from the raster position, so the rows are flipped.
        GL14.glWindowPos2i(0, framebufferHeight[0]);
        glPixelZoom(framebufferWidth[0] / (float) width, -framebufferHeight[0] / (float) height);
        int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        glDrawPixels(width, height, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
    }
}
