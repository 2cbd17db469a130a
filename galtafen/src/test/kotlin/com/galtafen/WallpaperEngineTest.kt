/*
 * Covers Wallpaper Engine sync: finding the wallpaper chosen in a fake Steam install, showing
 * still images and videos through BackgroundManager, the settings file, and the Mod Menu config
 * screen. FakeSteam writes an app manifest and a config.json where WallpaperEngineLocator looks.
 * Each test wraps it in use so the tree is deleted afterwards, which is why resolve returns null
 * once the block has ended. Drawing is checked by calling advance and then sampling the manager's
 * pixel helper until the expected colour appears or a deadline passes.
 */
package com.galtafen

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.terraformersmc.modmenu.api.ModMenuApi
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Path
import net.minecraft.client.gui.screens.TitleScreen
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.javacv.FFmpegFrameRecorder
import org.bytedeco.javacv.Java2DFrameConverter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WallpaperEngineTest {

    /**
     * A Steam folder with Wallpaper Engine where the locator looks: off Windows its default
     * "C:\Program Files (x86)\Steam" is a relative name, resolved against the working directory.
     */
    private class FakeSteam : AutoCloseable {
        private val root = Path.of("C:\\Program Files (x86)\\Steam").toAbsolutePath().toFile()
        /**
         * The folder name matches the manifest's installdir value, so the locator finds the
         * install through the manifest.
         */
        private val install = File(root, "steamapps/common/wallpaper_engine").apply { mkdirs() }

        init {
            File(root, "steamapps/appmanifest_431960.acf")
                .writeText("\"AppState\"\n{\n\t\"appid\"\t\t\"431960\"\n\t\"installdir\"\t\t\"wallpaper_engine\"\n}\n")
        }

        /** Writes config.json with this entry as the first monitor's selected wallpaper. */
        fun select(entry: JsonObject) {
            // Each select rewrites config.json with the entry nested as
            // steamuser.general.selectedwallpapers.Monitor0, so only the latest choice is visible.
            val selected = JsonObject().apply { add("Monitor0", entry) }
            val general = JsonObject().apply { add("selectedwallpapers", selected) }
            val user = JsonObject().apply { add("general", general) }
            File(install, "config.json").writeText(JsonObject().apply { add("steamuser", user) }.toString())
        }

        /**
         * A plain file or folder is selected by putting its absolute path in the entry's "file"
         * field.
         */
        fun select(file: File) = select(JsonObject().apply { addProperty("file", file.absolutePath) })

        override fun close() {
            // Deleting the root removes the manifest, the install and config.json together.
            root.deleteRecursively()
        }
    }

    @Test
    fun `the selected Wallpaper Engine image becomes the background without replacing the gallery choice`() {
        val mc = TestGame.start()
        // The image lies outside the backgrounds folder, so it can only reach the screen through
        // the sync.
        val image = File(TestGame.dir, "workshop/still.png").also { writeImage(it, 0x0000FF) }
        FakeSteam().use { steam ->
            steam.select(image)
            val manager = BackgroundManager(mc)
            manager.loadSaved()
            // Polls are at most one a second, whatever manager asked last.
            assertTrue(mc.eventually { manager.advance(0f); manager.pixel() == 0x0000FF })
            // Even with no settings file present, the sync writes one with default values.
            assertTrue(TestGame.config("wallpaper_engine.json").isFile, "settings written with their defaults")
            manager.saveCurrent()
            // Saving while the Wallpaper Engine image shows writes no gallery choice, so a later
            // gallery load is unaffected.
            assertFalse(TestGame.config("current_background.txt").exists())
        }
    }

    @Test
    fun `a selected Wallpaper Engine video plays through FFmpeg`() {
        val mc = TestGame.start()
        val clip = File(TestGame.dir, "workshop/clip.mp4").apply { parentFile.mkdirs() }
        val frame = BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR)
        frame.createGraphics().apply { color = java.awt.Color.RED; fillRect(0, 0, 64, 48); dispose() }
        // Ten red frames at 10 fps make a one-second MPEG-4 clip.
        FFmpegFrameRecorder(clip, 64, 48).apply {
            format = "mp4"
            videoCodec = avcodec.AV_CODEC_ID_MPEG4
            frameRate = 10.0
            start()
            repeat(10) { record(Java2DFrameConverter().convert(frame)) }
            stop()
            release()
        }
        FakeSteam().use { steam ->
            steam.select(clip)
            val manager = BackgroundManager(mc)
            // The first start loads FFmpeg's natives, which can take a few seconds.
            val end = System.currentTimeMillis() + 30_000
            // The loop allows up to 30 seconds, calling advance every 50 ms. isMostly tolerates
            // the colour loss of lossy video.
            while (!isMostly(manager.pixel(), 0xFF0000) && System.currentTimeMillis() < end) {
                manager.advance(0f)
                Thread.sleep(50)
            }
            assertTrue(isMostly(manager.pixel(), 0xFF0000))
            // dispose releases the video playback before the Steam folder is deleted.
            manager.dispose()
        }
    }

    @Test
    fun `the Mod Menu config screen saves each toggle to wallpaper_engine json and Done returns`() {
        val mc = TestGame.start()
        // The mods screen has a TitleScreen parent. The Done check later expects the mods screen
        // itself, not that parent.
        mc.gui.setScreen(ModMenuApi.createModsScreen(TitleScreen()))
        val mods = mc.gui.screen()
        mc.press("Config")
        assertInstanceOf(WallpaperEngineConfigScreen::class.java, mc.gui.screen())
        // Each label shows the current value. Pressing a button flips that setting and saves the
        // file, as the relabelled Sync button and the file contents then show.
        mc.press("Sync Wallpaper Engine: ON")
        mc.press("Live capture: OFF")
        assertTrue(mc.buttons().any { it.message.string == "Sync Wallpaper Engine: OFF" })
        val saved = JsonParser.parseString(TestGame.config("wallpaper_engine.json").readText()).asJsonObject
        // Only syncEnabled and liveCapture were pressed. syncEnabled is now false and liveCapture
        // true, while the other three keep their default true.
        assertEquals(listOf(false, true, true, true, true), listOf("syncEnabled", "applyToDesktop", "applyToTitle",
            "loopVideos", "liveCapture").map { saved[it].asBoolean })
        mc.press("Done")
        assertSame(mods, mc.gui.screen())
    }

    @Test
    fun `locator resolves a media file, a project json, the first playlist item, a video folder and a scene`() {
        TestGame.start()
        val workshop = File(TestGame.dir, "workshop")
        // The workshop holds a still image, a Video project whose file field names clip.mp4, a
        // folder with only a webm in it, and a project.json with no type or file.
        val still = File(workshop, "still/still.jpg").also { writeImage(it, 0x00FF00, "jpg") }
        val project = File(workshop, "video/project.json")
        val clip = File(workshop, "video/clip.mp4").apply { parentFile.mkdirs(); writeText("x") }
        project.writeText("""{"type":"Video","file":"clip.mp4"}""")
        val loose = File(workshop, "loose/movie.webm").apply { parentFile.mkdirs(); writeText("x") }
        val scene = File(workshop, "scene/project.json").apply { parentFile.mkdirs(); writeText("""{"title":"s"}""") }

        FakeSteam().use { steam ->
            fun target(): Pair<String, String>? = WallpaperEngineLocator.resolve()?.let { it.type to it.file.absolutePath }
            steam.select(still)
            assertEquals("image" to still.absolutePath, target())
            steam.select(project)
            // A project.json resolves through its "file" field, taken relative to the project's
            // folder.
            assertEquals("video" to clip.absolutePath, target())
            steam.select(JsonObject().apply {
                addProperty("file", " ")
                add("playlist", JsonObject().apply { add("items", JsonArray().apply { add(project.absolutePath) }) })
            })
            // A blank "file" falls through to the first item of the playlist, which is then
            // resolved like any project.json.
            assertEquals("video" to clip.absolutePath, target())
            steam.select(loose.parentFile)
            // A selected folder resolves to the video file inside it.
            assertEquals("video" to loose.absolutePath, target())
            steam.select(scene)
            // A project.json with no file field counts as a scene and points at the project
            // itself.
            assertEquals("scene" to scene.absolutePath, target())
            steam.select(File(workshop, "gone/scene.pkg"))
            // A selection whose path does not exist resolves to nothing.
            assertNull(target())
        }
        assertNull(WallpaperEngineLocator.resolve(), "no Steam folder, no target")
    }

    @Test
    fun `settings - a missing file is written with defaults, a broken one is left as it is, edits show after reload`() {
        TestGame.start()
        val dir = TestGame.config("").apply { mkdirs() }
        val file = TestGame.config("wallpaper_engine.json")
        // reload on a missing file returns the defaults and writes them out, as the syncEnabled
        // check then reads from disk.
        assertEquals(WallpaperEngineSettings(), WallpaperEngineSettings.reload(dir))
        assertTrue(JsonParser.parseString(file.readText()).asJsonObject["syncEnabled"].asBoolean)

        file.writeText("{ broken")
        val fallback = WallpaperEngineSettings.reload(dir)
        assertEquals(WallpaperEngineSettings(), fallback)
        // Unparsable JSON gives the defaults in memory, and the file keeps its broken contents.
        assertEquals("{ broken", file.readText())

        file.writeText("""{"syncEnabled":false,"maxWidth":640}""")
        // get keeps returning the value cached by the last reload after the file is edited. Only
        // reload reads the edit, and any field missing from the file takes its default.
        assertSame(fallback, WallpaperEngineSettings.get(dir))
        assertEquals(WallpaperEngineSettings(syncEnabled = false, maxWidth = 640), WallpaperEngineSettings.reload(dir))
    }
}
