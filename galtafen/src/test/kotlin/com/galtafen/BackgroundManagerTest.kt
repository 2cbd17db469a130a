/*
 * Tests how BackgroundManager picks a kind from a file extension, saves each slot's chosen file,
 * falls back to the built-in background, times GIF frames and plays MP4 clips from a cache of raw
 * frames. Each test writes its inputs into the backgrounds folder or the config cache, then loads
 * them and reads the shown pixel. Playback is driven by hand: advance steps the animation, and
 * mc.runAllTasks or mc.eventually lets queued render-thread work run. A cached MP4 counts only
 * once its folder under .cache, named by cacheKey, holds both the raw frames and a meta.properties
 * with a nonzero frame count.
 */
package com.galtafen

import com.madgag.gif.fmsware.GifDecoder
import com.mojang.blaze3d.platform.NativeImage
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.EOFException
import java.io.File
import net.minecraft.client.Minecraft
import org.jcodec.api.awt.AWTSequenceEncoder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackgroundManagerTest {

    /** Loads the file and waits until its decode has been handed to the render thread. */
    private fun BackgroundManager.loadAndWait(mc: Minecraft, name: String) {
        load(name)
        assertTrue(mc.eventually { !isLoading() }, "$name decoded")
    }

    @Test
    fun `kinds follow the extension, each slot keeps its own file, missing and broken files fall back`() {
        val mc = TestGame.start()
        // Extension matching ignores case, so "GIF" gives GIF. The name "default" means the
        // built-in background, and any other extension, such as webp, counts as a static image.
        assertEquals(BackgroundKind.GIF, BackgroundManager.kindForExtension("GIF"))
        assertEquals(BackgroundKind.MP4, BackgroundManager.kindForExtension("mp4"))
        assertEquals(BackgroundKind.BUILTIN, BackgroundManager.kindForExtension("default"))
        assertEquals(BackgroundKind.STATIC, BackgroundManager.kindForExtension("webp"))

        writeImage(File(backgrounds(), "a.png"), 0xFF0000)
        writeImage(File(backgrounds(), "b.jpg"), 0x0000FF, "jpg")
        // These bytes begin like a PNG signature but stop after two junk bytes, so the file passes
        // an extension check and then fails to decode.
        File(backgrounds(), "broken.png").writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2))
        // Each slot keeps its own config file: TITLE writes current_title_background.txt and
        // DESKTOP writes current_background.txt, as the next two asserts check.
        val title = BackgroundManager(mc, BackgroundSlot.TITLE).apply { load("a.png"); saveCurrent() }
        val desktop = BackgroundManager(mc, BackgroundSlot.DESKTOP).apply { load("b.jpg"); saveCurrent() }
        assertEquals("a.png", TestGame.config("current_title_background.txt").readText())
        assertEquals("b.jpg", TestGame.config("current_background.txt").readText())
        assertEquals(0xFF0000, BackgroundManager(mc, BackgroundSlot.TITLE).apply { loadSaved() }.pixel())
        // JPEG is lossy, so blue is only checked approximately. The one-argument constructor reads
        // back the desktop slot's saved file.
        assertTrue(isMostly(BackgroundManager(mc).apply { loadSaved() }.pixel(), 0x0000FF))

        // A missing file resets currentFilename to "default" instead of keeping the last name.
        desktop.load("missing.png")
        assertEquals("default", desktop.currentFilename)
        desktop.load("broken.png")
        assertEquals(0x162A3E, desktop.pixel(), "a broken image shows the built-in background")
        // Saving "default" deletes the slot's file rather than writing the name into it.
        title.load("default")
        title.saveCurrent()
        assertFalse(TestGame.config("current_title_background.txt").exists())
    }

    @Test
    fun `GIF frames play in order with delays from centiseconds, sped up and limited to 33-100 ms`() {
        val mc = TestGame.start()
        val gif = File(backgrounds(), "anim.gif")
        // A zero delay is included to check how it reads back at the last line of this test.
        writeGif(gif, 0xFF0000 to 1000, 0x0000FF to 0, 0x00FF00 to 20)
        val manager = BackgroundManager(mc)
        manager.loadAndWait(mc, "anim.gif")
        assertTrue(isMostly(manager.pixel(), 0xFF0000))
        manager.advance(0f)
        Thread.sleep(150)
        // One advance counts at most 100 ms: enough for the first frame's 1000 ms only once it is limited to 100.
        manager.advance(0f)
        assertTrue(isMostly(manager.pixel(), 0x0000FF), "second frame after 100 ms")

        val decoder = GifDecoder().apply { read(gif.inputStream()) }
        // Delays are scaled by three quarters, then limited: 1000 becomes 750 and is cut to 100,
        // 100 becomes 75, and 20 becomes 15 and is raised to 33.
        assertEquals(listOf(100, 75, 33), listOf(1000, 100, 20).map { BackgroundManager.normalizeGifDelay(it) })
        // The zero delay written for the second frame reads back as 100 ms.
        assertEquals(listOf(1000, 100, 20), (0 until 3).map { BackgroundManager.rawGifDelayMs(decoder, it) })
    }

    @Test
    fun `MP4 - raw frames round-trip, a cached clip plays without decoding, a decoded one once per frame, whole only`() {
        val mc = TestGame.start()
        val dir = TestGame.config(".cache/test").apply { mkdirs() }
        // The four pixels cover half alpha, all bits set (-1), zero and opaque green, so the round
        // trip must keep the alpha byte and the sign bit.
        val image = NativeImage(2, 2, false).apply {
            setPixel(0, 0, 0x80123456.toInt()); setPixel(1, 0, -1); setPixel(0, 1, 0); setPixel(1, 1, 0xFF00FF00.toInt())
        }
        BackgroundManager.writeRawFrame(File(dir, "f.rgba"), image)
        val back = BackgroundManager.readRawFrame(File(dir, "f.rgba"))
        assertEquals(listOf(0x80123456.toInt(), -1, 0, 0xFF00FF00.toInt()),
            listOf(back.getPixel(0, 0), back.getPixel(1, 0), back.getPixel(0, 1), back.getPixel(1, 1)))
        // A frame cut to 12 bytes must throw EOFException rather than yield a partial image.
        File(dir, "short.rgba").writeBytes(File(dir, "f.rgba").readBytes().copyOf(12))
        assertThrows(EOFException::class.java) { BackgroundManager.readRawFrame(File(dir, "short.rgba")) }
        // A frame file exists, but meta records 0 frames, so the cache does not count.
        BackgroundManager.writeRawFrame(File(dir, BackgroundManager.rawFrameName(0)), image)
        BackgroundManager.writeMeta(File(dir, "meta.properties"), 0)
        assertFalse(BackgroundManager.hasRawCache(dir, File(dir, "meta.properties")), "no frames counted")

        // The clip is not valid MP4, so playing it proves that only the cache is read.
        val clip = File(backgrounds(), "clip.mp4").apply { parentFile.mkdirs(); writeText("not decodable") }
        val cache = TestGame.config(".cache/${BackgroundManager.cacheKey(clip)}").apply { mkdirs() }
        for ((i, argb) in listOf(0xFF00FF00.toInt(), 0xFF0000FF.toInt()).withIndex()) {
            val frame = NativeImage(4, 4, false)
            for (y in 0 until 4) for (x in 0 until 4) frame.setPixel(x, y, argb)
            BackgroundManager.writeRawFrame(File(cache, BackgroundManager.rawFrameName(i)), frame)
        }
        BackgroundManager.writeMeta(File(cache, "meta.properties"), 2)
        val manager = BackgroundManager(mc)
        manager.loadAndWait(mc, "clip.mp4")
        assertEquals(0x00FF00, manager.pixel())
        // advance is repeated inside the wait until the second cached colour shows.
        assertTrue(mc.eventually { manager.advance(0f); manager.pixel() == 0x0000FF }, "second cached frame plays")

        // The render thread takes frame 0 only once the decode is done: the later frame still joins just once, so a
        // 48-ms step (three 16-ms frames) from the first of two frames shows the second.
        val two = writeClip("two.mp4", 2)
        manager.load("two.mp4")
        // The meta file marks the end of decoding, and runAllTasks then runs the work queued for
        // the render thread.
        assertTrue(waitFor { File(two, "meta.properties").isFile })
        Thread.sleep(100)
        mc.runAllTasks()
        manager.advance(0f)
        // 60 ms covers the 48-ms step described above.
        Thread.sleep(60)
        manager.advance(0f)
        assertTrue(isMostly(manager.pixel(), 0x0000FF), "second frame after three steps")

        // A decode that dispose interrupts leaves no meta, so the clip is decoded again next time.
        val long = writeClip("long.mp4", BackgroundManager.MAX_MP4_FRAMES)
        val stopped = BackgroundManager(mc).apply { load("long.mp4") }
        // Waiting for frame 0 ensures the decode has started before dispose.
        assertTrue(waitFor { File(long, BackgroundManager.rawFrameName(0)).isFile })
        stopped.dispose()
        Thread.sleep(500)
        mc.runAllTasks()
        val meta = File(long, "meta.properties")
        // If the decode finished before dispose, meta must hold the full count. Otherwise it must
        // be absent.
        assertTrue(!meta.isFile || BackgroundManager.readFrameCount(meta) == BackgroundManager.MAX_MP4_FRAMES)
    }

    /** An H.264 clip of red and blue frames in turn, in the backgrounds folder; returns its cache folder. */
    private fun writeClip(name: String, frames: Int): File {
        val file = File(backgrounds(), name).apply { parentFile.mkdirs() }
        // The clip is encoded at 25 frames per second.
        val encoder = AWTSequenceEncoder.createSequenceEncoder(file, 25)
        repeat(frames) { i ->
            val image = BufferedImage(160, 120, BufferedImage.TYPE_3BYTE_BGR)
            image.createGraphics().apply { color = if (i % 2 == 0) Color.RED else Color.BLUE; fillRect(0, 0, 160, 120) }
            encoder.encodeImage(image)
        }
        encoder.finish()
        return TestGame.config(".cache/${BackgroundManager.cacheKey(file)}")
    }

    private fun waitFor(step: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        // Polls every 2 ms for up to 10 s. Step is then called once more, so the result reflects
        // the state after the last wait.
        while (!step() && System.currentTimeMillis() < end) Thread.sleep(2)
        return step()
    }
}
