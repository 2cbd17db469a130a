/*
 * Polls the located wallpaper at most once a second and hands it to the manager when it differs
 * from what that slot last got. Poll time is shared by all slots; reset forces a reload.
 */
package com.galtafen

import java.util.HashMap

object WallpaperEngineSync {

    private val applied = HashMap<BackgroundSlot, String>()
    private var lastPollMs = 0L

    fun tick(manager: BackgroundManager) {
        val settings = WallpaperEngineSettings.get(manager.configDir())
        if (!settings.syncEnabled) return
        if (manager.slot == BackgroundSlot.DESKTOP && !settings.applyToDesktop) return
        if (manager.slot == BackgroundSlot.TITLE && !settings.applyToTitle) return

        val now = System.currentTimeMillis()
        if (now - lastPollMs < 1_000L) return
        lastPollMs = now

        val target = WallpaperEngineLocator.resolve() ?: return
        // Live targets get a prefixed key, so toggling liveCapture reloads the same file.
        val identity = if (settings.liveCapture || target.type == "scene" || target.type == "web") {
            "live:${target.identity}"
        } else {
            target.identity
        }
        if (applied[manager.slot] == identity) return
        applied[manager.slot] = identity
        manager.loadEngineTarget(target, settings)
    }

    fun reset(slot: BackgroundSlot) {
        applied.remove(slot)
    }
}
