// Stand-in for Realms' notifications screen, which the title screen keeps in its realmsNotificationsScreen field.
// Realms is not rebuilt, so it has nothing to show.
package com.mojang.realmsclient.gui.screens;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class RealmsNotificationsScreen extends Screen {
    public RealmsNotificationsScreen() {
        super(Component.literal(""));
    }
}
