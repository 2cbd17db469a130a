/*
 * Optional bridge to Mod Menu, used only through reflection and guarded by a FabricLoader check in
 * every public method. removeFromTitleScreen deletes widgets identified as Mod Menu's from both
 * widget lists of a title screen. openModsScreen asks the Mod Menu API for its mods screen, with
 * the current screen as parent, and switches to it. createModsButton wraps that call in a square
 * button. Failures while opening are logged as warnings; failures during removal are logged at
 * debug level.
 */
package com.galtafen

import net.fabricmc.fabric.api.client.screen.v1.Screens
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.network.chat.Component
import org.slf4j.LoggerFactory

object ModMenuIntegration {
    private val LOGGER = LoggerFactory.getLogger("galtafen/modmenu")
    private const val MODMENU_MOD_ID = "modmenu"

    val isLoaded: Boolean
        get() = FabricLoader.getInstance().isModLoaded(MODMENU_MOD_ID)

    fun removeFromTitleScreen(screen: TitleScreen) {
        if (!isLoaded) return
        removeModMenuWidgets(screen)
    }

    private fun removeModMenuWidgets(screen: Screen) {
        try {
            val widgets = Screens.getWidgets(screen)
            // Same two-list removal as the IAS bridge: Fabric's widget list first, then children()
            // when it is mutable.
            widgets.removeIf { widget -> isModMenuWidget(widget) }

            val children = screen.children()
            if (children is MutableList<*>) {
                @Suppress("UNCHECKED_CAST")
                (children as MutableList<Any>).removeIf { child ->
                    isModMenuWidget(child)
                }
            }
        } catch (e: Exception) {
            LOGGER.debug("Failed to remove Mod Menu widgets: {}", e.message)
        }
    }

    // Matches by the package of the widget's class first, then by its label
    private fun isModMenuWidget(widget: Any): Boolean {
        // The package check needs no reflective call, so it runs first. A class without a package
        // yields an empty string and goes on to the label tests.
        val pkg = widget.javaClass.`package`?.name ?: ""

        if (pkg.contains("terraformersmc.modmenu")) return true

        try {
            val messageMethod = widget.javaClass.methods.firstOrNull { it.name == "getMessage" && it.parameterCount == 0 }
            val message = messageMethod?.invoke(widget)?.toString() ?: ""

            if (message.contains("modmenu", ignoreCase = true)) return true
            // An exact, case-insensitive match, so a label such as Mods (12) is not caught by this
            // test.
            if (message.equals("Mods", ignoreCase = true)) return true
            if (message.contains("Моды", ignoreCase = true)) return true
        } catch (e: Exception) {}

        return false
    }

    fun openModsScreen(screen: Screen, client: Minecraft) {
        if (!isLoaded) return
        try {
            val modMenuApiClass = Class.forName("com.terraformersmc.modmenu.api.ModMenuApi")
            val method = modMenuApiClass.getMethod("createModsScreen", Screen::class.java)
            // Invoking with a null receiver requires createModsScreen to be static. A failed cast
            // to Screen ends in the catch like any lookup failure.
            val modsScreen = method.invoke(null, screen) as Screen
            client.gui.setScreen(modsScreen)
        } catch (e: Exception) {
            LOGGER.warn("Failed to open Mod Menu: {}", e.message)
        }
    }

    fun createModsButton(screen: Screen, client: Minecraft, label: String, x: Int, y: Int, size: Int): Button? {
        if (!isLoaded) return null
        // The button is built without touching Mod Menu's classes. Reflection happens only on
        // press, and if it fails openModsScreen logs a warning and the current screen stays open.
        return Button.builder(Component.literal(label)) { _ ->
            openModsScreen(screen, client)
        }.bounds(x, y, size, size).build()
    }
}
