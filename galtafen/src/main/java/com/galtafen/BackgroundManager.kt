/*
 * Picks, decodes and draws the background for one BackgroundSlot: a static image becomes one
 * registered texture, while GIF and MP4 files are decoded on one daemon worker thread and played
 * through a PlaybackAnimator. load and loadEngineTarget first free the previous animator and
 * static texture, then set at most one new source. render draws the animator's texture if it has
 * one, else the static texture, else a grid pattern. Worker threads never register textures
 * themselves: they hand frames to the client thread through client.execute, which checks the
 * animator's disposed flag there and closes images that arrive too late. Decoded MP4 frames are
 * also written to a per-file cache, so later loads can read them back without decoding.
 */
package com.galtafen

import com.madgag.gif.fmsware.GifDecoder
import com.mojang.blaze3d.platform.NativeImage
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Properties
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils
import org.jcodec.scale.AWTUtil

class BackgroundManager(private val client: Minecraft, val slot: BackgroundSlot = BackgroundSlot.DESKTOP) {

    companion object {
        /**
         * File extensions accepted in the gallery; kindForExtension maps "gif" and "mp4" to
         * animated kinds and every other entry to STATIC.
         */
        val GALLERY_EXTENSIONS = listOf("png", "jpg", "jpeg", "webp", "gif", "mp4")

        /**
         * Caps on how many frames each animated format keeps in memory, and on the longest image
         * side in pixels for each kind of decode.
         */
        const val MAX_GIF_FRAMES = 120
        const val MAX_MP4_FRAMES = 150
        const val ANIM_MAX_SIDE = 720
        const val GIF_MAX_SIDE = 480
        const val STATIC_MAX_SIDE = 1280
        /**
         * Per-frame delay in ms: every MP4 frame uses 16, and 33 is both the smallest normalized
         * GIF delay and the default when a GIF frame has no delay.
         */
        const val MP4_FRAME_MS = 16
        const val GIF_FRAME_MS = 33

        /**
         * Case-insensitive, so "Clip.MP4" is MP4. The extension "default" (a file such as
         * "x.default") gives BUILTIN, which load treats like the built-in background.
         */
        fun kindForExtension(ext: String): BackgroundKind = when (ext.lowercase()) {
            "gif" -> BackgroundKind.GIF
            "mp4" -> BackgroundKind.MP4
            "default" -> BackgroundKind.BUILTIN
            else -> BackgroundKind.STATIC
        }

        fun kindForFile(file: File): BackgroundKind = kindForExtension(file.extension)

        /**
         * Example: "clip.MP4" gives "[MP4] clip.MP4"; a name without a dot has an empty extension
         * and gets "[IMG] ".
         */
        fun galleryTypeLabel(filename: String): String {
            if (filename == "default") return "default (checkered)"
            val ext = filename.substringAfterLast('.', "").lowercase()
            val prefix = when (ext) {
                "gif" -> "[GIF] "
                "mp4" -> "[MP4] "
                else -> "[IMG] "
            }
            return prefix + filename
        }

        /**
         * Longest GUI-scaled side, at least 360, capped at 720. A 960x540 GUI gives 720; a 320x240
         * GUI gives 360.
         */
        fun animTargetSide(client: Minecraft): Int {
            val screenMax = maxOf(client.window.guiScaledWidth, client.window.guiScaledHeight)
                .coerceAtLeast(360)
            return minOf(ANIM_MAX_SIDE, screenMax)
        }

        /**
         * Same rule with a cap of 480, so a 960x540 GUI gives 480 for GIF frames.
         */
        fun gifAnimTargetSide(client: Minecraft): Int {
            val screenMax = maxOf(client.window.guiScaledWidth, client.window.guiScaledHeight)
                .coerceAtLeast(360)
            return minOf(GIF_MAX_SIDE, screenMax)
        }

        /**
         * Decodes only the first frame of a GIF or MP4, or the whole still image, then shrinks it
         * to a 48x48 texture under the key "thumb_<safe name>". The full-size image is closed once
         * the thumbnail copy exists. Any failure is logged and gives null, so one bad file does
         * not break the gallery.
         */
        fun createGalleryThumbnail(client: Minecraft, file: File): Identifier? {
            return try {
                val image = when (kindForFile(file)) {
                    BackgroundKind.GIF -> decodeGifFirstFrame(file)
                    BackgroundKind.MP4 -> decodeMp4FirstFrame(file)
                    else -> ImageIO.read(file)
                } ?: return null
                val nativeImage = bufferedImageToNativeImage(image)
                val thumb = createThumbnail(nativeImage, 48)
                nativeImage.close()
                val key = textureKey("thumb", file.name)
                val id = Identifier.fromNamespaceAndPath("galtafen", key)
                // Releasing first lets the same file be thumbnailed again without two textures
                // under one id.
                client.textureManager.release(id)
                client.textureManager.register(id, DynamicTexture({ "galtafen/$key" }, thumb))
                id
            } catch (e: Exception) {
                println("[GaltaFen] Gallery thumb failed for ${file.name}: ${e.message}")
                null
            }
        }

        private fun decodeGifFirstFrame(file: File): BufferedImage? {
            val decoder = GifDecoder()
            // A GifDecoder status of 0 means the read succeeded; any other status, or zero frames,
            // gives null.
            if (decoder.read(ByteArrayInputStream(file.readBytes())) != 0 || decoder.frameCount <= 0) {
                return null
            }
            return decoder.getFrame(0)
        }

        private fun decodeMp4FirstFrame(file: File): BufferedImage? {
            // use closes the file channel on every path, including the early null return.
            NIOUtils.readableChannel(file).use { channel ->
                val grab = FrameGrab.createFrameGrab(channel)
                val frame = grab.nativeFrame ?: return null
                return AWTUtil.toBufferedImage(frame)
            }
        }

        /**
         * Static images go through loadStaticImage, so they are shrunk to at most 1280 on the
         * longest side before upload.
         */
        fun registerStaticBackground(client: Minecraft, file: File, filename: String): Identifier? {
            return loadStaticImage(file)?.let { registerTexture(client, textureKey("bg", filename), it) }
        }

        private fun loadStaticImage(file: File): NativeImage? {
            // An ImageIO exception and an unreadable format, where ImageIO.read returns null, both
            // give null here.
            val buffered = runCatching { ImageIO.read(file) }.getOrNull() ?: return null
            return bufferedImageToNativeImage(downscaleBufferedImage(buffered, STATIC_MAX_SIDE))
        }

        /**
         * Copies pixels one by one from getRGB's row-major array: index i lands at x = i % w, y =
         * i / w, so for w = 4 the index 9 is pixel (1, 2).
         */
        fun bufferedImageToNativeImage(bi: BufferedImage): NativeImage {
            val w = bi.width
            val h = bi.height
            val ni = NativeImage(w, h, false)
            val pixels = bi.getRGB(0, 0, w, h, null, 0, w)
            for (i in pixels.indices) ni.setPixel(i % w, i / w, pixels[i])
            return ni
        }

        /**
         * Nearest-neighbour sampling into a square, so the aspect ratio is not kept. For a 200x100
         * source and size 48, scaleX is about 4.17 and scaleY about 2.08. An empty source gives a
         * 1x1 opaque black image.
         */
        fun createThumbnail(src: NativeImage, size: Int): NativeImage {
            if (src.width <= 0 || src.height <= 0) {
                val out = NativeImage(1, 1, false)
                out.setPixel(0, 0, 0xFF000000.toInt())
                return out
            }
            val out = NativeImage(size, size, false)
            val scaleX = src.width.toFloat() / size
            val scaleY = src.height.toFloat() / size
            for (y in 0 until size) {
                for (x in 0 until size) {
                    // The clamp keeps rounding from reading one column or row past the source
                    // edge.
                    val sx = (x * scaleX).toInt().coerceAtMost(src.width - 1)
                    val sy = (y * scaleY).toInt().coerceAtMost(src.height - 1)
                    out.setPixel(x, y, src.getPixel(sx, sy))
                }
            }
            return out
        }

        /**
         * Releases any texture already under the key, so calling this again with the same key
         * replaces it. The DynamicTexture takes the NativeImage, so callers must not close it
         * afterwards.
         */
        fun registerTexture(client: Minecraft, key: String, image: NativeImage): Identifier {
            val id = Identifier.fromNamespaceAndPath("galtafen", key)
            client.textureManager.release(id)
            client.textureManager.register(id, DynamicTexture({ "galtafen/$key" }, image))
            return id
        }

        /**
         * Keeps only characters that are valid in an Identifier path, then lowercases: "My
         * Pic!.PNG" becomes "my_pic_.png".
         */
        fun safeName(name: String): String =
            name.replace(Regex("[^a-zA-Z0-9._-]"), "_").lowercase()

        /**
         * Example: textureKey("bg", "My Pic!.PNG") is "bg_my_pic_.png".
         */
        fun textureKey(prefix: String, filename: String): String = "${prefix}_${safeName(filename)}"

        /**
         * Draws the whole texture scaled to fill the area from (0, 0) to (width, height).
         */
        fun drawStretchedTexture(context: GuiGraphicsExtractor, texture: Identifier, width: Int, height: Int) {
            context.blit(
                RenderPipelines.GUI_TEXTURED,
                texture,
                0,
                0,
                0f,
                0f,
                width,
                height,
                width,
                height,
            )
        }

        /**
         * Fills the area with the base colour, then draws 1-pixel accent lines every 16 pixels in
         * both directions, which makes a grid.
         */
        fun drawDefaultCheckered(context: GuiGraphicsExtractor, width: Int, height: Int) {
            val base = 0xFF162A3E.toInt()
            val accent = 0xFF2A4A6E.toInt()
            context.fill(0, 0, width, height, base)
            val tile = 16
            for (x in 0 until width step tile) {
                context.fill(x, 0, x + 1, height, accent)
            }
            for (y in 0 until height step tile) {
                context.fill(0, y, width, y + 1, accent)
            }
        }

        /**
         * Keeps the aspect ratio and returns the source object itself when it already fits.
         * Example: 4000x3000 with maxSide 1280 gives a scale of 0.32 and a 1280x960 result; each
         * side is at least 1.
         */
        fun downscaleBufferedImage(src: BufferedImage, maxSide: Int): BufferedImage {
            val longest = maxOf(src.width, src.height)
            if (longest <= maxSide) return src
            val scale = maxSide.toFloat() / longest.toFloat()
            val nw = (src.width * scale).toInt().coerceAtLeast(1)
            val nh = (src.height * scale).toInt().coerceAtLeast(1)
            val dst = BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB)
            val g = dst.createGraphics()
            g.setRenderingHint(
                java.awt.RenderingHints.KEY_INTERPOLATION,
                java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR,
            )
            g.setRenderingHint(
                java.awt.RenderingHints.KEY_RENDERING,
                java.awt.RenderingHints.VALUE_RENDER_SPEED,
            )
            g.drawImage(src, 0, 0, nw, nh, null)
            g.dispose()
            return dst
        }

