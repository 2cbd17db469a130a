package com.galtafen

import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.Component

class DesktopScreen : Screen(Component.empty()) {

    private val items = mutableListOf<DesktopItem>()
    private var selectedId: String? = null
    private var contextMenu: ContextMenu? = null
    private var contextMenuTitle: String = ""

    private val iconSize = 48
    private var isTaskbarCustomizeOpen = false
    private var taskbarCustomizeScroll = 0
    private val taskbarCustomizeRowGap = 8
    private var lastClickTime: Long = 0L
    private var lastClickedId: String? = null
    private var lastServerTapId: String? = null
    private var lastServerTapTime: Long = 0L

    private var isBackgroundGalleryOpen = false
    private var pendingGallerySelection: String? = null
    private var galleryScrollOffset = 0
    private lateinit var backgroundManager: BackgroundManager

    private var isFolderIconPickerOpen = false
    private var pendingFolderIconStyle = FolderIconStyles.NORMAL
    
    private var isSizePickerOpen = false
    private var pendingSizeLevel = 2

    private var contextMenuMouseX = 0.0
    private var contextMenuMouseY = 0.0

    // Drag state
    private var draggedItem: DesktopItem? = null
    private var dragOffsetX = 0
    private var dragOffsetY = 0

    private var pendingServerMenuItem: DesktopItem? = null
    private var pendingServerPressX = 0.0
    private var pendingServerPressY = 0.0
    private var pendingServerDragged = false
    private val serverClickDragThreshold = 4

    // Last right-click position on the empty desktop
    private var lastBackgroundClickX = 0
    private var lastBackgroundClickY = 0

    private var serverDetailItem: DesktopItem? = null

