/*
 * Pairs a located wallpaper file with its type and a change-detection key.
 */
package com.galtafen

import java.io.File

data class WallpaperEngineTarget(
    val file: File,
    val type: String,
    val identity: String
)
