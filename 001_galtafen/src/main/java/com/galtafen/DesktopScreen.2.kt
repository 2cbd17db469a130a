package com.galtafen

import com.galtafen.DesktopScreen.DesktopItem.ItemType
import kotlin.math.max
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.network.chat.Component
import net.minecraft.world.level.storage.LevelSummary

class DesktopScreen : Screen(Component.empty()) {

    private val items: MutableList<DesktopItem>
    private var currentFolderId: String? = null
    private var selectedId: String? = null
    private var contextMenu: ContextMenu? = null
    private var contextMenuTitle: String
    private val dockButtonSize: Int
    private var isTaskbarCustomizeOpen: Boolean = false
    private var isBackgroundGalleryOpen: Boolean = false
    private lateinit var backgroundManager: BackgroundManager
    private var isFolderIconPickerOpen: Boolean = false
    private var isSizePickerOpen: Boolean = false
    private var contextMenuMouseX: Double = 0.0
    private var contextMenuMouseY: Double = 0.0
    private var pendingWorldCreationX: Int? = null
    private var pendingWorldCreationY: Int? = null
    private var pendingWorldParentId: String? = null
    private val removedWorlds: MutableSet<String>
    private val pendingPingAddresses: MutableSet<String>

    // ================== 预加载当前目录图标 ==================
    private fun preloadIconsForCurrentFolder() {
        val currentItems = getCurrentItems()
        for (item in currentItems) {
            when (item.type) {
                ItemType.SERVER -> {
                    val addr = item.serverAddress?.takeIf { it.isNotBlank() } ?: continue
                    val cacheKey = normalizeServerAddress(addr)
                    // The icon sync is scheduled with the stored favicon bytes before any ping
                    // runs.
                    val staticBytes = getFaviconBytesForAddress(addr)
                    scheduleServerIconSync(addr, staticBytes)
                    // Skip addresses that are already being pinged
                    if (!pendingPingAddresses.contains(cacheKey)) {
                        pingServerForFavicon(item)
                    }
                }
                ItemType.WORLD -> {
                    val folder = item.worldFolder ?: continue
                    getWorldIcon(folder)
                }
                else -> {}
            }
        }
    }

    // ================== 当前目录项 ==================
    private fun getCurrentItems(): List<DesktopItem> {
        // A null currentFolderId selects the top-level items.
        return items.filter { it.parentId == currentFolderId }
    }

    // ================== 导入已有服务器 ==================
    private fun importExistingServers() {
        val serverList = safeLoadServerList() ?: return

        // Deduplicates by normalized address, so the same server written differently is not
        // imported twice.
        val existingAddresses = items
            .filter { it.type == ItemType.SERVER }
            .mapNotNull { it.serverAddress?.let { a -> normalizeServerAddress(a) } }
            .toSet()

        var added = 0
        for (i in 0 until serverList.size()) {
            val info: ServerData = serverList.get(i)
            val normalizedAddr = normalizeServerAddress(info.ip)
            if (normalizedAddr !in existingAddresses) {
                // Lays imports out in a grid six columns wide: the eighth added item (added = 7)
                // gets col 1, row 1, which puts it at posX 145, posY 185.
                val col = added % 6
                val row = added / 6
                val newItem = DesktopItem(
                    name = info.name ?: info.ip,
                    type = ItemType.SERVER,
                    serverAddress = info.ip,
                    serverName = info.name,
                    posX = 60 + col * 85,
                    posY = 90 + row * 95,
                    ping = if (info.ping > 0) info.ping else null
                )
                items.add(newItem)
                added++
            }
        }
        // Saves on every call, even when nothing was added.
        saveDesktopData()
    }