        /**
         * Frames and their delays in matching order, so the frame at index i shows for
         * delaysMs[i].
         */
        private class DecodedGif(val images: List<NativeImage>, val delaysMs: List<Int>)

        /**
         * Shortens the delay by a quarter, then clamps it to 33..100 ms: 100 gives 75, 20 gives 15
         * and then 33, and 200 gives 150 and then 100.
         */
        fun normalizeGifDelay(rawDelayMs: Int): Int =
            (rawDelayMs * 0.75f).toInt().coerceIn(GIF_FRAME_MS, 100)

        fun rawGifDelayMs(decoder: GifDecoder, index: Int): Int {
            val delayMs = decoder.getDelay(index)
            /**
             * GIF delays are stored in hundredths of a second, so 5 becomes 50 ms; the decoder
             * already returns them in ms. A zero or negative delay is treated as 100 ms.
             */
            return if (delayMs > 0) delayMs else 100
        }

        /**
         * Returns the raw delay unchanged; normalizeGifDelay is not applied here.
         */
        fun gifDelayMs(decoder: GifDecoder, index: Int): Int =
            rawGifDelayMs(decoder, index)

        /**
         * Redraws any other image type into TYPE_INT_ARGB, so later scaling and getRGB work on one
         * pixel layout.
         */
        fun toArgb(src: BufferedImage): BufferedImage {
            if (src.type == BufferedImage.TYPE_INT_ARGB) return src
            val dst = BufferedImage(src.width, src.height, BufferedImage.TYPE_INT_ARGB)
            val g = dst.createGraphics()
            g.drawImage(src, 0, 0, null)
            g.dispose()
            return dst
        }

