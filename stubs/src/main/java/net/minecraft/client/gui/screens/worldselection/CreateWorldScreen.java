// Stand-in for Minecraft's CreateWorldScreen: asks the world's name, writes saves/<name>/level.dat
// (gzip-compressed NBT, Data.LevelName = name) and plays the new world; Cancel or Escape runs the
// cancel action instead. No terrain is generated.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateWorldScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateWorldScreen.class);
    private static final String DEFAULT_NAME = "New World";

    private final Runnable onCancel;
    private EditBox nameEdit;

    private CreateWorldScreen(Runnable onCancel) {
        super(Component.literal("Create New World"));
        this.onCancel = onCancel;
    }

    public static void openFresh(Minecraft minecraft, Runnable onCancel) {
        minecraft.gui.setScreen(new CreateWorldScreen(onCancel));
    }

    @Override
    protected void init() {
        String name = nameEdit == null ? DEFAULT_NAME : nameEdit.getValue();
        // Only the name is asked here; the game's screen also has tabs for game mode, difficulty
        // and world settings.
        nameEdit = new EditBox(font, width / 2 - 100, height / 2 - 30, 200, 20, Component.literal("World Name"));
        nameEdit.setValue(name);
        addRenderableWidget(nameEdit);
        setFocused(nameEdit);
        addRenderableWidget(Button.builder(Component.literal("Create"), button -> create())
            .bounds(width / 2 - 100, height / 2, 98, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> onClose())
            .bounds(width / 2 + 2, height / 2, 98, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, getTitle(), width / 2, height / 2 - 60, 0xFFFFFFFF);
        graphics.text(font, "World Name", width / 2 - 100, height / 2 - 42, 0xFFA0A0A0, true);
    }

    @Override
    public void onClose() {
        onCancel.run();
    }

    private void create() {
        String name = nameEdit.getValue().isBlank() ? DEFAULT_NAME : nameEdit.getValue().trim();
        String levelId = freeLevelId(name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_"));
        try {
            Path dir = minecraft.levelSource.getLevelPath(levelId);
            Files.createDirectories(dir);
            CompoundTag data = new CompoundTag();
            data.putString("LevelName", name);
            CompoundTag level = new CompoundTag();
            level.put("Data", data);
            // This level.dat holds nothing but the name; the game writes full world data with it.
            NbtIo.writeCompressed(level, dir.resolve("level.dat"));
        } catch (IOException e) {
            LOGGER.error("Failed to create world {}", name, e);
            onCancel.run();
            return;
        }
        minecraft.createWorldOpenFlows().openWorld(levelId, onCancel);
    }

    /** The folder name, or with " (2)", " (3)"... added when saves/ already holds that folder. */
    private String freeLevelId(String base) {
        String levelId = base;
        for (int n = 2; Files.exists(minecraft.levelSource.getLevelPath(levelId)); n++) {
            levelId = base + " (" + n + ")";
        }
        return levelId;
    }
}
