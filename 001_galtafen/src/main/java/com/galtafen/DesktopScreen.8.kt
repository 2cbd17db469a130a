package com.galtafen

import com.mojang.blaze3d.platform.NativeImage
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.max
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier

/**
 * Desktop screen that holds items of every folder in one list, with overlays for adding a server,
 * picking a background and picking an item size.
 */
class DesktopScreen : Screen(Component.literal("Desktop")), DesktopWidgetHost {

    private val items: MutableList<DesktopItem> = mutableListOf()
    private var currentFolderId: String? = null // null = root
    private var selectedItem: DesktopItem? = null
    private var contextMenuItem: DesktopItem? = null
    private var loadingTick = 0
    private var animTick = 0

    private var isAddingServer = false
    private var editingItem: DesktopItem? = null

    private var nameField: EditBox? = null
    private var addressField: EditBox? = null
    private var addConfirmButton: Button? = null
    private var addCancelButton: Button? = null

    private var isBackgroundGalleryOpen = false
    private var galleryImages: List<String> = emptyList()
    private val galleryThumbnails = mutableMapOf<String, Identifier>()
    private var pendingGallerySelection: String? = null
    private var galleryScrollOffset = 0
    private val galleryListTop = 60
    private val galleryItemHeight = 52
    private val galleryItemGap = 8

    private val galleryListX = 30
    private val galleryListPad = 6
    private val galleryThumbSize = 36
    private val galleryItemStride: Int
        get() = galleryItemHeight + galleryItemGap

    private lateinit var backgroundManager: BackgroundManager
    private var backgroundTexture: Identifier? = null
    /**
     * Starts at 1 so aspect ratios computed before any image loads never divide by zero.
     */
    private var backgroundWidth: Int = 1
    private var backgroundHeight: Int = 1

    private var showContextMenu = false
    private var contextMenuX = 0
    private var contextMenuY = 0

    private var sizePickerTarget: DesktopItem? = null
    private var pendingSizeLevel: Int = 0

    /** Item currently being dragged; its position follows the mouse while held. */
    private var draggedItem: DesktopItem? = null
    private var dragOffsetX = 0
    private var dragOffsetY = 0
    private var lastBackgroundClickX = 0
    private var lastBackgroundClickY = 0

    companion object {
        private const val WIDGET_CLOCK_INFO = 0
    }

    private val sizePickerCellW = 124
    private val sizePickerCellH = 88

    /**
     * Null until init has run for the first time.
     */
    fun getBackgroundManager(): BackgroundManager? = if (::backgroundManager.isInitialized) backgroundManager else null

    private fun isEditMode(): Boolean = clientOptionsService.options.editMode.get()

    private fun setEditMode(enabled: Boolean) {
        clientOptionsService.options.editMode.set(enabled)
    }

    private fun sizePickerTop(): Int = height / 2 - sizePickerCellH / 2 + 40

    /**
     * Four cells 124 wide with 8-pixel gaps make 520 in total, centered on the screen. Level 2
     * starts at width / 2 - 260 + 264.
     */
    private fun sizePickerCellX(level: Int): Int {
        val totalW = sizePickerCellW * 4 + 3 * 8
        val startX = width / 2 - totalW / 2
        return startX + level * (sizePickerCellW + 8)
    }

    /**
     * Edges are inclusive. A point in the gap between cells returns null.
     */
    private fun hitTestSizePicker(mouseX: Double, mouseY: Double): Int? {
        val top = sizePickerTop()
        for (level in 0 until 4) {
            val x = sizePickerCellX(level)
            if (mouseX >= x && mouseX <= x + sizePickerCellW &&
                mouseY >= top && mouseY <= top + sizePickerCellH
            ) {
                return level
            }
        }
        return null
    }

