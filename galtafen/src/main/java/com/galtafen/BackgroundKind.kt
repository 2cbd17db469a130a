package com.galtafen

/** How the desktop wallpaper layer is rendered. */
enum class BackgroundKind {
    BUILTIN,
    STATIC,
    GIF,
    MP4
}