    // ================== 导入已有世界 ==================
    private fun importExistingWorlds() {
        val existingWorlds = items
            .filter { it.type == ItemType.WORLD }
            .mapNotNull { it.worldFolder }
            .toSet()

        // 使用 Minecraft 内置 API 获取世界列表
        val mc = minecraft!!
        val levelSource = mc.levelSource
        // Any failure while finding or loading level summaries leaves the list empty, so nothing
        // is added and nothing is saved.
        val summaries: List<LevelSummary> = try {
            levelSource.findLevelCandidates().let { levelSource.loadLevelSummaries(it).get() }
        } catch (_: Exception) {
            emptyList()
        }

        var added = 0
        for (summary in summaries) {
            val folderName = summary.levelId
            // Skip already imported or user-deleted worlds
            if (folderName !in existingWorlds && folderName !in removedWorlds) {
                val col = added % 6
                val row = added / 6
                val displayName = if (summary.levelName.isNullOrBlank()) folderName else summary.levelName
                val newItem = DesktopItem(
                    name = displayName,
                    type = ItemType.WORLD,
                    worldFolder = folderName,
                    posX = 60 + col * 85,
                    posY = 90 + row * 95
                )
                // Check if new world was created with a specific position
                val pendingPos = loadAndConsumePendingWorldPos()
                // The stored pending position is looked up once per new world and wins over the
                // in-memory fields. The in-memory position is cleared after use, so only the first
                // new world without a stored position gets it.
                if (pendingPos != null) {
                    newItem.posX = pendingPos.first
                    newItem.posY = pendingPos.second
                    // A null third value keeps the item's default parent instead of overwriting
                    // it.
                    if (pendingPos.third != null) {
                        newItem.parentId = pendingPos.third
                    }
                } else if (pendingWorldCreationX != null && pendingWorldCreationY != null) {
                    newItem.posX = pendingWorldCreationX!!
                    newItem.posY = pendingWorldCreationY!!
                    pendingWorldCreationX = null
                    pendingWorldCreationY = null
                    // 设置 parent 文件夹
                    if (pendingWorldParentId != null) {
                        newItem.parentId = pendingWorldParentId
                        pendingWorldParentId = null
                    }
                }
                items.add(newItem)
                // 预加载 world icon
                getWorldIcon(folderName)
                added++
            }
        }

        // Unlike the server import, this saves only when at least one world was added.
        if (added > 0) saveDesktopData()
    }

    /**
     * Left empty so the default screen background never covers the custom background.
     */
    override fun extractBackground(context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        // 不绘制默认背景
    }

    override fun extractRenderState(context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        // Advanced before rendering so the frame shows the current state.
        backgroundManager.advance(delta)
        backgroundManager.render(
            context,
            width,
            height,
            currentFolderId != null && !isDesktopOverlayOpen()
        )

        // 文件夹内部标题栏
        if (currentFolderId != null && !isDesktopOverlayOpen()) {
            context.fill(0, 0, width, 26, 0xAA2A4A6E.toInt())
            context.outline(4, 30, width - dockReserveWidth() - 8, height - 36, 0x442A4A6E)
        }

        // 绘制图标（无文字）
        if (!isDesktopOverlayOpen()) {
            for (item in getCurrentItems()) {
                drawItemIcon(context, item, item.posX, item.posY, mouseX, mouseY)
            }
        }

        // 玻璃风格需要在底层矩形阶段直接绘制按钮本体；文字仍放到上层。
        if (!isDesktopOverlayOpen() && TaskbarConfig.buttonStyle() == TaskbarConfig.ButtonStyle.GLASS) {
            drawGlassDockButtons(context, mouseX, mouseY)
        }

        // 右键菜单背景
        contextMenu?.render(context, font, contextMenuMouseX, contextMenuMouseY)

        // At most one overlay is drawn. The gallery comes first, then taskbar customize, then the
        // folder icon picker, then the size picker.
        if (isBackgroundGalleryOpen) {
            drawBackgroundGalleryBackground(context)
        } else if (isTaskbarCustomizeOpen) {
            drawPickerOverlayBackground(context)
            drawTaskbarCustomize(context)
        } else if (isFolderIconPickerOpen) {
            drawPickerOverlayBackground(context)
            drawFolderIconPicker(context)
        } else if (isSizePickerOpen) {
            drawPickerOverlayBackground(context)
            drawSizePicker(context)
        }

        // Widgets draw before the text overlays, so the text stays on top.
        super.extractRenderState(context, mouseX, mouseY, delta)
        renderTextOverlays(context, mouseX, mouseY)

        // 服务器详细面板（矩形 + 文字）
        if (isServerDetailOpen()) {
            drawServerDetailPanel(context, mouseX, mouseY)
            drawServerDetailText(context, mouseX, mouseY)
        }
    }

