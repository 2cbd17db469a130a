/*
 * Draws a full-screen, scrollable picker of background images and routes input to it while open.
 * open() rebuilds the entry list and thumbnail textures through refresh(), resets scrolling and
 * preselects the current background. handleScroll, handleClick and handleEscape return false while
 * closed so the caller can pass the event on, and true otherwise except for a zero scroll. A click
 * selects a row, and a second click on the same row loads and saves it through BackgroundManager,
 * then closes the overlay. Row positions come from itemY, which both render and findItemAt use, so
 * drawing and hit-testing agree at any scroll offset.
 */
package com.galtafen

import com.mojang.blaze3d.platform.NativeImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.max
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.resources.Identifier

/**
 * Modal background gallery: full-screen overlay with a vertical list, mouse scroll and
 * instruction copy. Click an entry to select it, click it again to apply and close.
 *
 * Thumbnails are registered once in [refresh] and cached in [galleryThumbnails].
 */
class BackgroundGalleryOverlay(
    private val client: Minecraft,
    private val backgroundManager: BackgroundManager,
    private val screenWidthProvider: () -> Int,
    private val screenHeightProvider: () -> Int,
    private val textRendererProvider: () -> Font,
) {
    /**
     * Gates every handler and render; only open() and close() change it.
     */
    var isOpen = false
        private set

    /** Gallery entries: "default" first, then files in [BackgroundManager.backgroundsDir]. */
    private var galleryImages: List<String> = emptyList()

    /** Registered thumbnail textures keyed by gallery entry name. */
    private val galleryThumbnails = LinkedHashMap<String, Identifier>()

    /** Pixel scroll offset for the gallery list. */
    private var galleryScrollOffset: Int = 0

    /** Awaiting confirmation (click to select, click again to apply and close). */
    private var pendingSelection: String? = null

    /**
     * Layout in screen pixels: rows start at x 30 and y 60, each 56 tall with 6 between, so one
     * row step is 62 and a row's thumbnail is 56 - 2 * 8 = 40 square.
     */
    private val galleryListX = 30
    private val galleryListTop = 60
    private val galleryItemHeight = 56
    private val galleryItemGap = 6
    private val galleryItemStride: Int get() = galleryItemHeight + galleryItemGap
    private val galleryListPad = 8

    fun open() {
        refresh()
        galleryScrollOffset = 0
        isOpen = true
        // Preselecting the active background means one click on its row applies it at once, since
        // handleClick compares the clicked entry against pendingSelection.
        pendingSelection = backgroundManager.currentFilename
    }

    fun close() {
        isOpen = false
        pendingSelection = null
    }

    fun handleEscape(): Boolean {
        if (!isOpen) return false
        close()
        return true
    }

    fun handleScroll(verticalAmount: Double): Boolean {
        if (!isOpen) return false
        if (verticalAmount == 0.0) return false
        // A positive amount scrolls up by whole rows: amount 1.0 at offset 100 gives 100 - 62 =
        // 38, and toInt truncates fractional steps toward zero.
        galleryScrollOffset = (galleryScrollOffset - (verticalAmount * galleryItemStride)).toInt()
        clampScroll()
        return true
    }

    fun handleClick(mouseX: Double, mouseY: Double): Boolean {
        if (!isOpen) return false
        // Clicks that hit no row still return true, so the open overlay consumes every click.
        val img = findItemAt(mouseX, mouseY) ?: return true
        if (pendingSelection == img) {
            backgroundManager.load(img)
            backgroundManager.saveCurrent()
            close()
        } else {
            pendingSelection = img
        }
        return true
    }

    fun render(context: GuiGraphicsExtractor) {
        if (!isOpen) return

        val w = screenWidthProvider()
        val h = screenHeightProvider()
        val textRenderer = textRendererProvider()

        context.fill(0, 0, w, h, 0xFF0B1424.toInt())

        context.centeredText(
            textRenderer,
            Component.translatable("galtafen.gallery.title"),
            w / 2,
            20,
            0xFFFFFFFF.toInt()
        )

        context.centeredText(
            textRenderer,
            Component.translatable("galtafen.gallery.instruction"),
            w / 2,
            40,
            0xFFAAAAAA.toInt()
        )

        val listW = w - 60
        val visibleBottom = h - 8
        // Clamped every frame because the screen height, and with it maxScroll, can change between
        // scroll events.
        clampScroll()

        context.enableScissor(galleryListX, galleryListTop, galleryListX + listW, visibleBottom)
        for (i in galleryImages.indices) {
            val iy = itemY(i)
            // Rows lying wholly above or below the scissored area are skipped; partly visible ones
            // are drawn and clipped.
            if (iy + galleryItemHeight < galleryListTop || iy > visibleBottom) continue
            drawItem(context, textRenderer, galleryImages[i], iy, listW)
        }
        context.disableScissor()

        val maxScroll = maxScroll()
        if (maxScroll > 0) {
            val trackH = visibleBottom - galleryListTop
            // Thumb length is the visible share of the content, at least 20 px. Example: height
            // 400 gives trackH 332, ten entries give content 614 and maxScroll 282, so thumbH =
            // 332 * 332 / 614 = 179 and at full scroll thumbY = 60 + 282 * 153 / 282 = 213, ending
            // exactly at 392.
            val thumbH = (trackH * trackH / contentHeight().coerceAtLeast(1)).coerceAtLeast(20)
            val thumbY = galleryListTop + (galleryScrollOffset * (trackH - thumbH) / maxScroll)
            val trackX = w - 18
            context.fill(trackX, galleryListTop, trackX + 6, visibleBottom, 0x44FFFFFF)
            context.fill(trackX, thumbY, trackX + 6, thumbY + thumbH, 0xAAFFFFFF.toInt())
        }
    }

    /**
     * Lists "default" plus files with a gallery extension under [BackgroundManager.backgroundsDir],
     * and rebuilds the registered thumbnail textures for them.
     */
    private fun refresh() {
        val dir = backgroundManager.backgroundsDir()
        dir.mkdirs()
        val files = dir.listFiles { f ->
            f.extension.lowercase() in BackgroundManager.GALLERY_EXTENSIONS
        }?.map { it.name }?.sorted() ?: emptyList()
        // "default" always heads the list, even when listFiles returns null and no files are
        // found.
        galleryImages = listOf("default") + files

        // Free any previously registered thumbnails before rebuilding.
        for (id in galleryThumbnails.values) {
            client.textureManager.release(id)
        }
        galleryThumbnails.clear()

        // A null result leaves the entry without a thumbnail, and drawItem then tries its own
        // decode.
        for (filename in files) {
            val id = BackgroundManager.createGalleryThumbnail(client, File(dir, filename))
            if (id != null) {
                galleryThumbnails[filename] = id
            }
        }
    }

    private fun contentHeight(): Int =
        if (galleryImages.isEmpty()) 0 else galleryImages.size * galleryItemStride - galleryItemGap

    private fun maxScroll(): Int {
        // Same visible height as render's visibleBottom - galleryListTop.
        val visibleH = screenHeightProvider() - 8 - galleryListTop
        return max(0, contentHeight() - visibleH)
    }

    private fun clampScroll() {
        galleryScrollOffset = galleryScrollOffset.coerceIn(0, maxScroll())
    }

    /**
     * Example: index 2 at offset 100 sits at 60 + 124 - 100 = 84.
     */
    private fun itemY(index: Int) = galleryListTop + (index * galleryItemStride) - galleryScrollOffset

    private fun findItemAt(mouseX: Double, mouseY: Double): String? {
        val listW = screenWidthProvider() - 60
        // Only the scissored list area [galleryListTop, height - 8) shows rows, so only it is hit.
        if (mouseY < galleryListTop || mouseY >= screenHeightProvider() - 8) return null
        for (i in galleryImages.indices) {
            val iy = itemY(i)
            val bottom = iy + galleryItemHeight
            // Rows are 6 px apart, so at most one row contains mouseY and the first match is the
            // only one.
            if (mouseY < iy || mouseY > bottom) continue
            if (mouseX < galleryListX || mouseX > galleryListX + listW) continue
            return galleryImages[i]
        }
        return null
    }

    private fun drawItem(
        context: GuiGraphicsExtractor,
        textRenderer: Font,
        img: String,
        iy: Int,
        listW: Int
    ) {
        // While pendingSelection is null, the highlight falls back to the active background.
        val sel = pendingSelection ?: backgroundManager.currentFilename
        val isSelected = img == sel
        val pad = galleryListPad

        val bg = if (isSelected) 0xFF1E3A5F.toInt() else 0xFF152238.toInt()
        context.fill(galleryListX, iy, galleryListX + listW, iy + galleryItemHeight, bg)
        if (isSelected) {
            context.outline(galleryListX, iy, listW, galleryItemHeight, 0xFF4A90D9.toInt())
        }

        val thumbS = galleryItemHeight - pad * 2
        val tx = galleryListX + pad
        val ty = iy + pad
        context.fill(tx, ty, tx + thumbS, ty + thumbS, 0xFF0A1020.toInt())

        // "default" has no file, so it gets a plain inset square instead of an image.
        if (img == "default") {
            context.fill(tx + 4, ty + 4, tx + thumbS - 4, ty + thumbS - 4, 0xFF2A2A3A.toInt())
        } else {
            val thumbId = galleryThumbnails[img]
            if (thumbId != null) {
                // Pre-registered thumbnail texture.
                context.blit(RenderPipelines.GUI_TEXTURED, thumbId, tx, ty, 0f, 0f, thumbS, thumbS, thumbS, thumbS)
            } else {
                // Fallback: decode the file, register a texture for it and cache it in galleryThumbnails.
                try {
                    val file = File(backgroundManager.backgroundsDir(), img)
                    val bi = ImageIO.read(file)
                    if (bi != null) {
                        val ni = NativeImage(bi.width, bi.height, false)
                        for (y in 0 until bi.height) {
                            for (x in 0 until bi.width) {
                                ni.setPixel(x, y, bi.getRGB(x, y))
                            }
                        }
                        // The key comes from the name's hashCode, and caching the id makes later
                        // frames take the pre-registered blit branch instead of decoding again.
                        val key = "gallery-fallback-${img.hashCode()}"
                        val texId = Identifier.fromNamespaceAndPath("galtafen", key)
                        client.textureManager.register(
                            texId,
                            DynamicTexture({ "galtafen/$key" }, ni)
                        )
                        galleryThumbnails[img] = texId
                        context.blit(RenderPipelines.GUI_TEXTURED, texId, tx, ty, 0f, 0f, thumbS, thumbS, thumbS, thumbS)
                    }
                } catch (e: Exception) {
                    // ignore
                }
            }
        }

        val label: MutableComponent = Component.literal(BackgroundManager.galleryTypeLabel(img))
        context.text(
            textRenderer,
            label,
            tx + thumbS + 12,
            iy + (galleryItemHeight - 8) / 2,
            0xFFEEEEEE.toInt()
        )
    }
}