    /**
     * Only WORLD items have this row stack. Rows are 12 high with a 14 stride, largest level on
     * top, so a level's row sits (LEVEL_LARGEST - level) * 14 below rowTop.
     */
    private fun hitTestWorldLevelRow(mouseX: Double, mouseY: Double, item: DesktopItem): Int? {
        if (item.type != DesktopItem.ItemType.WORLD) return null
        val rowH = 12
        val rowTop = item.posY + DesktopItem.ICON_SIZE + 2
        val rowW = DesktopItem.ICON_SIZE + 20
        val rowLeft = item.posX - 10
        if (mouseX < rowLeft || mouseX > rowLeft + rowW) return null
        for (level in DesktopItemSizes.LEVEL_LARGEST downTo DesktopItemSizes.LEVEL_DEFAULT) {
            val rowY = rowTop + (DesktopItemSizes.LEVEL_LARGEST - level) * (rowH + 2)
            if (mouseY >= rowY && mouseY <= rowY + rowH) return level
        }
        return null
    }

    private fun showSizePicker(item: DesktopItem) {
        sizePickerTarget = item
        pendingSizeLevel = item.size
        hideContextMenu()
    }

    private fun hideSizePicker() {
        sizePickerTarget = null
    }

    /**
     * The size only changes here. Closing the picker any other way discards pendingSizeLevel.
     */
    private fun applySizePickerSelection() {
        val item = sizePickerTarget ?: return
        item.size = pendingSizeLevel
        saveDesktopData()
        hideSizePicker()
    }

    private fun toggleWidgetLock(item: DesktopItem) {
        if (item.type != DesktopItem.ItemType.WIDGET) return
        item.locked = !item.locked
        hideContextMenu()
        saveDesktopData()
    }

    /**
     * Widgets are never removed through this path. Every item sharing the id is removed, not just
     * the first.
     */
    private fun removeItemById(id: String?) {
        val item = items.find { it.id == id } ?: return
        if (item.type == DesktopItem.ItemType.WIDGET) return
        items.removeAll { it.id == id }
        saveDesktopData()
    }

    /**
     * Saves even when no item has the id.
     */
    private fun setAddress(id: String?, address: String) {
        items.find { it.id == id }?.address = address
        saveDesktopData()
    }

    private fun setItemName(id: String?, name: String) {
        items.find { it.id == id }?.name = name
        saveDesktopData()
    }

    private fun setFolderColorIndex(item: DesktopItem, index: Int) {
        FolderIcons.applyColor(item, index)
        hideContextMenu()
        saveDesktopData()
    }

    private fun setClockFormat(item: DesktopItem, fmt: Int) {
        if (item.type != DesktopItem.ItemType.WIDGET || item.widgetType != "clock") return
        // Only formats 0 and 1 exist. Other values are stored as the nearer end.
        item.clockFormat = fmt.coerceIn(0, 1)
        hideContextMenu()
        saveDesktopData()
    }

    private fun openBackgroundGallery() {
        refreshGallery()
        galleryScrollOffset = 0
        isBackgroundGalleryOpen = true
        // Starting from the current file makes the active background show as selected.
        pendingGallerySelection = backgroundManager.currentFilename
    }

    private fun galleryListWidth(): Int = width - 60

    /**
     * Rows are stored stride by stride without a trailing gap. Three images give 3 * 60 - 8 = 172.
     * An empty list gives 0.
     */
    private fun galleryContentHeight(): Int =
        if (galleryImages.isEmpty()) 0 else galleryImages.size * galleryItemStride - galleryItemGap

    private fun galleryVisibleBottom(): Int = height - 8

    /**
     * With height 240 the visible span is 232 - 60 = 172. Five images (292) then allow scrolling
     * up to 120.
     */
    private fun maxGalleryScroll(): Int =
        max(0, galleryContentHeight() - (galleryVisibleBottom() - galleryListTop))

    private fun clampGalleryScroll() {
        galleryScrollOffset = galleryScrollOffset.coerceIn(0, maxGalleryScroll())
    }

    private fun galleryItemY(index: Int): Int = galleryListTop + index * galleryItemStride - galleryScrollOffset

