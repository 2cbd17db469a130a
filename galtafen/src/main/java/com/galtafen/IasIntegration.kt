/*
 * Optional bridge to the In-Game Account Switcher mod, reached only through reflection, so it runs
 * whether or not that mod is present. Each of the three public methods checks isLoaded first and
 * returns early when the mod is absent. disableTitleScreenUi clears two static config booleans,
 * removeFromTitleScreen strips matching widgets from a title screen, and createAccountButton
 * builds a square button that opens the mod's account screen. Reflection failures are logged, not
 * thrown.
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

object IasIntegration {
    private val LOGGER = LoggerFactory.getLogger("galtafen/ias")
    private const val IAS_MOD_ID = "ias"

    /**
     * Asked of FabricLoader on every access rather than cached.
     */
    val isLoaded: Boolean
        get() = FabricLoader.getInstance().isModLoaded(IAS_MOD_ID)

    fun disableTitleScreenUi() {
        if (!isLoaded) return

        try {
            // The fields are set with a null receiver, so each must be a public static boolean. A
            // missing class or field, or a type mismatch, ends in the catch and the warning.
            val configClass = Class.forName("ru.vidtu.ias.config.IASConfig")
            val titleButtonField = configClass.getField("titleButton")
            titleButtonField.setBoolean(null, false)

            val titleTextField = configClass.getField("titleText")
            titleTextField.setBoolean(null, false)
        } catch (e: Exception) {
            LOGGER.warn("Failed to disable IAS title screen UI: {}", e.message)
        }
    }

    fun removeFromTitleScreen(screen: TitleScreen) {
        if (!isLoaded) return
        removeIasWidgets(screen)
    }

    private fun removeIasWidgets(screen: Screen) {
        try {
            val widgets = Screens.getWidgets(screen)
            // Cleans both the Fabric widget list and the screen's children list, since a screen
            // tracks its widgets in each.
            widgets.removeIf { widget -> isIasWidget(widget) }

            val children = screen.children()
            // children() is typed as read-only, so removal is tried only when the runtime object
            // is actually a MutableList; otherwise this step is skipped.
            if (children is MutableList<*>) {
                @Suppress("UNCHECKED_CAST")
                (children as MutableList<Any>).removeIf { child ->
                    isIasWidget(child)
                }
            }
        } catch (e: Exception) {
            LOGGER.debug("Failed to remove IAS widgets: {}", e.message)
        }
    }

    // Matches by the widget's label first, then by the package of its class
    private fun isIasWidget(widget: Any): Boolean {
        try {
            // Finds getMessage by name at runtime, so any type with a no-argument getMessage can
            // be checked. Objects without it give an empty message and fall through to the package
            // test.
            val messageMethod = widget.javaClass.methods.firstOrNull { it.name == "getMessage" && it.parameterCount == 0 }
            val message = messageMethod?.invoke(widget)?.toString() ?: ""

            if (message.contains("In-Game Account Switcher", ignoreCase = true)) return true
            // A label holding a raw key such as one beginning with ias. also counts; the match can
            // sit anywhere in the text.
            if (message.contains("ias.", ignoreCase = true)) return true
        } catch (e: Exception) {}

        // Fallback for widgets whose label didn't match or whose getMessage threw. A class with no
        // package gives an empty string and returns false.
        val pkg = widget.javaClass.`package`?.name ?: ""
        return pkg.contains("vidtu.ias") || pkg.contains("ru.vidtu.ias")
    }

    fun createAccountButton(screen: Screen, client: Minecraft, label: String, x: Int, y: Int, size: Int): Button? {
        if (!isLoaded) return null

        return try {
            val accountScreenClass = Class.forName("ru.vidtu.ias.screen.AccountScreen")

            // Only the class lookup above is covered by the catch, so a missing class returns
            // null. The constructor is looked up on each press inside the click handler, outside
            // this try.
            Button.builder(Component.literal(label)) { _ ->
                val constructor = accountScreenClass.getConstructor(Screen::class.java)
                val iasScreen = constructor.newInstance(screen)
                client.gui.setScreen(iasScreen as Screen)
            }.bounds(x, y, size, size).build()
        } catch (e: Exception) {
            LOGGER.warn("Failed to create IAS account button: {}", e.message)
            null
        }
    }
}
