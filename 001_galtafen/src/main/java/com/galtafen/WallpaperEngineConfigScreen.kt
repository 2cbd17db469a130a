package com.galtafen

import java.io.File

import net.minecraft.class_2561
import net.minecraft.class_4185
import net.minecraft.class_437

/**
 * Settings screen with one on/off toggle per flag, stacked in a centred column, plus a Done button
 * that returns to the screen it was opened from.
 */
class WallpaperEngineConfigScreen(private val parent: class_437) : class_437(class_2561.method_43471("galtafen.config.title")) {
    override fun method_25426() {
        super.method_25426()
        val settings = settings()
        // Centres the 300-wide column: on a 854-wide screen, x = 427 - 150 = 277.
        val x = field_22789 / 2 - 150
        var y = 40
        val w = 300
        val gap = 24
        method_37063(
            flagButton(x, y, w, "galtafen.config.we_sync", { settings.syncEnabled }) { settings.syncEnabled = !settings.syncEnabled; persist(settings) },
        )
        y += gap
        method_37063(
            flagButton(x, y, w, "galtafen.config.we_desktop", { settings.applyToDesktop }) { settings.applyToDesktop = !settings.applyToDesktop; persist(settings) },
        )
        y += gap
        method_37063(
            flagButton(x, y, w, "galtafen.config.we_title", { settings.applyToTitle }) { settings.applyToTitle = !settings.applyToTitle; persist(settings) },
        )
        y += gap
        method_37063(
            flagButton(x, y, w, "galtafen.config.loop_videos", { settings.loopVideos }) { settings.loopVideos = !settings.loopVideos; persist(settings) },
        )
        y += gap
        method_37063(
            flagButton(x, y, w, "galtafen.config.live_capture", { settings.liveCapture }) { settings.liveCapture = !settings.liveCapture; persist(settings) },
        )
        // Leaves an empty row between the last toggle and Done.
        y += gap * 2
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done")) { method_25419() }
            .method_46434(x, y, w, 20).method_46431())
    }

    override fun method_25419() {
        field_22787?.method_1507(parent)
    }

    // Toggle button whose label shows the current on/off state and refreshes after each press.
    private fun flagButton(
        x: Int, y: Int, w: Int,
        key: String,
        getter: () -> Boolean,
        toggle: () -> Unit,
    ): class_4185 {
        // The getter is read again after toggle() so the label shows the new state, not the one
        // before the press.
        val button = class_4185.method_46430(label(key, getter())) { toggle(); (it as class_4185).method_25355(label(key, getter())) }
            .method_46434(x, y, w, 20).method_46431()
        return button
    }

    private fun label(key: String, on: Boolean): class_2561 {
        return class_2561.method_43471(key).method_27693(": ").method_10852(class_2561.method_43471(if (on) "options.on" else "options.off"))
    }

    /**
     * Every toggle writes the file, then resets both background slots so desktop and title pick up
     * the changed flags.
     */
    private fun persist(settings: WallpaperEngineSettings) {
        settings.save(configDir())
        WallpaperEngineSync.reset(BackgroundSlot.DESKTOP)
        WallpaperEngineSync.reset(BackgroundSlot.TITLE)
    }

    private fun settings(): WallpaperEngineSettings = WallpaperEngineSettings.get(configDir())

    /**
     * Requires a client to be set; the folder is created on every call if missing.
     */
    private fun configDir(): File = File(field_22787!!.field_1697, "config/galtafen").also { it.mkdirs() }
}
