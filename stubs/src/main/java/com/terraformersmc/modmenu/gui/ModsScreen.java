// Stand-in for Mod Menu's mods screen: lists the loaded mods; a mod with a `modmenu` entry point gets a
// Config button that opens its config screen. Done or Escape returns to the screen it was opened from.
package com.terraformersmc.modmenu.gui;

import com.terraformersmc.modmenu.api.ModMenuApi;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Unlike Mod Menu's real screen, with its scrollable and searchable list, mods here sit in fixed
 * 24-pixel rows starting at y 40, and nothing scrolls.
 */
public class ModsScreen extends Screen {
    private static final int ROW_TOP = 40;
    private static final int ROW_HEIGHT = 24;

    private final Screen parent;
    private final List<FabricLoader.Mod> mods = FabricLoader.getInstance().getAllMods();

    public ModsScreen(Screen parent) {
        super(Component.literal("Mods"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        Map<String, ModMenuApi> apis = new HashMap<>();
        for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
            apis.put(api.getClass().getName(), api);
        }
        for (int i = 0; i < mods.size(); i++) {
            for (String className : mods.get(i).entrypoints().getOrDefault("modmenu", List.of())) {
                ModMenuApi api = apis.get(className);
                addRenderableWidget(Button.builder(Component.literal("Config"), button -> openConfig(api))
                    .bounds(width / 2 + 90, ROW_TOP + i * ROW_HEIGHT, 60, 20).build());
            }
        }
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
            .bounds(width / 2 - 100, height - 30, 200, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, getTitle(), width / 2, 15, 0xFFFFFFFF);
        for (int i = 0; i < mods.size(); i++) {
            FabricLoader.Mod mod = mods.get(i);
            int y = ROW_TOP + i * ROW_HEIGHT + 6;
            graphics.text(font, mod.name(), width / 2 - 150, y, 0xFFFFFFFF, true);
            graphics.text(font, mod.id(), width / 2 - 150 + font.width(mod.name()) + 8, y, 0xFF808080, true);
        }
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    private void openConfig(ModMenuApi api) {
        minecraft.gui.setScreen(api.getModConfigScreenFactory().create(this));
    }
}
