// Stand-in for Minecraft's client: the game directory, options, font, open screen (gui), textures, world storage,
// the window, and the render thread's task queue. The constructor opens no window, so tests can build one.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.level.storage.LevelStorageSource;

public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    public final Options options;
    public final Font font;
    public final Gui gui;
    public final TextureManager textureManager;
    public final LevelStorageSource levelSource;
    public final MouseHandler mouseHandler;
    public final KeyboardHandler keyboardHandler;
    private final Window window = new Window();
    private final Thread renderThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        gameDirectory.mkdirs();
        this.options = new Options();
        this.font = new Font();
        this.gui = new Gui(this);
        this.textureManager = new TextureManager();
        this.levelSource = new LevelStorageSource(gameDirectory.toPath().resolve("saves"));
        this.mouseHandler = new MouseHandler(this);
        this.keyboardHandler = new KeyboardHandler(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    /** Queues the task for the render thread, which runs it at the start of the next frame. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, including those they queue. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == renderThread;
    }

    /** Ends the game: the launcher closes the window after the current frame. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
