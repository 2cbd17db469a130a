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

/**
 * Main client mod class; replaces the title screen buttons and sends the player
 * to [DesktopScreen] after a disconnect or instead of the server list.
 */
object GaltaFenMod : ClientModInitializer {

    const val MOD_ID = "galtafen"

    override fun onInitializeClient() {
        println("[galtafen] Server Desktop mod initializing (Kotlin + Fabric)!")

        // Register title screen button replacement
        ScreenEvents.AFTER_INIT.register { client, screen, _, _ ->
            if (screen is TitleScreen) {
                replaceMultiplayerButton(screen, client)
            }
        }

        // When the player disconnects from a server, return to desktop
        ClientPlayConnectionEvents.DISCONNECT.register { _, client ->
            client.execute {
                // The check stops an open DesktopScreen from being replaced by a fresh instance
                // when a disconnect happens while it is showing.
                if (client.gui.screen() !is DesktopScreen) {
                    client.gui.setScreen(DesktopScreen(parent = null))
                }
            }
        }

        // Prevent the "Select Server" (JoinMultiplayerScreen) from appearing.
        // Catch it after init and redirect to DesktopScreen.
        ScreenEvents.AFTER_INIT.register { client, screen, _, _ ->
            if (screen is JoinMultiplayerScreen) {
                // The server list is swapped out right after its init, so the player never stays
                // on it. The parent is null, the same as after a disconnect.
                client.gui.setScreen(DesktopScreen(parent = null))
            }
        }
    }

    /**
     * Removes all widgets from the title screen and adds
     * three square buttons: Settings (left), Play (center), Exit (right).
     * Play opens [DesktopScreen]; Exit stops the game.
     */
    private fun replaceMultiplayerButton(screen: TitleScreen, client: Minecraft) {
        val buttons = Screens.getWidgets(screen)

        // Clearing removes every title screen widget, including the vanilla singleplayer and
        // multiplayer buttons, before the three replacements are added.
        buttons.clear()

        // Layout: three square buttons in one row
        val btnSize = 90
        // This is the distance between button centers and must exceed btnSize to keep a gap. Here
        // the gap is 120 - 90 = 30.
        val spacing = 120
        val centerY = screen.height / 2 - btnSize / 2
        // With a screen width of 480, cx is 240, which puts Settings at x = 75, Play at x = 195
        // and Exit at x = 315.
        val cx = screen.width / 2

        val playX     = cx - btnSize / 2
        val playY     = centerY

        val settingsX = cx - spacing - btnSize / 2
        val settingsY = centerY

        val exitX     = cx + spacing - btnSize / 2
        val exitY     = centerY

        // Settings button — far left
        buttons.add(createSquareButton(btnSize, settingsX, settingsY, Component.literal("Settings")) {
            // The title screen is passed as the parent, so leaving the options screen returns to
            // it.
            client.gui.setScreen(OptionsScreen(screen, client.options, false))
        })

        // Play button — center
        buttons.add(createSquareButton(btnSize, playX, playY, Component.literal("Play")) {
            client.gui.setScreen(DesktopScreen(parent = screen))
        })

        // Exit button — far right
        buttons.add(createSquareButton(btnSize, exitX, exitY, Component.literal("Exit")) {
            client.stop()
        })
    }

    private fun createSquareButton(
        btnSize: Int,
        x: Int,
        y: Int,
        text: Component,
        onPress: () -> Unit,
    ): Button {
        val button = Button.builder(text) { onPress() }
            .bounds(x, y, btnSize, btnSize)
            .build()
        return button
    }
}
