/*
 * Client entry point that wires screen and connection events so the player is steered to a
 * DesktopScreen instead of vanilla menus. At start it asks IasIntegration to switch off two of its
 * config flags and lets TitleScreenHandler register its own events. After that, each initialized
 * TitleScreen loses its Realms notification subscreen and any IAS and Mod Menu widgets.
 * Disconnecting from a server, or a JoinMultiplayerScreen finishing init, opens a fresh
 * DesktopScreen with no parent. The private helpers build a row of square buttons around the
 * screen centre.
 */
package com.galtafen

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.fabricmc.fabric.api.client.screen.v1.Screens
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
import net.minecraft.client.gui.screens.options.OptionsScreen
import net.minecraft.network.chat.Component

object GaltaFenMod : ClientModInitializer {

    const val MOD_ID = "galtafen"
    const val MOD_NAME = "Desktop-Gui"
    const val MOD_VERSION = "1.1.0"

    override fun onInitializeClient() {
        println("[$MOD_ID] $MOD_NAME v.$MOD_VERSION initializing (Kotlin + Fabric)!")

        // Called once during client start, before any screen event has fired, so the config change
        // is already in place when the first title screen initializes.
        IasIntegration.disableTitleScreenUi()
        // The title menu (Play, Settings, Exit, Background, Edit) replaces the vanilla buttons.
        TitleScreenHandler.registerEvents()

        // AFTER_INIT fires after a screen has added its widgets, so removals here act on the
        // finished widget list; it fires again on every re-init, such as a window resize.
        ScreenEvents.AFTER_INIT.register { client, screen, _, _ ->
            if (screen is TitleScreen) {
                removeRealmsNotificationIcons(screen)
                IasIntegration.removeFromTitleScreen(screen)
                ModMenuIntegration.removeFromTitleScreen(screen)
            }
        }

        ClientPlayConnectionEvents.DISCONNECT.register { _, client ->
            client.execute {
                // Skips the swap when a DesktopScreen is already open, so that screen isn't
                // replaced by a new instance.
                if (client.gui.screen() !is DesktopScreen) {
                    client.gui.setScreen(DesktopScreen(null))
                }
            }
        }

        // The vanilla multiplayer screen is always replaced by the desktop screen
        ScreenEvents.AFTER_INIT.register { client, screen, _, _ ->
            if (screen is JoinMultiplayerScreen) {
                // Replacing the screen during its own AFTER_INIT means the multiplayer list is
                // never shown; the null parent matches the disconnect path.
                client.gui.setScreen(DesktopScreen(null))
            }
        }
    }

    /**
     * Drops the title screen's Realms notification subscreen by reflecting on its private field.
     * It calls the subscreen's removed() hook first, then nulls the field. Any reflection failure,
     * such as the field name not existing at runtime, is swallowed and the title screen is left as
     * it was.
     */
    private fun removeRealmsNotificationIcons(screen: TitleScreen) {
        try {
            val field = TitleScreen::class.java.getDeclaredField("realmsNotificationsScreen")
            field.isAccessible = true
            val notifications = field.get(screen)
            notifications?.let {
                it.javaClass.getMethod("removed").invoke(it)
            }
            field.set(screen, null)
        } catch (e: Exception) {}
    }

    /**
     * Removes every Button from the title screen and adds Settings, Play and Exit as 90-pixel
     * squares on one row. Play is centred and the other two sit 120 pixels to either side. For
     * example, width 854 gives x values 262, 382 and 502, leaving 30-pixel gaps.
     */
    private fun replaceMultiplayerButton(screen: TitleScreen, client: Minecraft) {
        val widgets = Screens.getWidgets(screen)
        val it = widgets.iterator()
        // Removing through the iterator lets Buttons be dropped while walking the live list
        // without a concurrent modification error.
        while (it.hasNext()) {
            val widget = it.next()
            if (widget is Button) {
                it.remove()
            }
        }

        val btnSize = 90
        val spacing = 120
        val centerY = screen.height / 2 - btnSize / 2

        val playX = screen.width / 2 - btnSize / 2
        val settingsX = screen.width / 2 - spacing - btnSize / 2
        val exitX = screen.width / 2 + spacing - btnSize / 2

        widgets.add(
            createSquareButton(btnSize, settingsX, centerY, Component.literal("Settings")) {
                client.gui.setScreen(OptionsScreen(screen, client.options, false))
            }
        )

        widgets.add(
            createSquareButton(btnSize, playX, centerY, Component.literal("Play")) {
                // Passes the title screen as parent, unlike the event hooks, which pass null.
                client.gui.setScreen(DesktopScreen(screen))
            }
        )

        widgets.add(
            createSquareButton(btnSize, exitX, centerY, Component.literal("Exit")) {
                client.stop()
            }
        )
    }

    private fun createSquareButton(
        btnSize: Int,
        x: Int,
        y: Int,
        text: Component,
        onPress: () -> Unit
    ): Button {
        return Button.builder(text) { _ -> onPress() }
            .bounds(x, y, btnSize, btnSize)
            .build()
    }
}