        /**
         * Decodes every GIF frame up front on the worker thread, scaled to gifAnimTargetSide.
         * Frames beyond the cap are skipped by stepping through the list, and each kept frame
         * shows for the combined delay of the frames it replaces.
         */
        private fun decodeGif(file: File, client: Minecraft): DecodedGif? {
            val decoder = GifDecoder()
            val bytes = file.readBytes()
            val status = decoder.read(ByteArrayInputStream(bytes))
            if (status != 0) {
                println("[GaltaFen] GIF decode status=$status for ${file.name} (${bytes.size} bytes)")
                return null
            }
            val total = decoder.frameCount
            if (total <= 0) {
                println("[GaltaFen] GIF has no frames: ${file.name}")
                return null
            }
            val maxSide = gifAnimTargetSide(client)
            // Ceiling division: 300 frames give step (300 + 119) / 120 = 3, so frames 0, 3, ...,
            // 297 are kept (100 frames).
            val step = if (total <= MAX_GIF_FRAMES) 1 else (total + MAX_GIF_FRAMES - 1) / MAX_GIF_FRAMES
            val images = mutableListOf<NativeImage>()
            val delays = mutableListOf<Int>()
            var index = 0
            while (index < total) {
                val endExclusive = minOf(index + step, total)
                var delaySum = 0
                // Adds the delays of every frame that this kept frame stands for; three 40 ms
                // frames sum to 120, which normalizeGifDelay turns into 90.
                for (i in index until endExclusive) {
                    delaySum += rawGifDelayMs(decoder, i)
                }
                // A null frame is skipped together with its summed delay, so the images and delays
                // lists stay the same length.
                val frame = decoder.getFrame(index)
                if (frame == null) {
                    println("[GaltaFen] GIF frame $index is null in ${file.name}")
                    index += step
                    continue
                }
                val scaled = downscaleBufferedImage(toArgb(frame), maxSide)
                images.add(bufferedImageToNativeImage(scaled))
                delays.add(normalizeGifDelay(delaySum))
                index += step
            }
            if (images.isEmpty()) return null
            println(
                "[GaltaFen] GIF ${file.name}: ${images.size}/$total frames " +
                    "(step=$step)",
            )
            return DecodedGif(images, delays)
        }

        /** Raw cache frame: width (int), height (int), then width*height pixel ints. */
        fun writeRawFrame(file: File, image: NativeImage) {
            // Ints are written row by row, which is the order readRawFrame reads them back in.
            DataOutputStream(file.outputStream().buffered()).use { out ->
                out.writeInt(image.width)
                out.writeInt(image.height)
                for (y in 0 until image.height) {
                    for (x in 0 until image.width) {
                        out.writeInt(image.getPixel(x, y))
                    }
                }
            }
        }

