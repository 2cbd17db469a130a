// Stand-in for Mod Menu's ModMenuApi: a mod's `modmenu` entry point implements it to offer its
// config screen; createModsScreen gives the mods list.
package com.terraformersmc.modmenu.api;

import com.terraformersmc.modmenu.gui.ModsScreen;
import net.minecraft.client.gui.screens.Screen;

public interface ModMenuApi {
    static Screen createModsScreen(Screen previous) {
        return new ModsScreen(previous);
    }

    ConfigScreenFactory<?> getModConfigScreenFactory();
}