    private fun findGalleryItemAt(mouseX: Double, mouseY: Double): String? {
        val listW = galleryListWidth()
        for (i in galleryImages.indices) {
            val top = galleryItemY(i)
            val bottom = top + galleryItemHeight
            if (mouseY >= top && mouseY <= bottom &&
                mouseX >= galleryListX && mouseX <= galleryListX + listW
            ) {
                return galleryImages[i]
            }
        }
        return null
    }

    /**
     * Creates the backgrounds folder if needed. "default" is always the first entry, followed by
     * file names in sorted order. Old thumbnails are released before new ones are made, so
     * repeated refreshes do not keep stale textures. A file whose thumbnail fails gets no entry
     * here.
     */
    private fun refreshGallery() {
        val runDir: File? = minecraft?.gameDirectory
        val base = if (runDir != null) File(runDir.toString()) else File(".")
        val dir = File(base, "config/galtafen/backgrounds")
        if (!dir.exists()) dir.mkdirs()

        val files = dir.listFiles { f ->
            f.extension.lowercase() in BackgroundManager.GALLERY_EXTENSIONS
        }?.map { it.name }?.sorted() ?: emptyList()

        galleryImages = listOf("default") + files

        galleryThumbnails.values.forEach { minecraft?.textureManager?.release(it) }
        galleryThumbnails.clear()

        files.forEach { name ->
            val file = File(dir, name)
            BackgroundManager.createGalleryThumbnail(minecraft!!, file)?.let {
                galleryThumbnails[name] = it
            }
        }
    }

    fun refreshBackground() {
        if (::backgroundManager.isInitialized) {
            backgroundManager.loadBackground()
            if (minecraft != null) {
                init(width, height)
            }
        }
    }

    /**
     * Order matters: the background manager exists before anything reads it. A snapshot wins over
     * disk, and disk is read only when the list is empty, so re-running init keeps items already
     * in memory. Defaults are added only when the folder being shown has no items.
     */
    override fun init() {
        backgroundManager = BackgroundManager(this)
        backgroundManager.loadBackground()
        refreshGallery()

        if (!initializeDesktopSnapshot()) {
            if (items.isEmpty()) {
                loadDesktopData()
            }
        }
        if (currentFolderItems().isEmpty()) {
            populateDefaultItems()
        }
    }

    override fun isPauseScreen(): Boolean = false

    /** Loads the current background image and registers it as a texture. */
    fun loadBackground(): Identifier? {
        // Returns the registered texture without touching disk, so a new background file is picked
        // up only after removed() clears this field.
        backgroundTexture?.let { return it }
        val runDir: File? = minecraft?.gameDirectory
        val base = if (runDir != null) File(runDir.toString()) else File(".")
        val currentDir = File(base, "config/galtafen/current")
        if (!currentDir.exists()) return null

        // Tries background.jpg, then .jpeg, then .png. A file that exists but fails to decode
        // yields null, so the next extension is tried.
        val image = listOf("jpg", "jpeg", "png").firstNotNullOfOrNull { ext ->
            File(currentDir, "background.$ext").takeIf { it.exists() }?.let { loadAnyImage(it) }
        } ?: return null

        return try {
            val w = image.width
            val h = image.height
            if (w <= 0 || h <= 0) return null
            backgroundWidth = w
            backgroundHeight = h
            val tex = DynamicTexture({ "galtafen_background" }, image)
            // Always the same id, so registering again replaces the earlier texture under that
            // name.
            val id = Identifier.fromNamespaceAndPath("galtafen", "background_0")
            minecraft?.textureManager?.register(id, tex)
            backgroundTexture = id
            id
        } catch (e: Exception) {
            println("Failed to load background: ${e.message}")
            null
        }
    }

    private fun loadAnyImage(file: File): NativeImage? {
        return try {
            loadAnyImageViaImageIO(file)
        } catch (e: Exception) {
            val msg = "Failed to decode image ${file.name}: ${e.message}"
            println(msg)
            null
        }
    }