        /**
         * Reads a frame written by writeRawFrame: width, height, then width*height ints placed
         * row-major.
         */
        fun readRawFrame(file: File): NativeImage {
            return DataInputStream(file.inputStream().buffered()).use { input ->
                val w = input.readInt()
                val h = input.readInt()
                val image = NativeImage(w, h, false)
                for (i in 0 until w * h) {
                    val x = i % w
                    val y = i / w
                    image.setPixel(x, y, input.readInt())
                }
                image
            }
        }

        /**
         * The key depends only on the file name, size and modification time, so a changed file
         * gets a new cache directory. Only the first 16 hex characters (8 bytes of the hash) are
         * kept.
         */
        fun cacheKey(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(file.name.toByteArray())
            digest.update(file.length().toString().toByteArray())
            digest.update(file.lastModified().toString().toByteArray())
            return digest.digest().joinToString("") { "%02x".format(it) }.take(16)
        }

        /**
         * A cache counts only if meta.properties has a positive frame count and frame_0000 exists.
         * writeMeta runs only after a complete decode, so an interrupted decode is decoded again
         * on the next load.
         */
        fun hasRawCache(cacheDir: File, metaFile: File): Boolean {
            if (!metaFile.isFile) return false
            val frameCount = readFrameCount(metaFile) ?: return false
            return File(cacheDir, rawFrameName(0)).isFile && frameCount > 0
        }

