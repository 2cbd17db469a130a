/*
 * Decodes a video file into RGBA frames on a daemon thread and shows them through a registered
 * dynamic texture. decodeLoop gets a grabber from open, which may reopen it at a smaller size,
 * paces frames against a wall clock using their timestamps, and publishes each copied frame with
 * an increasing generation in an atomic reference. advance, called on the client thread, compares
 * that generation with the last one uploaded, creates or resizes the texture through
 * ensureTexture, and copies the bytes into native memory. Frames appear only after start; dispose
 * stops the loop and releases the texture.
 */
package com.galtafen

import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

import com.mojang.blaze3d.platform.NativeImage
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.resources.Identifier
import net.minecraft.client.Minecraft

import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.lwjgl.system.MemoryUtil

/**
 * Background video playback via JavaCV FFmpeg.
 *
 * Decode runs on a background thread and publishes RGBA frames; the render thread
 * uploads at most one frame per advance into a [DynamicTexture] so GL never
 * blocks on decode.
 */
internal class FfmpegPlaybackAnimator(
    private val client: Minecraft,
    private val textureKey: String,
    private val file: File,
    private val loop: Boolean,
    private val maxWidth: Int,
    private val maxHeight: Int
) : BackgroundManager.PlaybackAnimator {
    /**
     * Hand-off snapshot from the decode thread to the render thread; rgba holds exactly
     * width*height*4 bytes, and generation lets the reader skip a frame it has already uploaded.
     */
    private data class RgbaFrame(
        val generation: Long,
        val width: Int,
        val height: Int,
        val rgba: ByteArray
    )

    /**
     * Holds only the newest frame, so an unread frame is overwritten and the render thread never
     * works through a backlog.
     */
    private val latest = AtomicReference<RgbaFrame?>()
    private val running = AtomicBoolean(false)
    private var thread: Thread? = null

    override var textureId: Identifier? = null
        private set
    override var isLoading = true
    override var loadingMessage: String? = null
    override val disposed = AtomicBoolean(false)
    var isReady: Boolean = false
        private set

    private var backing: DynamicTexture? = null
    private var display: NativeImage? = null
    /**
     * uploadedGeneration is touched only in advance, while generation is incremented only by the
     * decode thread; the first published frame has generation 1, so it never matches the initial
     * 0.
     */
    private var uploadedGeneration = 0L
    private var generation = 0L

    fun start() {
        // compareAndSet turns a second start call into a no-op while the loop is running.
        if (!running.compareAndSet(false, true)) return
        thread = Thread({ decodeLoop() }, "GaltaFen-FFmpeg").apply {
            // A daemon thread does not keep the JVM alive on exit.
            isDaemon = true
            start()
        }
    }

    /** Render thread: upload latest decoded frame if the decoder produced a newer one. */
    override fun advance(deltaMs: Long) {
        val frame = latest.get() ?: return
        // An unchanged generation means this frame is already on the GPU, so there is nothing to
        // upload.
        if (frame.generation == uploadedGeneration) return
        // Only upload when called on the client thread.
        if (!client.isSameThread()) return

        ensureTexture(frame.width, frame.height)
        val img = display ?: return
        copyRgba(frame.rgba, img)
        backing?.upload()
        uploadedGeneration = frame.generation
        isReady = true
        isLoading = false
        loadingMessage = null
    }

    override fun fail(message: String) {
        // Posted to the client thread so these fields change on the same thread that reads them in
        // advance; the message is dropped once disposed.
        client.execute {
            if (!disposed.get()) {
                isLoading = false
                loadingMessage = message
            }
        }
    }

    override fun isDisposed() = disposed.get()

    override fun dispose() {
        disposed.set(true)
        running.set(false)
        // The interrupt cuts short any sleepUs wait, and the loop then exits on its running check.
        thread?.interrupt()
        thread = null
        textureId?.let { client.textureManager.release(it) }
        textureId = null
        backing?.close()
        backing = null
        display = null
        isReady = false
    }

    private fun decodeLoop() {
        var grabber: FFmpegFrameGrabber? = null
        try {
            FFmpegFrameGrabber.tryLoad()
            grabber = open(file)

            // scratch is reused for every frame, so each published frame must copy out of it.
            val scratch = ByteArray(grabber.imageWidth * grabber.imageHeight * 4)
            var clockStartNs = System.nanoTime()
            var firstTs = -1L

            while (running.get() && !disposed.get()) {
                val frame = grabber.grabImage()
                if (frame == null || frame.image == null) {
                    if (loop) {
                        // Seek back to the start to loop.
                        grabber.timestamp = 0L
                        clockStartNs = System.nanoTime()
                        firstTs = -1L
                        continue
                    }
                    break
                }

                val ts = grabber.timestamp
                if (firstTs < 0) {
                    firstTs = ts
                    clockStartNs = System.nanoTime()
                }
                // Example: ts 1_040_000 with firstTs 1_000_000 gives a target of 40_000 µs; if
                // 30_000 µs have elapsed, aheadUs is 10_000 and the thread sleeps 10 ms. Frames
                // within 2 ms of schedule are shown at once; frames over 80 ms late are skipped
                // before copying.
                val targetUs = ts - firstTs
                val elapsedUs = (System.nanoTime() - clockStartNs) / 1000L
                val aheadUs = targetUs - elapsedUs
                if (aheadUs > 2_000L) {
                    sleepUs(aheadUs)
                } else if (aheadUs < -80_000L) {
                    // Too far behind real-time — drop frame to catch up.
                    continue
                }

                val buffer = frame.image[0] as? ByteBuffer ?: continue
                val w = frame.imageWidth
                val h = frame.imageHeight
                // With no reported stride, rows are taken as tightly packed RGBA at 4 bytes per
                // pixel.
                val stride = if (frame.imageStride > 0) frame.imageStride else w * 4
                copyFrame(buffer, stride, w, h, scratch)

                generation++
                latest.set(RgbaFrame(generation, w, h, scratch.copyOf(w * h * 4)))
            }
        } catch (e: Exception) {
            println("[GaltaFen] FFmpeg wallpaper failed for ${file.name}: ${e.message}")
            e.printStackTrace()
            fail(e.message ?: "FFmpeg error")
        } finally {
            // runCatching keeps a failing stop from skipping close or replacing the original
            // error.
            runCatching { grabber?.stop() }
            runCatching { grabber?.close() }
        }
    }

    private fun open(file: File): FFmpegFrameGrabber {
        // The probe is opened at native size only to learn the source dimensions.
        val probe = FFmpegFrameGrabber(file).apply {
            pixelFormat = avutil.AV_PIX_FMT_RGBA
            audioChannels = 0
            start()
        }
        val srcW = probe.imageWidth.coerceAtLeast(1)
        val srcH = probe.imageHeight.coerceAtLeast(1)
        // Scale is capped at 1.0, so video is never enlarged; a 3840x2160 source with limits
        // 1920x1080 gives 0.5 and output 1920x1080.
        val scale = min(
            1.0,
            min(maxWidth / srcW.toDouble(), maxHeight / srcH.toDouble())
        )
        // "and -2" clears the low bit to force even sizes, so 1281 becomes 1280; coerceAtLeast(2)
        // keeps each side at least 2.
        val outW = ((srcW * scale).toInt().coerceAtLeast(2)) and -2
        val outH = ((srcH * scale).toInt().coerceAtLeast(2)) and -2

        // When no resize is needed the already-started probe is returned instead of opening the
        // file a second time.
        return if (outW == srcW && outH == srcH) {
            probe
        } else {
            probe.stop()
            probe.close()
            FFmpegFrameGrabber(file).apply {
                pixelFormat = avutil.AV_PIX_FMT_RGBA
                audioChannels = 0
                imageWidth = outW
                imageHeight = outH
                start()
            }.also {
                println(
                    "[GaltaFen] Playing video ${file.name} ${outW}x${outH} " +
                        "length=${it.lengthInTime / 1_000_000}s"
                )
            }
        }
    }

    private fun ensureTexture(width: Int, height: Int) {
        val current = display
        // An existing texture is reused while the frame size is unchanged; otherwise the old
        // registration is released and its texture closed before a new one replaces it.
        if (current != null && current.width == width && current.height == height && backing != null) {
            return
        }
        textureId?.let { client.textureManager.release(it) }
        backing?.close()

        val image = NativeImage(width, height, false)
        this.display = image
        backing = DynamicTexture({ "galtafen/$textureKey" }, image)
        val id = Identifier.fromNamespaceAndPath("galtafen", textureKey)
        client.textureManager.register(id, backing!!)
        textureId = id
    }

    private fun copyRgba(src: ByteArray, image: NativeImage) {
        val ptr = image.pointer
        // Writes straight into the image's native memory; the image was created from the same
        // width and height as the frame, which sets how many bytes src carries.
        val dst = MemoryUtil.memByteBuffer(ptr, src.size)
        dst.clear()
        dst.put(src)
    }

    private fun copyFrame(
        src: ByteBuffer,
        stride: Int,
        width: Int,
        height: Int,
        dest: ByteArray
    ) {
        // duplicate keeps position changes here from affecting the frame's own buffer.
        val buf = src.duplicate()
        buf.rewind()
        var di = 0
        val rowBytes = width * 4
        for (y in 0 until height) {
            val rowStart = y * stride
            // Stops when a row would run past the buffer, leaving the remaining rows of dest as
            // they were.
            if (rowStart + rowBytes > buf.capacity()) break
            buf.position(rowStart)
            buf.get(dest, di, rowBytes)
            di += rowBytes
        }
    }

    private fun sleepUs(micros: Long) {
        try {
            // Splits microseconds into millis and nanos: 10_500 µs becomes 10 ms plus 500_000 ns.
            Thread.sleep(micros / 1000L, ((micros % 1000L) * 1000L).toInt())
        } catch (e: InterruptedException) {
            // Re-sets the interrupt flag so the interruption stays visible to the thread after the
            // catch.
            Thread.currentThread().interrupt()
        }
    }

    companion object {
        /**
         * Opens its own grabber, reads one image, packs each pixel into an ARGB int and hands the
         * result to BackgroundManager.downscaleBufferedImage with maxSide; returns null when no
         * frame or buffer is available or an exception occurs.
         */
        fun firstFrame(file: File, maxSide: Int): BufferedImage? {
            var grabber: FFmpegFrameGrabber? = null
            return try {
                FFmpegFrameGrabber.tryLoad()
                grabber = FFmpegFrameGrabber(file).apply {
                    pixelFormat = avutil.AV_PIX_FMT_RGBA
                    audioChannels = 0
                    start()
                }
                val frame = grabber.grabImage() ?: return null
                val w = frame.imageWidth
                val h = frame.imageHeight
                val buffer = frame.image[0] as? ByteBuffer ?: return null
                val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
                val stride = if (frame.imageStride > 0) frame.imageStride else w * 4
                val buf = buffer.duplicate().also { it.rewind() }
                for (y in 0 until h) {
                    buf.position(y * stride)
                    for (x in 0 until w) {
                        val r = buf.get().toInt() and 0xFF
                        val g = buf.get().toInt() and 0xFF
                        val b = buf.get().toInt() and 0xFF
                        val a = buf.get().toInt() and 0xFF
                        // Bytes are read in RGBA order and repacked as ARGB: r=0x10, g=0x20,
                        // b=0x30, a=0xFF give 0xFF102030.
                        image.setRGB(x, y, (a shl 24) or (r shl 16) or (g shl 8) or b)
                    }
                }
                BackgroundManager.downscaleBufferedImage(image, maxSide)
            } catch (e: Exception) {
                println("[GaltaFen] FFmpeg thumb failed for ${file.name}: ${e.message}")
                null
            } finally {
                runCatching { grabber?.stop() }
                runCatching { grabber?.close() }
            }
        }
    }
}