    override fun mouseClicked(click: MouseButtonEvent, doubleClick: Boolean): Boolean {
        val mouseX = click.x()
        val mouseY = click.y()
        val button = click.button()

        // Open overlays are checked in this order. Each one consumes every click, with any button,
        // so nothing underneath reacts while it is shown.
        if (isTaskbarCustomizeOpen) {
            if (button == 0) {
                handleTaskbarCustomizeClick(mouseX, mouseY)
                return true
            }
            return true
        }

        if (isFolderIconPickerOpen) {
            if (button == 0) {
                val style = findFolderIconPickerAt(mouseX, mouseY)
                if (style != null) {
                    // Picker clicks need confirmation. The first click on an entry only marks it
                    // pending, and a second click on the same entry applies it.
                    if (pendingFolderIconStyle == style) {
                        applyFolderIconSelection(style)
                    } else {
                        pendingFolderIconStyle = style
                    }
                    return true
                }
                return true
            }
            return true
        }

        if (isSizePickerOpen) {
            if (button == 0) {
                val level = findSizePickerAt(mouseX, mouseY)
                if (level != null) {
                    if (pendingSizeLevel == level) {
                        applySizeSelection(level)
                    } else {
                        pendingSizeLevel = level
                    }
                    return true
                }
                return true
            }
            return true
        }

        if (isBackgroundGalleryOpen) {
            if (button == 0) {
                val img = findGalleryItemAt(mouseX, mouseY)
                if (img != null) {
                    if (pendingGallerySelection == img) {
                        // The background is loaded, then saved, before the gallery state is reset.
                        backgroundManager.load(img)
                        backgroundManager.saveCurrent()
                        // Then close the menu
                        isBackgroundGalleryOpen = false
                        pendingGallerySelection = null
                        galleryScrollOffset = 0
                    } else {
                        pendingGallerySelection = img
                    }
                    return true
                }
                return true
            }
            return true
        }

        if (isServerDetailOpen()) {
            if (button == 0) {
                if (isServerDetailConnectHit(mouseX, mouseY)) {
                    serverDetailItem?.let { connectToServer(it) }
                    closeServerDetail()
                    return true
                }
                // Clicks inside the panel that miss the connect button are consumed and keep the
                // panel open.
                if (!isInsideServerDetailPanel(mouseX, mouseY)) {
                    closeServerDetail()
                }
                return true
            }
            return true
        }

        // Dock buttons are hit-tested only for the glass style with no overlay open, and they take
        // priority over the context menu and desktop items.
        if (!isDesktopOverlayOpen() &&
            TaskbarConfig.buttonStyle() == TaskbarConfig.ButtonStyle.GLASS &&
            button == 0
        ) {
            findGlassDockAt(mouseX, mouseY)?.let { hit ->
                hit.action()
                return true
            }
        }

        // Store mouse position for context menu
        contextMenuMouseX = mouseX
        contextMenuMouseY = mouseY

        // Context menu handling
        contextMenu?.let { menu ->
            if (menu.handleClick(mouseX, mouseY)) {
                hideContextMenu()
                return true
            }
            hideContextMenu()
        }

        // Check if clicked on an existing item
        val currentItems = getCurrentItems()
        for (item in currentItems) {
            val x = item.posX
            val y = item.posY
            val sz = getItemDisplaySize(item)
            val extraH = when {
                item.type == DesktopItem.ItemType.WIDGET && item.widgetType == "clock" -> 20
                else -> 20
            }
            // The hit box extends 4 px left, right and above the icon, and 20 px below it so the
            // label under the icon also counts as the item.
            if (mouseX >= x - 4 && mouseX <= x + sz + 4 && mouseY >= y - 4 && mouseY <= y + sz + extraH) {
                when (button) {
                    0 -> {
                        if (item.type == DesktopItem.ItemType.SERVER) {
                            selectedId = item.id
                            pendingServerMenuItem = item
                            pendingServerPressX = mouseX
                            pendingServerPressY = mouseY
                            pendingServerDragged = false
                            // A left press on a server never opens it here. The press position is
                            // recorded and dragging starts. mouseReleased then decides between a
                            // tap and a drag.
                            startDragging(item, mouseX, mouseY)
                            return true
                        }

                        val now = System.currentTimeMillis()
                        // A second left click on the same non-server item within 400 ms opens it.
                        // lastClickedId is reset so a third click starts a new pair.
                        if (lastClickedId == item.id && now - lastClickTime < 400) {
                            openItem(item)
                            lastClickedId = null
                            return true
                        }
                        selectedId = item.id
                        lastClickedId = item.id
                        lastClickTime = now
                        pendingServerMenuItem = null
                        pendingServerDragged = false
                        // Don't start dragging locked widgets
                        if (item.type != DesktopItem.ItemType.WIDGET || !item.locked) {
                            startDragging(item, mouseX, mouseY)
                        }
                        return true
                    }
                    1 -> {
                        selectedId = item.id
                        showContextMenu(mouseX.toInt(), mouseY.toInt(), item)
                        return true
                    }
                }
            }
        }

        // Right-click empty space: store position and show background context menu
        if (button == 1) {
            selectedId = null
            // Keep the stored position inside the usable desktop area
            lastBackgroundClickX = mouseX.toInt().coerceIn(10, width - iconSize - dockReserveWidth() - 10)
            lastBackgroundClickY = mouseY.toInt().coerceIn(50, height - iconSize - 10)
            showBackgroundContextMenu(mouseX.toInt(), mouseY.toInt())
            return true
        }

        selectedId = null
        // Left clicks on empty space and unhandled buttons clear the selection and go to the
        // default Screen handling.
        return super.mouseClicked(click, doubleClick)
    }

    override fun mouseDragged(click: MouseButtonEvent, offsetX: Double, offsetY: Double): Boolean {
        val mouseX = click.x()
        val mouseY = click.y()
        pendingServerMenuItem?.let { pending ->
            if (!pendingServerDragged) {
                val dx = mouseX - pendingServerPressX
                val dy = mouseY - pendingServerPressY
                // Squared distances are compared to avoid a square root. With a threshold of 4,
                // movement beyond 16 squared pixels (more than 4 px) turns the press into a drag
                // and closes the server detail panel.
                if (dx * dx + dy * dy > serverClickDragThreshold * serverClickDragThreshold) {
                    pendingServerDragged = true
                    closeServerDetail()
                }
            }
        }
        draggedItem?.let { item ->
            var x = (mouseX - dragOffsetX).toInt()
            var y = (mouseY - dragOffsetY).toInt()
            
            // Snap to grid for cleaner placement
            val gridSize = 16
            // Rounds to the nearest multiple of 16. For example, 23 becomes 16 and 24 becomes 32.
            // The clamp below runs after snapping, so an item at an edge can end up off the grid
            // (e.g. posX 10).
            x = (x + gridSize / 2) / gridSize * gridSize
            y = (y + gridSize / 2) / gridSize * gridSize
            
            val sz = getItemDisplaySize(item)
            item.posX = x.coerceIn(10, width - sz - dockReserveWidth() - 10)
            item.posY = y.coerceIn(50, height - sz - 10)
            return true
        }
        return super.mouseDragged(click, offsetX, offsetY)
    }

