/*
 * Finds the media behind the currently selected wallpaper and wraps it in a WallpaperEngineTarget.
 * resolve first locates the install directory: the registry path on Windows, then two fixed
 * folders, each widened with the library folders listed in its vdf file. It then reads config.json
 * there, takes the first selected wallpaper path and passes it to toTarget, which picks a project,
 * media file, video or raw path. Each target carries a key built from type, absolute path and the
 * config file's modification time, so rewriting the config yields a new key.
 */
package com.galtafen

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

object WallpaperEngineLocator {
    private const val APP_ID = "431960"
    private val VIDEO_EXT = setOf("mp4", "webm", "mkv", "mov", "avi", "m4v")
    private val IMAGE_EXT = setOf("png", "jpg", "jpeg", "bmp", "webp")

    /**
     * Returns null when no install directory or config.json is found or nothing is selected; any
     * exception from reading or parsing either JSON file is printed and turned into null here.
     */
    fun resolve(): WallpaperEngineTarget? {
        val install = findInstallDir() ?: return null
        val configFile = File(install.toFile(), "config.json")
        if (!configFile.isFile) return null
        return try {
            val root = JsonParser.parseString(configFile.readText())
            val selected = findSelectedPath(root) ?: return null
            toTarget(selected, configFile.lastModified())
        } catch (e: Exception) {
            println("[GaltaFen] Wallpaper Engine config parse failed: ${e.message}")
            null
        }
    }

    /**
     * The extension is lowercased first, so clip.MP4 counts as a video.
     */
    fun isVideo(file: File): Boolean = file.extension.lowercase() in VIDEO_EXT

    fun isImage(file: File): Boolean = file.extension.lowercase() in IMAGE_EXT

    private fun findInstallDir(): Path? {
        // Steam location from the registry first, then the default install folders.
        val roots = buildList {
            if (isWindows()) {
                // A missing key or failed registry read only drops this root; the fixed defaults
                // below are still added.
                runCatching {
                    val steamPath = Advapi32Util.registryGetStringValue(
                        WinReg.HKEY_CURRENT_USER,
                        "Software\\Valve\\Steam",
                        "SteamPath",
                    )
                    add(Path.of(steamPath))
                }
            }
            add(Path.of("C:\\Program Files (x86)\\Steam"))
            add(Path.of("C:\\Program Files\\Steam"))
        }

        // Roots are compared after normalizing, so a registry path equal to a default folder is
        // scanned once; roots that are not directories are skipped.
        val seen = HashSet<Path>()
        for (root in roots) {
            val steamDir = root.toAbsolutePath().normalize()
            if (!seen.add(steamDir) || !Files.isDirectory(steamDir)) continue

            val libraries = buildList {
                add(steamDir)
                addAll(parseLibraryFolders(steamDir.resolve("steamapps").resolve("libraryfolders.vdf")))
            }

            for (library in libraries) {
                val manifest = library.resolve("steamapps").resolve("appmanifest_$APP_ID.acf")
                if (!Files.isRegularFile(manifest)) continue
                // Falls back to a fixed folder name when the manifest has no installdir field; the
                // first library with both a manifest and an existing install directory wins.
                val installName = readAcfField(manifest, "installdir") ?: "wallpaper_engine"
                val installDir = library.resolve("steamapps").resolve("common").resolve(installName)
                if (Files.isDirectory(installDir)) return installDir
            }
        }
        return null
    }

    private fun parseLibraryFolders(vdf: Path): List<Path> {
        if (!Files.isRegularFile(vdf)) return emptyList()
        // Captures every quoted path value; doubled backslashes are collapsed, so the stored text
        // D:\\Lib becomes the path D:\Lib.
        val pathRegex = Regex("\"path\"\\s+\"([^\"]+)\"")
        return pathRegex.findAll(Files.readString(vdf)).map { Path.of(it.groupValues[1].replace("\\\\", "\\")) }.toList()
    }

    private fun readAcfField(file: Path, key: String): String? {
        // Only the first match in the file is returned, and a value containing a quote character
        // cannot match.
        val regex = Regex("\"$key\"\\s+\"([^\"]+)\"")
        return regex.find(Files.readString(file))?.groupValues?.get(1)
    }