    private fun renderTextOverlays(context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int) {
        if (currentFolderId != null && !isDesktopOverlayOpen()) {
            // Falls back to the default folder name when no item has the current folder id.
            val folderName = items.firstOrNull { it.id == currentFolderId }?.name ?: Component.translatable("galtafen.default_folder").string
            val text = "\uD83D\uDCC1 $folderName"
            val tw = font.width(text)
            val tx = (width - tw) / 2
            drawSimpleText(context, text, tx, 6, 0xCCDDFF)
        }
        if (!isDesktopOverlayOpen()) {
            for (item in getCurrentItems()) {
                // Clock widgets get no label
                if (item.type == ItemType.WIDGET && item.widgetType == "clock") continue
                drawItemLabel(context, item, item.posX, item.posY)
            }
            val entries = TaskbarConfig.activeEntries()
            val entryCount = entries.size
            val btnSize = dockButtonSize
            val btnX = dockButtonX()
            entries.forEachIndexed { index, entry ->
                val button = entry.buttonId() ?: return@forEachIndexed
                val y = dockButtonY(index, entryCount)
                // The ranges are inclusive, so the hover area is one pixel wider than btnSize.
                val hovered = mouseX in btnX..(btnX + btnSize) && mouseY in y..(y + btnSize)
                if (!hovered) return@forEachIndexed
                val label = Component.translatable(button.labelKey)
                val lw = font.width(label)
                // The label sits 8px to the left of the button and is roughly centred vertically.
                // With btnSize 20 it is drawn at y + 6.
                drawSimpleText(context, label.string, btnX - lw - 8, y + (btnSize - 8) / 2, 0xCCDDFF)
            }
        }
        contextMenu?.renderText(context, font, contextMenuTitle)
        if (isBackgroundGalleryOpen) {
            drawBackgroundGalleryText(context)
        } else if (isTaskbarCustomizeOpen) {
            drawTaskbarCustomizeText(context)
        } else if (isFolderIconPickerOpen) {
            drawFolderIconPickerText(context)
        } else if (isSizePickerOpen) {
            drawSizePickerText(context)
        }
    }

    // ================== 绘制图标（无文字） ==================
    private fun drawItemIcon(context: GuiGraphicsExtractor, item: DesktopItem, x: Int, y: Int, mouseX: Int, mouseY: Int) {
        val sz = getItemDisplaySize(item)
        val isSelected = item.id == selectedId
        val isHovered = mouseX in x..(x + sz) && mouseY in y..(y + sz)

        // 容器背景
        val bgColor = when {
            isSelected -> 0x80FFFFFF.toInt()
            isHovered -> 0x40FFFFFF
            else -> 0x20000000
        }
        // The background extends 4px beyond the icon on every side. The selection outline sits 1px
        // outside that.
        context.fill(x - 4, y - 4, x + sz + 4, y + sz + 4, bgColor)

        // 选中描边
        if (isSelected) {
            context.outline(x - 5, y - 5, sz + 10, sz + 10, 0xFFFFAA00.toInt())
        }

        // 根据类型绘制不同样式图标
        when (item.type) {
            ItemType.SERVER -> drawServerIcon(context, item, x, y)
            ItemType.WORLD -> drawWorldIcon(context, item, x, y)
            ItemType.FOLDER -> drawFolderIcon(context, item, x, y)
            // Widgets other than clocks draw only their background.
            ItemType.WIDGET -> if (item.widgetType == "clock") {
                drawClockWidget(context, item, x, y)
            }
        }
    }

    // ================== 服务器图标 ==================
    private fun drawServerIcon(context: GuiGraphicsExtractor, item: DesktopItem, x: Int, y: Int) {
        val sz = getItemDisplaySize(item)
        // Scales with size but never drops below 2: sz 48 gives 3, sz 32 gives 2.
        val inset = max(2, sz / 16)
        // A missing address is treated as blank, which falls back to the letter icon.
        val address = item.serverAddress ?: ""

        // 深色底板
        context.fill(x, y, x + sz, y + sz, 0xFF0F1626.toInt())

        if (address.isNotBlank()) {
            if (!drawDesktopServerIconTexture(context, address, x, y, sz)) {
                drawServerLetterIcon(context, item, x, y, sz, inset)  // fallback: letter
            }
        } else {
            drawServerLetterIcon(context, item, x, y, sz, inset)  // no address: letter
        }

        // 边框线
        context.outline(x - 1, y - 1, sz + 2, sz + 2, 0xFF4A6A9E.toInt())
    }

    // ================== 文件夹图标 ==================
    private fun drawFolderIcon(context: GuiGraphicsExtractor, item: DesktopItem, x: Int, y: Int) {
        FolderIcons.draw(context, item.folderStyle, x, y, getItemDisplaySize(item))
    }

}