    override fun mouseReleased(click: MouseButtonEvent): Boolean {
        val mouseX = click.x()
        val mouseY = click.y()
        draggedItem?.let { item ->
            val pendingServer = pendingServerMenuItem?.id == item.id && !pendingServerDragged
            val isServerTap = pendingServer && item.type == DesktopItem.ItemType.SERVER
            
            // Snap to grid on release
            val grid = 16
            item.posX = (item.posX + grid / 2) / grid * grid
            item.posY = (item.posY + grid / 2) / grid * grid
            val sz = getItemDisplaySize(item)
            item.posX = item.posX.coerceIn(10, width - sz - dockReserveWidth() - 10)
            item.posY = item.posY.coerceIn(50, height - sz - 10)

            // Check if dragged item was dropped onto a folder
            if (item.type == DesktopItem.ItemType.SERVER || item.type == DesktopItem.ItemType.WORLD) {
                val targetFolder = findItemAt(mouseX, mouseY, item)
                if (targetFolder != null && targetFolder.type == DesktopItem.ItemType.FOLDER && targetFolder.id != item.id) {
                    item.parentId = targetFolder.id
                    // Counted after parentId is set, so the moved item is included. The first item
                    // dropped into an empty folder gets idx 1 (posX 145). A sixth child gets idx 6
                    // (posX 60, posY 185).
                    val idx = items.count { it.parentId == targetFolder.id }
                    item.posX = 60 + (idx % 6) * 85
                    item.posY = 90 + (items.count { it.parentId == targetFolder.id } / 6) * 95
                    saveDesktopData()
                    draggedItem = null
                    refreshUi()
                    return true
                }
            }

            saveDesktopData()
            draggedItem = null
            if (isServerTap) {
                val now = System.currentTimeMillis()
                // A second tap on the same server within 400 ms connects. A single tap opens the
                // detail panel and starts the timing window.
                if (lastServerTapId == item.id && now - lastServerTapTime < 400) {
                    connectToServer(item)
                    closeServerDetail()
                    lastServerTapId = null
                } else {
                    openServerDetail(item)
                    lastServerTapId = item.id
                    lastServerTapTime = now
                }
            }
            pendingServerMenuItem = null
            pendingServerDragged = false
            return true
        }
        return super.mouseReleased(click)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        if (isTaskbarCustomizeOpen && verticalAmount != 0.0) {
            val rowH = effectiveTaskbarCustomizeRowH()
            // A positive verticalAmount (wheel up) lowers the offset. Each notch moves one row
            // plus its gap.
            taskbarCustomizeScroll = (taskbarCustomizeScroll - verticalAmount * (rowH + taskbarCustomizeRowGap)).toInt()
            clampTaskbarCustomizeScroll()
            return true
        }
        if (isBackgroundGalleryOpen && verticalAmount != 0.0) {
            galleryScrollOffset = (galleryScrollOffset - verticalAmount * getGalleryItemStride()).toInt()
            clampGalleryScroll()
            return true
        }

        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
    }

    override fun mouseMoved(mouseX: Double, mouseY: Double) {
        // Kept current on every move so the context menu sees the live pointer position, not only
        // the last click.
        contextMenuMouseX = mouseX
        contextMenuMouseY = mouseY
        super.mouseMoved(mouseX, mouseY)
    }

    /**
     * Uses the same hit box as mouseClicked. The first match in getCurrentItems() order wins.
     */
    private fun findItemAt(mx: Double, my: Double, exclude: DesktopItem? = null): DesktopItem? {
        for (item in getCurrentItems()) {
            if (item == exclude) continue
            val ix = item.posX; val iy = item.posY
            val sz = getItemDisplaySize(item)
            if (mx >= ix - 4 && mx <= ix + sz + 4 && my >= iy - 4 && my <= iy + sz + 20) {
                return item
            }
        }
        return null
    }