    /**
     * Only the first entry of the selection object is used; its file field wins, otherwise the
     * first playlist item, with blank strings treated as absent.
     */
    private fun findSelectedPath(root: JsonElement): Path? {
        val selected = findObjectByKey(root, "selectedwallpapers") ?: return null
        val entry = selected.entrySet().firstOrNull() ?: return null
        val value = entry.value
        if (!value.isJsonObject) return null
        val obj = value.asJsonObject
        obj.get("file")?.asString?.takeIf { it.isNotBlank() }?.let { return Path.of(it) }
        val playlistFile = obj.getAsJsonObject("playlist")?.getAsJsonArray("items")?.firstOrNull()?.asString
        return playlistFile?.takeIf { it.isNotBlank() }?.let { Path.of(it) }
    }

    /**
     * Depth-first search that returns the first key match whose value is an object; a match with a
     * non-object value is passed over while its siblings are still searched.
     */
    private fun findObjectByKey(element: JsonElement, key: String): JsonObject? {
        when {
            element.isJsonObject -> {
                val obj = element.asJsonObject
                if (obj.has(key) && obj.get(key).isJsonObject) return obj.getAsJsonObject(key)
                for ((_, value) in obj.entrySet()) {
                    findObjectByKey(value, key)?.let { return it }
                }
            }
            element.isJsonArray -> {
                for (item in element.asJsonArray) {
                    findObjectByKey(item, key)?.let { return it }
                }
            }
        }
        return null
    }

    /**
     * Checks run in this order: a path named project.json, a direct video or image, a project.json
     * in the same folder, the first video there, then any existing path as a scene. For example, a
     * selected scene.pkg with a project.json beside it goes through fromProject.
     */
    private fun toTarget(selected: Path, modified: Long): WallpaperEngineTarget? {
        val resolved = selected.toAbsolutePath().normalize()
        val file = resolved.toFile()

        if (file.name.equals("project.json", ignoreCase = true) && file.isFile) {
            return fromProject(file, modified)
        }

        if (file.isFile && (isVideo(file) || isImage(file))) {
            val type = if (isVideo(file)) "video" else "image"
            return WallpaperEngineTarget(file, type, "$type:${file.absolutePath}:$modified")
        }

        // A file path moves the search to its parent folder; a null parent makes both the project
        // lookup and findVideoIn yield nothing.
        val dir = if (file.isDirectory) file else file.parentFile
        val project = dir?.let { File(it, "project.json") }
        if (project != null && project.isFile) return fromProject(project, modified)

        val video = findVideoIn(dir)
        if (video != null) {
            return WallpaperEngineTarget(video, "video", "video:${video.absolutePath}:$modified")
        }

        return if (file.exists()) {
            WallpaperEngineTarget(file, "scene", "scene:${file.absolutePath}:$modified")
        } else {
            null
        }
    }

    /**
     * Media named by the file field is used when it exists as a video or image. Otherwise a
     * video-type project falls back to the first video in its folder, and anything else returns
     * the project file itself with its declared type, defaulting to scene.
     */
    private fun fromProject(project: File, modified: Long): WallpaperEngineTarget {
        val root = JsonParser.parseString(project.readText()).asJsonObject
        val type = root.get("type")?.asString?.lowercase() ?: "scene"
        val fileName = root.get("file")?.asString
        val dir = project.parentFile
        if (!fileName.isNullOrBlank() && dir != null) {
            val media = File(dir, fileName)
            if (media.isFile && (isVideo(media) || isImage(media))) {
                val mediaType = if (isVideo(media)) "video" else "image"
                return WallpaperEngineTarget(media, mediaType, "$mediaType:${media.absolutePath}:$modified")
            }
        }
        if (type == "video") {
            val video = findVideoIn(dir)
            if (video != null) {
                return WallpaperEngineTarget(video, "video", "video:${video.absolutePath}:$modified")
            }
        }
        return WallpaperEngineTarget(project, type, "$type:${project.absolutePath}:$modified")
    }

    private fun findVideoIn(dir: File?): File? {
        if (dir == null || !dir.isDirectory) return null
        // listFiles gives no fixed order, so with several videos the file system decides which is
        // picked; a failed listing returns null.
        return dir.listFiles()?.firstOrNull { it.isFile && isVideo(it) }
    }

    fun isWindows(): Boolean = System.getProperty("os.name").lowercase().contains("win")
}
