/*
 * Builds an options screen with one toggle button per wallpaper sync setting and a done button
 * that returns to the parent screen. init reads the shared settings object once. Each button's
 * closure flips one field on that same object, then persist saves it to the config directory and
 * resets sync for both background slots. Labels are rebuilt from the getter after every press, so
 * the text follows the stored flag.
 */
package com.galtafen

import java.io.File

import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class WallpaperEngineConfigScreen(private val parent: Screen) : Screen(Component.translatable("galtafen.config.title")) {
    override fun init() {
        super.init()
        val settings = settings()
        // Centers a 300-wide column: on a 640-wide screen x is 320 - 150 = 170.
        val x = width / 2 - 150
        var y = 40
        val w = 300
        val gap = 24
        addRenderableWidget(
            flagButton(x, y, w, "galtafen.config.we_sync", { settings.syncEnabled }) { settings.syncEnabled = !settings.syncEnabled; persist(settings) },
        )
        y += gap
        addRenderableWidget(
            flagButton(x, y, w, "galtafen.config.we_desktop", { settings.applyToDesktop }) { settings.applyToDesktop = !settings.applyToDesktop; persist(settings) },
        )
        y += gap
        addRenderableWidget(
            flagButton(x, y, w, "galtafen.config.we_title", { settings.applyToTitle }) { settings.applyToTitle = !settings.applyToTitle; persist(settings) },
        )
        y += gap
        addRenderableWidget(
            flagButton(x, y, w, "galtafen.config.loop_videos", { settings.loopVideos }) { settings.loopVideos = !settings.loopVideos; persist(settings) },
        )
        y += gap
        addRenderableWidget(
            flagButton(x, y, w, "galtafen.config.live_capture", { settings.liveCapture }) { settings.liveCapture = !settings.liveCapture; persist(settings) },
        )
        // The doubled gap leaves one empty row: the fifth toggle sits at 40 + 4 * 24 = 136, and
        // the done button at 136 + 48 = 184.
        y += gap * 2
        addRenderableWidget(Button.builder(Component.translatable("gui.done")) { onClose() }
            .bounds(x, y, w, 20).build())
    }

    override fun onClose() {
        minecraft?.gui?.setScreen(parent)
    }

    // Toggle button whose label shows the current on/off state and refreshes after each press.
    private fun flagButton(
        x: Int, y: Int, w: Int,
        key: String,
        getter: () -> Boolean,
        toggle: () -> Unit,
    ): Button {
        return Button.builder(label(key, getter())) { toggle(); it.setMessage(label(key, getter())) }
            .bounds(x, y, w, 20).build()
    }

    private fun label(key: String, on: Boolean): Component {
        return Component.translatable(key).append(": ").append(Component.translatable(if (on) "options.on" else "options.off"))
    }

    /**
     * Runs after every flip, and reset is called for both DESKTOP and TITLE no matter which flag
     * changed.
     */
    private fun persist(settings: WallpaperEngineSettings) {
        settings.save(configDir())
        WallpaperEngineSync.reset(BackgroundSlot.DESKTOP)
        WallpaperEngineSync.reset(BackgroundSlot.TITLE)
    }

    private fun settings(): WallpaperEngineSettings = WallpaperEngineSettings.get(configDir())

    /**
     * mkdirs runs on each call, so both loading and saving find the directory in place; the !!
     * requires the screen to be attached to a client when this runs.
     */
    private fun configDir(): File = File(minecraft!!.gameDirectory, "config/galtafen").also { it.mkdirs() }
}