    private fun loadAnyImageViaImageIO(file: File): NativeImage? {
        // ImageIO.read returns null when no installed reader accepts the file.
        val bi: BufferedImage = ImageIO.read(file) ?: return null
        val w = bi.width
        val h = bi.height
        if (w <= 0 || h <= 0) return null
        val ni = NativeImage(w, h, false)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val argb = bi.getRGB(x, y)
                ni.setPixel(x, y, argb)
            }
        }
        return ni
    }

    private fun drawBackgroundGalleryBackground(context: GuiGraphicsExtractor) {
        val galleryBg = 0xFF0B1424.toInt()
        context.fill(0, 0, width, height, galleryBg)
        val subtleLine = 0xFF121D30.toInt()
        for (gx in 0 until width step 32) {
            context.fill(gx, 0, gx + 1, height, subtleLine)
        }
    }

    private fun drawBackgroundGalleryText(context: GuiGraphicsExtractor) {
        context.centeredText(font, Component.translatable("galtafen.gallery.title"), width / 2, 20, opaqueTextColor(0xFFFFFF))
        context.centeredText(font, Component.translatable("galtafen.gallery.instruction"), width / 2, 40, opaqueTextColor(0xAAAAAA))
        val listW = galleryListWidth()
        val pad = galleryListPad
        val visibleBottom = galleryVisibleBottom()
        // Clamped every frame because a resize or a shorter list can leave the offset past the new
        // maximum.
        clampGalleryScroll()
        // The scissor trims rows that are partly out of view. Rows wholly outside are skipped
        // below.
        context.enableScissor(galleryListX, galleryListTop, galleryListX + listW, visibleBottom)
        for (i in galleryImages.indices) {
            val posY = galleryItemY(i)
            if (posY + galleryItemHeight >= galleryListTop && posY <= visibleBottom) {
                drawGalleryItem(context, galleryImages[i], posY, listW, pad)
            }
        }
        context.disableScissor()

        // Scrollbar
        val maxScroll = maxGalleryScroll()
        if (maxScroll > 0) {
            val trackX = width - 14
            val trackTop = galleryListTop
            val trackH = visibleBottom - galleryListTop
            context.fill(trackX, trackTop, trackX + 4, visibleBottom, 0x552A3F5E)
            // The thumb is proportional to the visible fraction, at least 16 pixels. A 172 track
            // over 292 of content gives 101. maxScroll > 0 implies content > 0, so the division is
            // defined.
            val thumbH = max(16, trackH * trackH / galleryContentHeight())
            val thumbY = trackTop + galleryScrollOffset * (trackH - thumbH) / maxScroll
            context.fill(trackX, thumbY, trackX + 4, thumbY + thumbH, 0xAA6A8ABF.toInt())
        }
    }

    private fun drawGalleryItem(context: GuiGraphicsExtractor, img: String, posY: Int, listW: Int, pad: Int) {
        // A pending choice overrides the saved filename for highlighting.
        val isSelected = img == (pendingGallerySelection ?: backgroundManager.currentFilename)
        val thumbSize = galleryThumbSize
        val bgCol = if (isSelected) 0xFF253A55.toInt() else 0xFF121B28.toInt()
        context.fill(galleryListX, posY, galleryListX + listW, posY + galleryItemHeight, bgCol)
        val outerBorder = if (isSelected) 0xFF9EC1FF.toInt() else 0xFF4A5F7A.toInt()
        context.outline(galleryListX, posY, listW, galleryItemHeight, outerBorder)
        context.outline(
            galleryListX + 2, posY + 2, listW - 4, galleryItemHeight - 4,
            if (isSelected) 0xFF6A8ABF.toInt() else 0xFF2F3F52.toInt()
        )

        // Thumbnail frame
        val tx = galleryListX + pad
        val ty = posY + pad
        context.fill(tx - 1, ty - 1, tx + thumbSize + 1, ty + thumbSize + 1, 0xFF0A0F18.toInt())
        context.outline(tx - 2, ty - 2, thumbSize + 4, thumbSize + 4, 0xFF333F50.toInt())
        context.outline(tx - 1, ty - 1, thumbSize + 2, thumbSize + 2, 0xFF5A6A7F.toInt())

        // "default" has no file, so its thumbnail is drawn as a grid.
        if (img == "default") {
            context.fill(tx, ty, tx + thumbSize, ty + thumbSize, 0xFF162A3E.toInt())
            val lineC = 0xFF2A4A6E.toInt()
            for (i in 0 until thumbSize step 8) {
                context.fill(tx + i, ty, tx + i + 1, ty + thumbSize, lineC)
                context.fill(tx, ty + i, tx + thumbSize, ty + i + 1, lineC)
            }
            drawSimpleText(context, "DEF", tx + 8, ty + 18, 0xFF88AADD.toInt())
        } else {
            val thumbId = galleryThumbnails[img]
            // Without a thumbnail (failed decode, or types such as gif or mp4) a text badge is
            // shown. Single letters get a larger offset to look centered.
            if (thumbId != null) {
                drawTextureRegion(context, thumbId, tx, ty, 0f, 0f, thumbSize, thumbSize, thumbSize, thumbSize, thumbSize, thumbSize)
            } else {
                context.fill(tx, ty, tx + thumbSize, ty + thumbSize, 0xFF2A2F40.toInt())
                val ext = img.substringAfterLast('.', "").lowercase()
                val badge = when (ext) {
                    "gif" -> "GIF"
                    "mp4" -> "MP4"
                    else -> "?"
                }
                drawSimpleText(context, badge, tx + (if (badge.length == 1) 18 else 8), ty + 18, 0xFF777788.toInt())
            }
        }

        val textColor = if (isSelected) 0xFFCCEEFF.toInt() else 0xFFE8F0FF.toInt()
        val label = BackgroundManager.galleryTypeLabel(img)
        drawSimpleText(context, label, tx + thumbSize + 12, posY + 20, textColor)

        // Selection marker
        if (isSelected) {
            context.fill(galleryListX + listW - 28, posY + 18, galleryListX + listW - 8, posY + 38, 0xFF4A90D9.toInt())
            context.outline(galleryListX + listW - 29, posY + 17, 22, 22, 0xFF88CCFF.toInt())
        }
    }

    private fun drawBackgroundImageStretched(
        context: GuiGraphicsExtractor,
        texture: Identifier,
        scrW: Int,
        scrH: Int
    ) {
        val imgW = backgroundWidth
        val imgH = backgroundHeight
        // Works out a centered sub-rectangle, as 0..1 texture fractions, whose aspect matches the
        // screen. With a 16:9 screen (1.778) and a 2:1 image, uvH = 0.889, so u runs 0.056..0.944
        // and v covers the full height.
        val scrAspect = scrW.toFloat() / scrH
        val imgAspect = imgW.toFloat() / imgH

        val u0: Float
        val v0: Float
        val u1: Float
        val v1: Float
        if (imgAspect > scrAspect) {
            val uvH = scrAspect / imgAspect
            u0 = (1f - uvH) / 2f; v0 = 0f; u1 = u0 + uvH; v1 = 1f
        } else {
            val uvW = imgAspect / scrAspect
            u0 = 0f; v0 = (1f - uvW) / 2f; u1 = 1f; v1 = v0 + uvW
        }

        context.blit(
            RenderPipelines.GUI_TEXTURED,
            texture, 0, 0, u0, v0, scrW, scrH, scrW, scrH, imgW, imgH
        )
    }

    /**
     * Ticks widgets of every item in the list, including items outside the current folder.
     */
    override fun tick() {
        super.tick()
        animTick++
        loadingTick++
        for (item in items) {
            item.tickWidget()
        }
    }

    /** Releases the gallery thumbnails and the background texture. */
    override fun removed() {
        super.removed()
        val tm = minecraft?.textureManager
        for (thumbnail in galleryThumbnails.values) {
            tm?.release(thumbnail)
        }
        galleryThumbnails.clear()
        // Clearing the field makes the next loadBackground read from disk again.
        if (backgroundTexture != null) {
            tm?.release(backgroundTexture!!)
            backgroundTexture = null
        }
    }

    private fun drawSizePicker(context: GuiGraphicsExtractor) {
        val top = sizePickerTop()
        for (level in 0 until 4) {
            val x = sizePickerCellX(level)
            val selected = level == pendingSizeLevel
            // Styling of the pending choice takes precedence over the item's current size.
            val current = sizePickerTarget?.size == level
            val bg = when {
                selected -> 0xFF253A55.toInt()
                current -> 0xFF1A2838.toInt()
                else -> 0xFF121B28.toInt()
            }
            context.fill(x, top, x + sizePickerCellW, top + sizePickerCellH, bg)
            context.outline(
                x, top, sizePickerCellW, sizePickerCellH,
                when {
                    selected -> 0xFF9EC1FF.toInt()
                    current -> 0xFF6A8ABF.toInt()
                    else -> 0xFF4A5F7A.toInt()
                }
            )

            // Preview
            val previewPx = if (sizePickerTarget?.type == DesktopItem.ItemType.WIDGET &&
                sizePickerTarget?.widgetType == "clock"
            ) {
                DesktopItemSizes.clockPixels(level)
            } else {
                DesktopItemSizes.iconPixels(level)
            }
            val previewX = x + (sizePickerCellW - previewPx) / 2
            val previewY = top + 14
            when (sizePickerTarget?.type) {
                DesktopItem.ItemType.SERVER -> {
                    context.fill(previewX, previewY, previewX + previewPx, previewY + previewPx, 0xFF1E2A44.toInt())
                    context.outline(previewX, previewY, previewPx, previewPx, 0xFF4A6A9E.toInt())
                    val letter = "S"
                    val lw = font.width(letter)
                    context.text(font, Component.literal(letter), previewX + (previewPx - lw) / 2, previewY + (previewPx - 8) / 2, 0xFF9EC1FF.toInt())
                }
                DesktopItem.ItemType.WORLD -> {
                    context.fill(previewX, previewY, previewX + previewPx, previewY + previewPx, 0xFF3A3A5E.toInt())
                    context.outline(previewX, previewY, previewPx, previewPx, 0xFF4A5A7E.toInt())
                    val letter = "W"
                    val lw = font.width(letter)
                    context.text(font, Component.literal(letter), previewX + (previewPx - lw) / 2, previewY + (previewPx - 8) / 2, 0xFF88AAFF.toInt())
                }
                DesktopItem.ItemType.FOLDER -> FolderIcons.draw(context, sizePickerTarget!!.folderStyle, previewX, previewY, previewPx)
                else -> {
                    val r = previewPx / 2 - 2
                    val cx = previewX + previewPx / 2
                    val cy = previewY + previewPx / 2
                    context.fill(cx - r, cy - r, cx + r, cy + r, 0xFF1A1A2E.toInt())
                    context.outline(cx - r, cy - r, r * 2, r * 2, 0xFF4A6A9E.toInt())
                }
            }
        }
    }

    private fun drawSizePickerText(context: GuiGraphicsExtractor) {
        context.centeredText(font, Component.translatable("galtafen.size_picker.title"), width / 2, 20, opaqueTextColor(0xFFFFFF))
        context.centeredText(font, Component.translatable("galtafen.size_picker.instruction"), width / 2, 40, opaqueTextColor(0xAAAAAA))
        sizePickerTarget?.let { item ->
            context.centeredText(font, Component.literal(item.name), width / 2, 58, opaqueTextColor(0x88AAFF))
        }
        val top = sizePickerTop()
        for (level in 0 until 4) {
            val x = sizePickerCellX(level)
            // The translated string is measured so the label centers on its actual width.
            val label = Component.translatable(DesktopItemSizes.nameKey(level)).string
            val tw = font.width(label)
            context.text(
                font, Component.literal(label), x + (sizePickerCellW - tw) / 2, top + sizePickerCellH - 14,
                if (level == pendingSizeLevel) 0xFFCCEEFF.toInt() else 0xFFE8F0FF.toInt()
            )
        }
    }

    /**
     * One 1x1 fill per pixel. A width of 0 or less draws nothing.
     */
    fun drawSimpleLine(context: GuiGraphicsExtractor, x: Int, y: Int, width: Int, color: Int) {
        // Draw horizontal line
        for (i in 0 until width) {
            context.fill(x + i, y, x + i + 1, y + 1, color)
        }
    }

    private fun doSearch(query: String) {
        // Placeholder for search functionality
        println("Search executed for: $query")
    }

    private fun addServer() {
        isAddingServer = true
        editingItem = null

        // Create input fields
        nameField = EditBox(font, 40, height / 2 - 40, 200, 20, Component.literal("Server Name"))
        nameField?.value = "New Server" // Default name
        addressField = EditBox(font, 40, height / 2 + 10, 200, 20, Component.literal("Server Address"))
        // Throws a NullPointerException carrying this message when the option has no value.
        val lastIP = java.util.Objects.requireNonNull(clientOptionsService.options.lastMpIp.get(), "lastMpIP in options.txt") as String?
        addressField?.setValue(lastIP!!)

        // addWidget registers the fields for input only; they are not added to the renderable
        // list.
        addWidget(nameField)
        addWidget(addressField)

        // Buttons
        addConfirmButton = Button.builder(Component.literal("Add")) { confirmAddServer() }
            .bounds(50, height / 2 + 50, 60, 20)
            .build()
        addCancelButton = Button.builder(Component.literal("Cancel")) { cancelAddServer() }
            .bounds(120, height / 2 + 50, 60, 20)
            .build()

        addWidget(addConfirmButton)
        addWidget(addCancelButton)
    }

    private fun confirmAddServer() {
        // A blank or missing name falls back to "New Server".
        val name = if (nameField?.value.isNullOrBlank()) "New Server" else nameField!!.value
        val addr = addressField?.value ?: ""

        val newItem = DesktopItem(
            name = name,
            type = DesktopItem.ItemType.SERVER,
            address = addr,
            parentId = currentFolderId,
        )
        // The new server appears where the background was last clicked.
        newItem.posX = lastBackgroundClickX
        newItem.posY = lastBackgroundClickY
        items.add(newItem)
        saveDesktopData()

        // The address was read into addr first, because this call removes and nulls the fields.
        cancelAddServer()

        // Fetch the server favicon
        if (addr.isNotBlank()) {
            pingServerForFavicon(newItem)
        }
    }

    /**
     * Can run when nothing is open. Nulling the fields makes the next addServer build fresh
     * widgets.
     */
    private fun cancelAddServer() {
        isAddingServer = false
        editingItem = null
        nameField?.let { removeWidget(it) }
        addressField?.let { removeWidget(it) }
        addConfirmButton?.let { removeWidget(it) }
        addCancelButton?.let { removeWidget(it) }
        nameField = null
        addressField = null
        addConfirmButton = null
        addCancelButton = null
    }

    private fun startDragging(item: DesktopItem, mouseX: Double, mouseY: Double) {
        draggedItem = item
        // Keeps the grab point under the cursor while dragging. Fractions are truncated.
        dragOffsetX = (mouseX - item.posX).toInt()
        dragOffsetY = (mouseY - item.posY).toInt()
    }

    private fun openItem(item: DesktopItem) {
        when (item.type) {
            DesktopItem.ItemType.SERVER -> connectToServer(item)
            DesktopItem.ItemType.WORLD -> launchWorld(item)
            DesktopItem.ItemType.FOLDER -> navigateToFolder(item.id)
            // Widgets have no open action.
            DesktopItem.ItemType.WIDGET -> {}
        }
    }
}