    private fun showContextMenu(x: Int, y: Int, item: DesktopItem) {
        val options = mutableListOf<ContextMenu.Option>()
        when (item.type) {
            DesktopItem.ItemType.SERVER -> {
                val connectLabel = Component.translatable("galtafen.context.connect").string
                options.add(ContextMenu.Option(connectLabel) { connectToServer(item) })
            }
            DesktopItem.ItemType.WORLD -> {
                val playLabel = Component.translatable("galtafen.context.play_world").string
                options.add(ContextMenu.Option(playLabel) { launchWorld(item) })
            }
            else -> {
                val openLabel = Component.translatable("galtafen.context.open").string
                options.add(ContextMenu.Option(openLabel) { openItem(item) })
            }
        }
        if (item.parentId != null) {
            val moveOutLabel = Component.translatable("galtafen.context.move_out").string
            options.add(ContextMenu.Option(moveOutLabel) { moveItemOut(item) })
        }
        if (item.type == DesktopItem.ItemType.FOLDER) {
            val chooseIconLabel = Component.translatable("galtafen.context.choose_icon").string
            options.add(ContextMenu.Option(chooseIconLabel) { openFolderIconPicker(item) })
        }
        if (supportsSizePicker(item)) {
            val chooseSizeLabel = Component.translatable("galtafen.context.choose_size").string
            options.add(ContextMenu.Option(chooseSizeLabel) { openSizePicker(item) })
        }
        // Clock widgets get lock and format options and a remove entry instead of edit/delete.
        if (item.type == DesktopItem.ItemType.WIDGET && item.widgetType == "clock") {
            val lockLabel = if (item.locked) {
                Component.translatable("galtafen.context.clock_unlock").string
            } else {
                Component.translatable("galtafen.context.clock_lock").string
            }
            options.add(ContextMenu.Option(lockLabel) { toggleWidgetLock(item) })
            // The bullet marks the currently selected clock format. Format 0 is 24-hour and 1 is
            // 12-hour.
            val f24 = if (item.clockFormat == 0) "• 24-hour" else "24-hour"
            val f12 = if (item.clockFormat == 1) "• 12-hour (AM/PM)" else "12-hour (AM/PM)"
            options.add(ContextMenu.Option(f24) { setClockFormat(item, 0) })
            options.add(ContextMenu.Option(f12) { setClockFormat(item, 1) })
            val removeLabel = Component.translatable("galtafen.context.remove_widget").string
            options.add(ContextMenu.Option(removeLabel, { deleteItem(item) }, destructive = true))
        } else {
            val editLabel = Component.translatable("galtafen.context.edit").string
            options.add(ContextMenu.Option(editLabel) { openEditForm(item) })
            if (item.type == DesktopItem.ItemType.WORLD) {
                val deleteWorldLabel = Component.translatable("galtafen.context.delete_world").string
                options.add(ContextMenu.Option(deleteWorldLabel, { deleteItem(item) }, destructive = true))
            } else {
                val deleteLabel = Component.translatable("galtafen.context.delete").string
                options.add(ContextMenu.Option(deleteLabel, { deleteItem(item) }, destructive = true))
            }
        }
        contextMenu = ContextMenu(x, y, options)
        // The title is set after the menu is built. Item menus show the item name.
        contextMenuTitle = item.name
    }

    private fun showBackgroundContextMenu(x: Int, y: Int) {
        val options = listOf(
            ContextMenu.Option(Component.translatable("galtafen.context.create_folder").string) { openAddFolderForm() },
            ContextMenu.Option(Component.translatable("galtafen.context.add_server").string) { openAddServerForm() },
            ContextMenu.Option(Component.translatable("galtafen.context.create_world").string) { createNewWorld() },
            ContextMenu.Option(Component.translatable("galtafen.context.customize_buttons").string) { openTaskbarCustomize() }
        )
        contextMenu = ContextMenu(x, y, options)
        contextMenuTitle = Component.translatable("galtafen.desktop").string
    }

}