        fun readFrameCount(metaFile: File): Int? {
            return try {
                val props = Properties()
                metaFile.inputStream().use { props.load(it) }
                // A missing, non-numeric, zero or negative count gives null; so does any read
                // error.
                props.getProperty("frameCount", "0").toIntOrNull()?.takeIf { it > 0 }
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Stores the frame count that hasRawCache and loadMp4FromRawCache read back.
         */
        fun writeMeta(metaFile: File, frameCount: Int) {
            val props = Properties()
            props.setProperty("frameCount", frameCount.toString())
            props.setProperty("format", "rgba")
            metaFile.outputStream().use { props.store(it, "GaltaFen MP4 cache") }
        }

        /**
         * Deletes only the files directly inside the directory; a missing directory is ignored.
         */
        fun clearCacheDir(cacheDir: File) {
            cacheDir.listFiles()?.forEach { it.delete() }
        }

        /**
         * Zero-padded to four digits, so index 7 becomes "frame_0007.rgba".
         */
        fun rawFrameName(index: Int): String =
            "frame_${index.toString().padStart(4, '0')}.rgba"
    }

    /**
     * "default" stands for the built-in grid background, and null means the same; otherwise this
     * is a file name inside backgroundsDir.
     */
    var currentFilename: String? = "default"
        private set
    /**
     * The registered still image; load clears it before choosing a new source.
     */
    private var staticTexture: Identifier? = null
    /**
     * The active GIF, MP4 or Wallpaper Engine player; render prefers its texture over
     * staticTexture.
     */
    private var animator: PlaybackAnimator? = null
    /**
     * 0 marks that no advance call has happened since the last load, so the first tick after a
     * load moves nothing.
     */
    private var lastAdvanceNs = 0L

    /**
     * Background decode thread for GIF and MP4 files. dispose() shuts it down;
     * submitDecode() recreates it if needed so later loads are not rejected.
     */
    private var decodeExecutor = newDecodeExecutor()

    fun isExecutorShutdown(): Boolean = decodeExecutor.isShutdown

    /**
     * A daemon thread does not keep the game process alive while a decode is still running.
     */
    private fun newDecodeExecutor(): ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "GaltaFen-BackgroundDecode").apply { isDaemon = true }
    }

    /**
     * One thread runs decodes in the order they are submitted, so a new load waits until an
     * earlier decode finishes or is interrupted.
     */
    private fun submitDecode(task: Runnable) {
        if (decodeExecutor.isShutdown) {
            decodeExecutor = newDecodeExecutor()
        }
        decodeExecutor.execute(task)
    }

    /**
     * Both directory getters create the folders on every call, so callers can write into them
     * right away.
     */
    fun backgroundsDir(): File {
        val dir = File(client.gameDirectory, "config/galtafen/backgrounds")
        dir.mkdirs()
        return dir
    }

    fun configDir(): File {
        val dir = File(client.gameDirectory, "config/galtafen")
        dir.mkdirs()
        return dir
    }

    /**
     * Also true right after load falls back because the file was missing or BUILTIN.
     */
    fun isDefault(): Boolean = currentFilename == null || currentFilename == "default"

    /**
     * True only while an animator exists and has not yet received its first frame or a failure.
     */
    fun isLoading(): Boolean = animator?.isLoading == true

    /**
     * Frees the previous player and texture before anything else, so the old background never
     * outlives a new selection. GIF and MP4 only create a loading animator here and leave decoding
     * to the worker; static images are decoded on the calling thread.
     */
    fun load(filename: String?) {
        disposePlayback()
        staticTexture?.let { client.textureManager.release(it) }
        staticTexture = null
        lastAdvanceNs = 0L

        // A null or blank name means the built-in background.
        currentFilename = if (filename.isNullOrBlank()) "default" else filename
        if (isDefault()) return

        // The non-null assertion holds because isDefault returned false above.
        val file = File(backgroundsDir(), currentFilename!!)
        if (!file.isFile) {
            println("[GaltaFen] Background file not found: ${file.absolutePath}")
            currentFilename = "default"
            return
        }

        // isLoading is set before the animator is published, so render shows the loading overlay
        // from the first frame drawn.
        when (kindForFile(file)) {
            BackgroundKind.MP4 -> {
                val player = Mp4FrameAnimator(client, textureKey("anim", file.name))
                player.isLoading = true
                animator = player
                submitDecode { loadMp4(file, player) }
            }
            BackgroundKind.GIF -> {
                val gifAnimator = GifFrameAnimator(client, textureKey("anim", file.name))
                gifAnimator.isLoading = true
                animator = gifAnimator
                submitDecode { loadGif(file, gifAnimator) }
            }
            BackgroundKind.STATIC -> staticTexture = registerStaticBackground(file, currentFilename!!)
            BackgroundKind.BUILTIN -> {
                currentFilename = "default"
            }
        }
    }

    /**
     * Plays a Wallpaper Engine selection. currentFilename keeps the slot's gallery choice, so
     * saveCurrent never writes the Wallpaper Engine path. Live capture runs only on Windows, and a
     * target nothing here can play leaves the current background.
     */
    fun loadEngineTarget(target: WallpaperEngineTarget, settings: WallpaperEngineSettings) {
        // Scene and web targets always need live capture, whatever the setting says.
        val live = settings.liveCapture || target.type == "scene" || target.type == "web"
        // Without live capture only video and image targets can play; any other type returns
        // before the current background is touched.
        val playable = if (live) WallpaperEngineLocator.isWindows() else target.type == "video" || target.type == "image"
        if (!playable) return
        disposePlayback()
        staticTexture?.let { client.textureManager.release(it) }
        staticTexture = null
        lastAdvanceNs = 0L

        // The slot is part of the key, so the title and desktop managers never free each other's
        // texture.
        val key = textureKey("we_${slot.name.lowercase()}", target.file.name)
        // Video and live players start at once; an image is loaded and shrunk like a gallery still
        // and left null if it can't be read.
        when {
            live -> animator = WindowsLiveAnimator(client, key, settings.maxWidth, settings.maxHeight).also { it.start() }
            target.type == "video" -> animator = FfmpegPlaybackAnimator(
                client, key, target.file, settings.loopVideos, settings.maxWidth, settings.maxHeight,
            ).also { it.start() }
            else -> staticTexture = loadStaticImage(target.file)?.let { registerTexture(client, key, it) }
        }
    }

    /**
     * Reads the slot's save file; a missing file, a blank name or a read error all end in
     * load("default").
     */
    fun loadSaved() {
        // The slot's Wallpaper Engine selection is applied again by the next tick.
        WallpaperEngineSync.reset(slot)
        try {
            val f = File(configDir(), slot.saveFileName)
            if (f.exists()) {
                val name = f.readText().trim()
                if (name.isNotEmpty()) {
                    load(name)
                    return
                }
            }
        } catch (e: Exception) {
            println("[GaltaFen] Failed to load saved background: ${e.message}")
        }
        load("default")
    }

    /**
     * Deleting the file for the default lets loadSaved fall back to the built-in background. Write
     * errors are ignored.
     */
    fun saveCurrent() {
        try {
            val f = File(configDir(), slot.saveFileName)
            if (currentFilename != null && currentFilename != "default") {
                f.writeText(currentFilename!!)
            } else {
                f.delete()
            }
        } catch (_: Exception) {}
    }

    /** Advances the active animation by the wall-clock time since the previous call. */
    fun advance(delta: Float) {
        // Sync runs before timing, so a Wallpaper Engine switch made during this tick resets
        // lastAdvanceNs before it is read.
        WallpaperEngineSync.tick(this)
        val now = System.nanoTime()
        // Whole milliseconds since the previous call; the delta argument is not used. The first
        // call after a load gives 0.
        val deltaMs = if (lastAdvanceNs == 0L) 0L else (now - lastAdvanceNs) / 1_000_000
        lastAdvanceNs = now
        if (deltaMs > 0) {
            animator?.advance(deltaMs)
        }
    }

    /**
     * The folder overlay is a light tint with alpha 0x22 drawn over an image or video background
     * only, not over the grid.
     */
    fun render(context: GuiGraphicsExtractor, width: Int, height: Int, folderOverlay: Boolean) {
        val animatedId = animator?.textureId
        val id = animatedId ?: staticTexture
        if (id != null) {
            drawStretchedTexture(context, id, width, height)
            if (folderOverlay) context.fill(0, 0, width, height, 0x22162A3E)
        } else {
            drawDefaultCheckered(context, width, height)
        }

        // The dark overlay and its label appear only until the first texture exists; a failure
        // message replaces the translated loading text.
        animator?.let { player ->
            if ((player.isLoading || player.loadingMessage != null) && player.textureId == null) {
                val label = player.loadingMessage
                    ?: Component.translatable("galtafen.background.loading").string
                context.fill(0, 0, width, height, 0x88000000.toInt())
                val tw = client.font.width(label)
                // The label is centred horizontally; height / 2 - 4 places it around mid-height.
                context.text(client.font, Component.literal(label), (width - tw) / 2, height / 2 - 4, 0xFFFFFFFF.toInt())
            }
        }
    }

    /**
     * shutdownNow interrupts a running decode; submitDecode makes a new executor if this manager
     * loads again later.
     */
    fun dispose() {
        disposePlayback()
        staticTexture?.let { client.textureManager.release(it) }
        staticTexture = null
        decodeExecutor.shutdownNow()
    }

    /**
     * Disposing sets the animator's disposed flag, which pending client.execute tasks and the
     * decode loops check.
     */
    private fun disposePlayback() {
        animator?.dispose()
        animator = null
    }

    /**
     * Runs on the decode thread. Textures are registered only inside client.execute, on the client
     * thread. A failed decode and a thrown exception both end in fail, which itself posts to the
     * client thread.
     */
    private fun loadGif(file: File, player: GifFrameAnimator) {
        try {
            val decoded = decodeGif(file, client) ?: run {
                player.fail(Component.translatable("galtafen.background.gif_error").string)
                return
            }
            client.execute {
                // The player may have been disposed while decoding; the images were never handed
                // over, so they are closed here.
                if (player.disposed.get()) {
                    decoded.images.forEach { it.close() }
                    return@execute
                }
                player.start(decoded.images, decoded.delaysMs)
            }
        } catch (e: Exception) {
            println("[GaltaFen] GIF load failed for ${file.name}: ${e.message}")
            e.printStackTrace()
            player.fail(Component.translatable("galtafen.background.gif_error").string)
        }
    }

    /**
     * Runs on the decode thread. A valid cache is read back; otherwise the video is decoded and a
     * new cache written.
     */
    private fun loadMp4(file: File, player: Mp4FrameAnimator) {
        try {
            // Example: a cache key of "3fa2..." gives
            // config/galtafen/.cache/3fa2.../meta.properties.
            val cacheDir = File(configDir(), ".cache/${cacheKey(file)}")
            val metaFile = File(cacheDir, "meta.properties")

            if (hasRawCache(cacheDir, metaFile)) {
                loadMp4FromRawCache(cacheDir, metaFile, player)
                return
            }

            decodeMp4ToMemory(file, cacheDir, metaFile, player)
        } catch (e: Exception) {
            println("[GaltaFen] MP4 load failed: ${e.message}")
            client.execute {
                player.fail(Component.translatable("galtafen.background.mp4_error").string)
            }
        }
    }

    /**
     * Hands over the first cached frame at once so playback starts, then streams the rest one
     * frame per task. Tasks run on the client thread in the order they are posted, so frames keep
     * their order.
     */
    private fun loadMp4FromRawCache(cacheDir: File, metaFile: File, player: Mp4FrameAnimator) {
        val frameCount = readFrameCount(metaFile) ?: run {
            player.fail("Invalid cache")
            return
        }
        val firstFile = File(cacheDir, rawFrameName(0))
        if (!firstFile.isFile) {
            player.fail("Invalid cache")
            return
        }
        val first = readRawFrame(firstFile)
        client.execute {
            if (player.disposed.get()) {
                first.close()
                return@execute
            }
            player.start(listOf(first), listOf(MP4_FRAME_MS))
        }
        // Frame files that are missing are skipped, so the clip plays with fewer frames.
        for (i in 1 until frameCount) {
            if (player.disposed.get()) return
            val rawFile = File(cacheDir, rawFrameName(i))
            if (!rawFile.isFile) continue
            val ni = readRawFrame(rawFile)
            client.execute {
                // Frames are closed rather than appended if the player was disposed or its start
                // failed to register a texture.
                if (player.disposed.get() || !player.isReady) {
                    ni.close()
                } else {
                    player.appendFrames(listOf(ni), listOf(MP4_FRAME_MS))
                }
            }
        }
    }

    /**
     * Clears the cache directory first so frame files from an earlier partial decode can't mix
     * with this run. Each decoded frame is written to disk and also kept in memory. Only the first
     * frame is sent ahead so playback starts early; the rest are sent in one batch after decoding
     * ends.
     */
    private fun decodeMp4ToMemory(file: File, cacheDir: File, metaFile: File, player: Mp4FrameAnimator) {
        cacheDir.mkdirs()
        clearCacheDir(cacheDir)
        val maxSide = animTargetSide(client)
        val images = mutableListOf<NativeImage>()
        val delays = mutableListOf<Int>()
        var outputIndex = 0
        // Cleared only by an IOException from the grabber; it stops meta from being written, so
        // the next load decodes again instead of trusting a short cache.
        var complete = true

        NIOUtils.readableChannel(file).use { channel ->
            val grab = FrameGrab.createFrameGrab(channel)
            // Stops at 150 frames or at the end of the stream, whichever comes first.
            while (outputIndex < MAX_MP4_FRAMES) {
                // Any exception from the frame grabber is treated as end of stream, so a damaged
                // tail still keeps the frames decoded so far. A read error, or the interrupt from
                // dispose, leaves the clip incomplete.
                val frame = try {
                    grab.nativeFrame
                } catch (e: Exception) {
                    if (e is IOException) complete = false
                    null
                } ?: break
                val buffered = AWTUtil.toBufferedImage(frame)
                val scaled = downscaleBufferedImage(buffered, maxSide)
                val ni = bufferedImageToNativeImage(scaled)
                // The frame file is written before the image is shared with the client thread.
                writeRawFrame(File(cacheDir, rawFrameName(outputIndex)), ni)
                images.add(ni)
                delays.add(MP4_FRAME_MS)
                outputIndex++

                if (outputIndex == 1) {
                    // Only this frame is handed over: the list keeps growing on this thread.
                    client.execute {
                        if (player.disposed.get()) {
                            ni.close()
                        } else {
                            player.start(listOf(ni), listOf(MP4_FRAME_MS))
                        }
                    }
                }
            }
        }

        // Nothing was sent to the player in this case, so it is still loading and fail gives it an
        // error message.
        if (outputIndex == 0) {
            images.forEach { it.close() }
            player.fail("No H.264 frames decoded")
            return
        }

        if (complete) writeMeta(metaFile, outputIndex)
        // A one-frame clip is already complete after the first start.
        if (outputIndex > 1) {
            // The first frame was already sent, so only the rest is appended. If the first start
            // did not make the player ready, start is tried again with the full list. If the
            // player was disposed, this thread still holds the images and closes them.
            client.execute {
                if (!player.disposed.get() && player.isReady) {
                    player.appendFrames(images.drop(1), delays.drop(1))
                } else if (!player.disposed.get() && !player.isReady) {
                    player.start(images, delays)
                } else images.forEach { it.close() }
            }
        }
    }

    /**
     * Uploads each frame as its own texture and switches textureId between them, so no pixel copy
     * is needed per frame, at the cost of one GPU texture per frame.
     */
    private class GifFrameAnimator(
        private val client: Minecraft,
        private val baseKey: String,
    ) : PlaybackAnimator {
        /**
         * Ids registered by start, one for each frame, in play order.
         */
        private val frameTextures = mutableListOf<Identifier>()
        private val frameDelaysMs = mutableListOf<Int>()
        /**
         * frameIndex points into frameTextures; elapsedMs is time carried toward the current
         * frame's delay.
         */
        private var frameIndex = 0
        private var elapsedMs = 0L

        override var textureId: Identifier? = null
            private set
        override var isLoading = false
        override var loadingMessage: String? = null
        override val disposed = AtomicBoolean(false)

        override fun isDisposed(): Boolean = disposed.get()

        /**
         * Runs on the client thread. Frame keys are baseKey plus "_f0000", "_f0001" and so on, and
         * the NativeImages pass to the registered textures. A missing delay defaults to
         * GIF_FRAME_MS.
         */
        fun start(images: List<NativeImage>, delays: List<Int>) {
            if (images.isEmpty() || disposed.get()) return
            disposeTextures()
            frameDelaysMs.clear()
            frameIndex = 0
            elapsedMs = 0L
            for (i in images.indices) {
                val key = "${baseKey}_f${i.toString().padStart(4, '0')}"
                frameTextures.add(registerTexture(client, key, images[i]))
                frameDelaysMs.add(delays.getOrElse(i) { GIF_FRAME_MS })
            }
            textureId = frameTextures.firstOrNull()
            isLoading = false
            loadingMessage = null
        }

        /**
         * Moves at most one frame per call; leftover time carries over. Example: with a 75 ms
         * delay, three 40 ms ticks add up to 120, switch frames once and keep 45.
         */
        override fun advance(deltaMs: Long) {
            if (frameTextures.size <= 1) return
            // Ticks are clamped to 1..100 ms, so after a long pause the clip steps forward instead
            // of skipping ahead.
            elapsedMs += deltaMs.coerceIn(1, 100)
            val delay = frameDelaysMs[frameIndex].coerceAtLeast(1)
            if (elapsedMs < delay) return
            elapsedMs -= delay
            frameIndex = (frameIndex + 1) % frameTextures.size
            textureId = frameTextures[frameIndex]
        }

        /**
         * Can be called from the decode thread; the state change runs on the client thread and is
         * dropped if the player was disposed.
         */
        override fun fail(message: String) {
            client.execute {
                if (!disposed.get()) {
                    isLoading = false
                    loadingMessage = message
                }
            }
        }

        /**
         * Releasing the textures also frees the images that start handed to them.
         */
        override fun dispose() {
            disposed.set(true)
            disposeTextures()
            textureId = null
            frameDelaysMs.clear()
            frameIndex = 0
            elapsedMs = 0L
        }

        private fun disposeTextures() {
            frameTextures.forEach { client.textureManager.release(it) }
            frameTextures.clear()
        }
    }

    /**
     * Single-texture player: each frame is copied into one DynamicTexture backing
     * image, which is re-uploaded to the GPU whenever the frame changes.
     */
    private class Mp4FrameAnimator(
        private val client: Minecraft,
        private val textureKey: String,
    ) : PlaybackAnimator {
        /**
         * Owns every decoded frame image and closes them all in dispose.
         */
        private val frameImages = mutableListOf<NativeImage>()
        private val frameDelaysMs = mutableListOf<Int>()
        private var frameIndex = 0
        private var elapsedMs = 0L
        /**
         * The one texture that is drawn; its pixel buffer is overwritten with the current frame.
         */
        private var backing: DynamicTexture? = null

        override var textureId: Identifier? = null
            private set
        override var isLoading = false
        override var loadingMessage: String? = null
        override val disposed = AtomicBoolean(false)
        /**
         * True only after start registered the texture; frames appended before that would never be
         * shown, so callers check it.
         */
        var isReady = false
            private set

        override fun isDisposed(): Boolean = disposed.get()

        /**
         * Takes ownership of the images. Frame 0 is copied into a separate display image, so the
         * texture owns its own buffer while frameImages stays unchanged. Any previous texture
         * under the key is released first, so start can run more than once.
         */
        fun start(images: List<NativeImage>, delays: List<Int>) {
            if (images.isEmpty() || disposed.get()) return
            frameImages.clear()
            frameDelaysMs.clear()
            frameImages.addAll(images)
            frameDelaysMs.addAll(delays)
            frameIndex = 0
            elapsedMs = 0L

            val display = NativeImage(images[0].width, images[0].height, false)
            display.copyFrom(images[0])
            backing?.close()
            textureId?.let { client.textureManager.release(it) }
            try {
                backing = DynamicTexture({ "galtafen/$textureKey" }, display)
                textureId = Identifier.fromNamespaceAndPath("galtafen", textureKey)
                client.textureManager.register(textureId!!, backing!!)
                isReady = true
                isLoading = false
                loadingMessage = null
            } catch (e: Exception) {
                // Don't leak the NativeImage or texture state when registration fails.
                display.close()
                backing?.close()
                backing = null
                textureId = null
                isReady = false
                isLoading = false
                loadingMessage = e.message ?: "Texture error"
                println("[GaltaFen] MP4 animator start failed for $textureKey: ${e.message}")
            }
        }

        /**
         * Adds frames to the end of the loop without touching the texture; they show once advance
         * reaches them.
         */
        fun appendFrames(extraImages: List<NativeImage>, extraDelays: List<Int>) {
            frameImages.addAll(extraImages)
            frameDelaysMs.addAll(extraDelays)
        }

        /**
         * Ticks are clamped to 1..48 ms, and several frames can pass in one call. With 16 ms
         * frames a 48 ms tick moves three frames, and a 200 ms tick is also cut to 48, so three.
         * The pixels are copied and uploaded only when the frame changed.
         */
        override fun advance(deltaMs: Long) {
            if (!isReady || frameImages.size <= 1) return
            elapsedMs += deltaMs.coerceIn(1, 48)
            var changed = false
            // Bounds the catch-up loop to twice the frame count; once elapsedMs is below the
            // delay, the remaining rounds do nothing.
            repeat(frameImages.size * 2) {
                val delay = frameDelaysMs[frameIndex].coerceAtLeast(1)
                if (elapsedMs < delay) return@repeat
                elapsedMs -= delay
                frameIndex = (frameIndex + 1) % frameImages.size
                changed = true
            }
            if (!changed) return
            val target = backing?.pixels ?: return
            target.copyFrom(frameImages[frameIndex])
            backing?.upload()
        }

        /**
         * Safe to call from a worker thread; the state change runs on the client thread unless the
         * player was disposed.
         */
        override fun fail(message: String) {
            client.execute {
                if (!disposed.get()) {
                    isLoading = false
                    loadingMessage = message
                }
            }
        }

        /**
         * Closes every frame image it owns after releasing the texture and closing the backing
         * image.
         */
        override fun dispose() {
            disposed.set(true)
            textureId?.let { client.textureManager.release(it) }
            textureId = null
            backing?.close()
            backing = null
            frameImages.forEach { it.close() }
            frameImages.clear()
            frameDelaysMs.clear()
            isReady = false
        }
    }

    /**
     * Passes this manager's client to the companion's helper of the same name.
     */
    private fun registerStaticBackground(file: File, filename: String): Identifier? {
        return Companion.registerStaticBackground(client, file, filename)
    }

    /**
     * What render, advance and the decode threads use to drive any player. disposed is an
     * AtomicBoolean because worker threads read it while the client thread sets it.
     */
    internal interface PlaybackAnimator {
        val textureId: Identifier?
        val isLoading: Boolean
        /**
         * Text shown over the loading overlay, typically set by fail.
         */
        val loadingMessage: String?
        val disposed: AtomicBoolean

        fun isDisposed(): Boolean

        /**
         * Receives whole milliseconds since the previous advance, always greater than 0.
         */
        fun advance(deltaMs: Long)

        /**
         * May be called from a worker thread.
         */
        fun fail(message: String)

        fun dispose()
    }
}
