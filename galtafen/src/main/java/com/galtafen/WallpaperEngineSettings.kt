/*
 * Holds the wallpaper sync options, stored as pretty-printed JSON in a config directory and served
 * from one in-memory copy. The first get loads and caches it; reload re-reads the file and
 * invalidate clears the copy so the next get loads again.
 */
package com.galtafen

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File

data class WallpaperEngineSettings(
    var syncEnabled: Boolean = true,
    var applyToDesktop: Boolean = true,
    var applyToTitle: Boolean = true,
    var loopVideos: Boolean = true,
    var liveCapture: Boolean = false,
    var maxWidth: Int = 1600,
    var maxHeight: Int = 900
) {
    companion object {
        private const val FILE_NAME = "wallpaper_engine.json"
        private val GSON: Gson = GsonBuilder().setPrettyPrinting().create()

        /**
         * Shared across all directories: once set, get ignores its configDir until reload or
         * invalidate.
         */
        private var cached: WallpaperEngineSettings? = null

        fun get(configDir: File): WallpaperEngineSettings {
            cached?.let { return it }
            return load(configDir).also { cached = it }
        }

        fun reload(configDir: File): WallpaperEngineSettings {
            cached = load(configDir)
            return cached!!
        }

        fun invalidate() {
            cached = null
        }

        private fun load(configDir: File): WallpaperEngineSettings {
            val file = File(configDir, FILE_NAME)
            if (!file.isFile) {
                // A missing file gets the defaults written out, so later loads read that file.
                return WallpaperEngineSettings().also { it.save(configDir) }
            }
            return try {
                // Gson yields null for empty text, hence the fallback; malformed files also give
                // defaults without being overwritten.
                GSON.fromJson(file.readText(), WallpaperEngineSettings::class.java)
                    ?: WallpaperEngineSettings()
            } catch (e: Exception) {
                println("[GaltaFen] Failed to load $FILE_NAME: ${e.message}")
                WallpaperEngineSettings()
            }
        }
    }

    fun save(configDir: File) {
        configDir.mkdirs()
        File(configDir, FILE_NAME).writeText(GSON.toJson(this))
    }
}
