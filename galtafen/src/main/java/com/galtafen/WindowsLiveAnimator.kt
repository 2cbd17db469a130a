/*
 * Mirrors a desktop wallpaper window into a Minecraft dynamic texture for background playback. A
 * daemon thread started by start() finds the wallpaper window about every 33 ms, copies its client
 * area through GDI, scales it down and converts it to RGBA. It then publishes the result as a
 * numbered frame in an atomic slot. advance(), run by the caller's frame loop, uploads a frame
 * only when its number is new, and creates or resizes the registered texture first. dispose()
 * stops the loop and releases the texture; fail() records an error message on the client thread.
 */
package com.galtafen

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.GDI32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinDef.HBITMAP
import com.sun.jna.platform.win32.WinDef.HDC
import com.sun.jna.platform.win32.WinDef.HWND
import com.sun.jna.platform.win32.WinGDI
import com.sun.jna.platform.win32.WinNT.HANDLE
import com.sun.jna.platform.win32.WinUser.WNDENUMPROC

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.math.min

import com.mojang.blaze3d.platform.NativeImage
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.resources.Identifier
import net.minecraft.client.Minecraft

import org.lwjgl.system.MemoryUtil

internal class WindowsLiveAnimator(
    private val client: Minecraft,
    private val textureKey: String,
    private val maxWidth: Int,
    private val maxHeight: Int,
) : BackgroundManager.PlaybackAnimator {
    /**
     * Single-slot handoff from the capture thread to advance(): each new frame replaces the
     * previous one, so frames never uploaded are dropped rather than queued.
     */
    private val latest = AtomicReference<RgbaFrame?>()
    private val running = AtomicBoolean(false)
    private var thread: Thread? = null

    private var backing: DynamicTexture? = null
    private var display: NativeImage? = null
    /**
     * Number of the last frame copied into the texture; advance() compares it with the frame's
     * number to skip work when nothing new was captured.
     */
    private var uploadedGeneration = 0L
    /**
     * Written only by the capture thread, which increments it before publishing each frame, so the
     * first frame is 1 and never equals the initial uploadedGeneration of 0.
     */
    private var generation = 0L

    override var textureId: Identifier? = null
        private set
    override var isLoading = true
    override var loadingMessage: String? = null
    override val disposed = AtomicBoolean(false)

    fun start() {
        // compareAndSet makes a second call while the loop is running a no-op, so only one capture
        // thread exists at a time.
        if (!running.compareAndSet(false, true)) return
        thread = Thread({ captureLoop() }, "GaltaFen-WE-Capture").apply {
            isDaemon = true
            start()
        }
    }

    override fun advance(deltaMs: Long) {
        val frame = latest.get() ?: return
        if (frame.generation == uploadedGeneration) return

        ensureTexture(frame.width, frame.height)
        val image = display ?: return
        // ensureTexture has just sized the image to the frame, so the native buffer holds exactly
        // width*height*4 bytes, the length of rgba.
        val destination = MemoryUtil.memByteBuffer(image.pointer, frame.rgba.size)
        destination.clear()
        destination.put(frame.rgba)
        backing?.upload()
        uploadedGeneration = frame.generation
        isLoading = false
        loadingMessage = null
    }

    override fun fail(message: String) {
        // May be called from any thread; the update is posted to the client thread, and the
        // disposed check there keeps a late failure from overwriting state after dispose().
        client.execute {
            if (!disposed.get()) {
                isLoading = false
                loadingMessage = message
            }
        }
    }

    override fun isDisposed(): Boolean = disposed.get()

    override fun dispose() {
        disposed.set(true)
        // Clearing running and interrupting the thread makes the loop exit, either at its
        // condition check or through the InterruptedException break during sleep.
        running.set(false)
        thread?.interrupt()
        textureId?.let { client.textureManager.release(it) }
        textureId = null
        backing?.close()
        backing = null
        display = null
    }

    private fun captureLoop() {
        while (running.get() && !disposed.get()) {
            try {
                // A missing window just skips this tick, and any exception is printed without
                // stopping the loop.
                findWallpaperHwnd()?.let { captureWindow(it) }
            } catch (e: Exception) {
                println("[GaltaFen] WE capture failed: ${e.message}")
            }
            try { Thread.sleep(33) } catch (_: InterruptedException) { break }
        }
    }

    private fun findWallpaperHwnd(): HWND? {
        val user32 = User32.INSTANCE
        val progman = user32.FindWindow("Progman", null)
        if (progman != null) {
            // Ask Progman to create the WorkerW window that sits behind the desktop icons
            user32.SendMessageTimeout(progman, 0x052C, null, null, 0, 1000, null)
        }

        var worker: HWND? = null
        // The callback returns true every time, so all top-level windows are visited and the
        // WorkerW that follows the last window hosting SHELLDLL_DefView wins.
        user32.EnumWindows(
            WNDENUMPROC { topLevel, _ ->
                if (user32.FindWindowEx(topLevel, null, "SHELLDLL_DefView", null) != null) {
                    worker = user32.FindWindowEx(null, topLevel, "WorkerW", null)
                }
                true
            },
            null,
        )
        // isValid also rejects a handle object whose native pointer is zero.
        if (isValid(worker)) return worker

        // Otherwise look for a visible window whose class or title mentions a wallpaper
        var fallback: HWND? = null
        user32.EnumWindows(
            WNDENUMPROC { hwnd, _ ->
                if (!user32.IsWindowVisible(hwnd)) return@WNDENUMPROC true
                val className = CharArray(256)
                user32.GetClassName(hwnd, className, className.size)
                val title = CharArray(256)
                user32.GetWindowText(hwnd, title, title.size)
                val text = (Native.toString(className) + " " + Native.toString(title)).lowercase()
                // Returning false stops the enumeration, so the first visible match in enumeration
                // order is used.
                if ("wallpaper" in text && "tray" !in text) {
                    fallback = hwnd
                    return@WNDENUMPROC false
                }
                true
            },
            null,
        )
        return fallback
    }

    private fun isValid(hwnd: HWND?): Boolean = hwnd != null && Pointer.nativeValue(hwnd.pointer) != 0L

    private fun captureWindow(hwnd: HWND) {
        val user32 = User32.INSTANCE
        val gdi = GDI32.INSTANCE
        val rect = WinDef.RECT()
        user32.GetClientRect(hwnd, rect)
        val srcW = rect.right - rect.left
        val srcH = rect.bottom - rect.top
        // Client areas under 16 pixels on a side are skipped and no frame is published.
        if (srcW < 16 || srcH < 16) return

        // The scale is capped at 1 and never enlarges, and the tighter axis decides: 2560x1440
        // with limits 1280x1280 gives min(0.5, 0.889) = 0.5, so the output is 1280x720.
        val scale = min(1.0, min(maxWidth.toDouble() / srcW, maxHeight.toDouble() / srcH))
        // Rounding down can produce 0 or 1 for very thin windows; the minimum of 2 keeps the
        // output image non-empty.
        val outW = (srcW * scale).toInt().coerceAtLeast(2)
        val outH = (srcH * scale).toInt().coerceAtLeast(2)

        var hdcWindow: HDC? = null
        var hdcMemory: HDC? = null
        var bitmap: HBITMAP? = null
        var oldObject: HANDLE? = null
        try {
            hdcWindow = user32.GetDC(hwnd)
            hdcMemory = gdi.CreateCompatibleDC(hdcWindow)
            bitmap = gdi.CreateCompatibleBitmap(hdcWindow, srcW, srcH)
            oldObject = gdi.SelectObject(hdcMemory, bitmap)

            // PrintWindow with full-content rendering, falling back to a plain SRCCOPY blit
            if (!user32.PrintWindow(hwnd, hdcMemory, 2)) {
                gdi.BitBlt(hdcMemory, 0, 0, srcW, srcH, hdcWindow, 0, 0, GDI32.SRCCOPY)
            }

            // Top-down 32-bit BGRA DIB
            val info = WinGDI.BITMAPINFO()
            info.bmiHeader.biSize = 40
            info.bmiHeader.biWidth = srcW
            // A negative height asks GetDIBits for top-down rows, so row 0 of the buffer is the
            // top of the window, matching the image's row order.
            info.bmiHeader.biHeight = -srcH
            info.bmiHeader.biPlanes = 1
            info.bmiHeader.biBitCount = 32
            info.bmiHeader.biCompression = WinGDI.BI_RGB

            val native = Memory(srcW.toLong() * srcH * 4)
            gdi.GetDIBits(hdcMemory, bitmap, 0, srcH, native, info, WinGDI.DIB_RGB_COLORS)

            // Nearest-neighbour downscale while converting BGRA to RGBA
            val pixels = ByteArray(outW * outH * 4)
            var out = 0
            for (y in 0 until outH) {
                // Nearest-neighbour index: with srcH 1440 and outH 720, output row 3 reads source
                // row 3*1440/720 = 6; Long math avoids overflow in the product.
                val sy = (y.toLong() * srcH / outH).toInt()
                for (x in 0 until outW) {
                    val sx = (x.toLong() * srcW / outW).toInt()
                    val offset = ((sy.toLong() * srcW) + sx) * 4L
                    val b = native.getByte(offset).toInt() and 0xFF
                    val g = native.getByte(offset + 1).toInt() and 0xFF
                    val r = native.getByte(offset + 2).toInt() and 0xFF
                    val a = native.getByte(offset + 3).toInt() and 0xFF
                    pixels[out++] = r.toByte()
                    pixels[out++] = g.toByte()
                    pixels[out++] = b.toByte()
                    // A zero alpha byte is written as 255 so the captured frame is not uploaded as
                    // fully transparent.
                    pixels[out++] = (if (a == 0) 255 else a).toByte()
                }
            }
            generation++
            latest.set(RgbaFrame(generation, outW, outH, pixels))
        } finally {
            // Cleanup runs in reverse order of creation: the original object is put back into the
            // memory DC before the bitmap and DC are deleted and the window DC is released.
            if (oldObject != null && hdcMemory != null) gdi.SelectObject(hdcMemory, oldObject)
            bitmap?.let { gdi.DeleteObject(it) }
            hdcMemory?.let { gdi.DeleteDC(it) }
            hdcWindow?.let { user32.ReleaseDC(hwnd, it) }
        }
    }

    /**
     * Reuses the current texture when the size is unchanged; otherwise it releases the old
     * registration and closes its texture, then registers a new one under the same identifier.
     */
    private fun ensureTexture(width: Int, height: Int) {
        val existing = display
        if (existing != null && existing.width == width && existing.height == height && backing != null) {
            return
        }

        textureId?.let { client.textureManager.release(it) }
        backing?.close()

        val image = NativeImage(width, height, false)
        display = image
        val texture = DynamicTexture({ "galtafen/$textureKey" }, image)
        backing = texture
        val id = Identifier.fromNamespaceAndPath("galtafen", textureKey)
        client.textureManager.register(id, texture)
        textureId = id
    }

    private data class RgbaFrame(
        val generation: Long,
        val width: Int,
        val height: Int,
        val rgba: ByteArray,
    )
}
