package com.galtafen

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class DesktopScreen : Screen(Component.literal("Desktop")) {
    companion object {
        /**
         * Grid for items moved to the root: 6 per row, 85 px apart horizontally and 95 px apart
         * vertically.
         */
        private const val GRID_STEP_X = 85
        private const val ITEMS_PER_ROW = 6
        private const val GRID_STEP_Y = 95
    }
    private val items = mutableListOf<DesktopItem>()
    private var currentFolderId: String? = null

    private var contextMenu: ContextMenu? = null
    private var contextMenuTitle: String = ""

    private var isTaskbarCustomizeOpen = false
    private var taskbarCustomizeScroll = 0
    private val taskbarCustomizeRowH = 28
    private val taskbarCustomizeRowGap = 6
    private val taskbarCustomizeLabelW = 80
    private val taskbarCustomizePanelW = 260
    private val taskbarCustomizePanelPad = 12
    private val taskbarCustomizeHeaderH = 22
    private val taskbarCustomizeStyleSectionH = 44
    private val taskbarGlassColorSectionH = 38
    private val taskbarGlassColorSwatch = 28
    private val taskbarGlassColorGap = 6
    private val taskbarCustomizeListGap = 6

    private val taskbarToggleW = 44
    private val taskbarToggleH = 18
    private val taskbarStyleOptionW = 98
    private val taskbarStyleOptionGap = 8

    // режим добавления/редактирования
    private var isAddingServer = false
    private var isAddingFolder = false
    private var editingItem: DesktopItem? = null
    private var nameField: EditBox? = null
    private var addressField: EditBox? = null
    private var addConfirmButton: Button? = null
    private var addCancelButton: Button? = null

    private var isFolderIconPickerOpen = false
    private var folderIconPickerTarget: DesktopItem? = null
    private var pendingFolderIconStyle = 0

    private var isSizePickerOpen = false
    private var sizePickerTarget: DesktopItem? = null
    private var pendingSizeLevel = 0

    private var lastBackgroundClickX = 0
    private var lastBackgroundClickY = 0

    private fun hideContextMenu() {
        contextMenu = null
        contextMenuTitle = ""
    }

    private fun openAddServerForm() {
        hideContextMenu()
        // This guard keeps a second set of fields and buttons from being added while the form is
        // already open.
        if (isAddingServer) return
        cancelEdit()
        isAddingServer = true
        // The form is centred. The name field is at startY, the address field 28 px lower and the
        // buttons 60 px lower.
        val startY = height / 2 - 30

        nameField = EditBox(font, width / 2 - 100, startY, 200, 20, Component.literal("Name")).apply {
            setHint(Component.literal("Server name"))
            value = "New Server"
        }
        addressField = EditBox(font, width / 2 - 100, startY + 28, 200, 20, Component.literal("Address")).apply {
            setHint(Component.literal("ip:port or address"))
            value = ""
        }
        addConfirmButton = Button.builder(Component.literal("Add")) { confirmAddServer() }
            .bounds(width / 2 - 100, startY + 60, 95, 20)
            .build()
        addCancelButton = Button.builder(Component.literal("Cancel")) { cancelAddServer() }
            .bounds(width / 2 + 5, startY + 60, 95, 20)
            .build()

        addRenderableWidget(nameField!!)
        addRenderableWidget(addressField!!)
        addRenderableWidget(addConfirmButton!!)
        addRenderableWidget(addCancelButton!!)
        setFocused(nameField)
    }

    private fun openAddFolderForm() {
        hideContextMenu()
        if (isAddingFolder) return
        cancelEdit()
        isAddingFolder = true
        val startY = height / 2 - 30

        nameField = EditBox(font, width / 2 - 100, startY, 200, 20, Component.literal("Name")).apply {
            setHint(Component.literal("Folder name"))
            value = Component.translatable("galtafen.default_folder").string
        }
        addConfirmButton = Button.builder(Component.literal("Создать")) { confirmAddFolder() }
            .bounds(width / 2 - 100, startY + 60, 95, 20)
            .build()
        addCancelButton = Button.builder(Component.literal("Отмена")) { cancelAddFolder() }
            .bounds(width / 2 + 5, startY + 60, 95, 20)
            .build()

        addRenderableWidget(nameField!!)
        addRenderableWidget(addConfirmButton!!)
        addRenderableWidget(addCancelButton!!)
        setFocused(nameField)
    }

    private fun confirmAddFolder() {
        val name = nameField?.value?.takeIf { it.isNotBlank() }
            ?: Component.translatable("galtafen.default_folder").string
        val count = items.count { it.parentId == currentFolderId && it.type == DesktopItem.ItemType.FOLDER }
        val folder = DesktopItem(
            name = name,
            type = DesktopItem.ItemType.FOLDER,
            parentId = currentFolderId,
            posX = lastBackgroundClickX,
            posY = lastBackgroundClickY,
            folderStyle = count % 16,
            size = 2
        )
        items.add(folder)
        saveDesktopData()
        cancelAddFolder()
        refreshUi()
    }

    /**
     * Null-safe removal means this can run when no form is open. The widgets are removed from the
     * screen before their references are dropped.
     */
    private fun cancelAddFolder() {
        isAddingFolder = false
        editingItem = null
        nameField?.let { removeWidget(it) }
        addConfirmButton?.let { removeWidget(it) }
        addCancelButton?.let { removeWidget(it) }
        nameField = null
        addConfirmButton = null
        addCancelButton = null
    }

    private fun moveItemOut(item: DesktopItem) {
        // parentId is cleared before counting, so rootCount includes this item. With 7 root items
        // it lands in slot 7: x = 60 + 1*85 = 145, y = 90 + 1*95 = 185.
        item.parentId = null
        val rootCount = items.count { it.parentId == null }
        item.posX = 60 + (rootCount % ITEMS_PER_ROW * GRID_STEP_X)
        item.posY = 90 + (rootCount / ITEMS_PER_ROW * GRID_STEP_Y)
        hideContextMenu()
        saveDesktopData()
        refreshUi()
    }

    private fun supportsSizePicker(item: DesktopItem) =
        item.type == DesktopItem.ItemType.SERVER ||
            item.type == DesktopItem.ItemType.FOLDER ||
            item.type == DesktopItem.ItemType.WORLD ||
            (item.type == DesktopItem.ItemType.WIDGET && item.widgetType == "clock")

    private fun openFolderIconPicker(item: DesktopItem) {
        if (item.type != DesktopItem.ItemType.FOLDER) return
        hideContextMenu()
        folderIconPickerTarget = item
        pendingFolderIconStyle = FolderIcons.normalizeStyle(item.folderStyle)
        isFolderIconPickerOpen = true
    }

    private fun openSizePicker(item: DesktopItem) {
        if (!supportsSizePicker(item)) return
        hideContextMenu()
        sizePickerTarget = item
        // Clamped so the picker always starts on one of its four levels, 0..3.
        pendingSizeLevel = item.size.coerceIn(0, 3)
        isSizePickerOpen = true
    }

    private fun applyFolderIconSelection(style: Int) {
        val item = folderIconPickerTarget ?: return
        item.folderStyle = FolderIcons.normalizeStyle(style)
        closeFolderIconPicker()
        saveDesktopData()
    }

    private fun applySizeSelection(level: Int) {
        val item = sizePickerTarget ?: return
        item.size = level.coerceIn(0, 3)
        // The clock keeps its own clockSize field, which must mirror size.
        if (item.type == DesktopItem.ItemType.WIDGET && item.widgetType == "clock") {
            item.clockSize = item.size
        }
        closeSizePicker()
        saveDesktopData()
    }

    private fun closeFolderIconPicker() {
        isFolderIconPickerOpen = false
        folderIconPickerTarget = null
    }

    private fun closeSizePicker() {
        isSizePickerOpen = false
        sizePickerTarget = null
    }

    private fun openTaskbarCustomize() {
        // Each opening starts the list at the top.
        taskbarCustomizeScroll = 0
        isTaskbarCustomizeOpen = true
    }

    /**
     * The config is saved and the dock widgets are rebuilt here, so toggle changes take effect
     * only when the panel closes.
     */
    private fun closeTaskbarCustomize() {
        isTaskbarCustomizeOpen = false
        TaskbarConfig.save(getConfigDir())
        rebuildDockWidgets()
    }

    private fun taskbarCustomizeRowCount(): Int = TaskbarConfig.ButtonId.entries.size

    /**
     * Rows plus the gaps between them, with no gap after the last row.
     */
    private fun taskbarCustomizeListContentHeight(rowH: Int = effectiveTaskbarCustomizeRowH()): Int =
        taskbarCustomizeRowCount() * rowH + (taskbarCustomizeRowCount() - 1) * taskbarCustomizeRowGap

    /**
     * Leaves a 32 px margin of screen height, then subtracts the header, options and padding. The
     * result is never below one row height, so the list always shows at least one row.
     */
    private fun taskbarCustomizeMaxListHeight(): Int {
        val maxPanel = height - 32
        return (maxPanel - taskbarCustomizeHeaderH - taskbarCustomizeOptionsSectionH() -
            taskbarCustomizePanelPad * 2).coerceAtLeast(taskbarCustomizeRowH)
    }

    /**
     * The glass colour row only exists for the GLASS style. Switching style changes the panel
     * height and every position below the style row.
     */
    private fun taskbarCustomizeOptionsSectionH(): Int {
        var h = taskbarCustomizeStyleSectionH
        if (TaskbarConfig.buttonStyle() == TaskbarConfig.ButtonStyle.GLASS) {
            h += taskbarGlassColorSectionH
        }
        return h
    }

    /**
     * Rows keep their 28 px height while the list fits. Otherwise they shrink to share the space,
     * never below 24. For example, with 5 rows and 150 px available, (150 - 4*6) / 5 = 25 px per
     * row.
     */
    private fun effectiveTaskbarCustomizeRowH(): Int {
        val maxList = taskbarCustomizeMaxListHeight()
        val content = taskbarCustomizeListContentHeight(taskbarCustomizeRowH)
        if (content <= maxList) return taskbarCustomizeRowH
        val rows = taskbarCustomizeRowCount()
        val fitted = (maxList - (rows - 1) * taskbarCustomizeRowGap) / rows
        return minOf(taskbarCustomizeRowH, fitted).coerceAtLeast(24)
    }

    private fun taskbarCustomizeListViewportHeight(rowH: Int = effectiveTaskbarCustomizeRowH()): Int =
        minOf(taskbarCustomizeListContentHeight(rowH), taskbarCustomizeMaxListHeight())

    /**
     * Zero when the whole list fits in the viewport.
     */
    private fun taskbarCustomizeScrollMax(rowH: Int = effectiveTaskbarCustomizeRowH()): Int =
        maxOf(0, taskbarCustomizeListContentHeight(rowH) - taskbarCustomizeListViewportHeight(rowH))

    private fun clampTaskbarCustomizeScroll(rowH: Int = effectiveTaskbarCustomizeRowH()) {
        taskbarCustomizeScroll = taskbarCustomizeScroll.coerceIn(0, taskbarCustomizeScrollMax(rowH))
    }

    private fun taskbarCustomizePanelHeight(): Int =
        taskbarCustomizeHeaderH + taskbarCustomizeOptionsSectionH() +
            taskbarCustomizeListViewportHeight() + taskbarCustomizePanelPad * 2

    /**
     * The free space is floored at 16 before halving, so the panel top is never above y = 8. For
     * example, height 240 and a 250 px panel give max(-10, 16) / 2 = 8.
     */
    private fun taskbarCustomizePanelTop(): Int =
        (height - taskbarCustomizePanelHeight()).coerceAtLeast(16) / 2

    private fun taskbarCustomizePanelLeft(): Int = (width - taskbarCustomizePanelW) / 2

    private fun taskbarCustomizeListTop(): Int =
        taskbarCustomizePanelTop() + taskbarCustomizeHeaderH +
            taskbarCustomizeOptionsSectionH() + taskbarCustomizePanelPad + taskbarCustomizeListGap

    /**
     * Scroll shifts every row up. Rows outside the viewport still get coordinates.
     */
    private fun taskbarCustomizeRowY(index: Int, rowH: Int = effectiveTaskbarCustomizeRowH()): Int =
        taskbarCustomizeListTop() - taskbarCustomizeScroll + index * (rowH + taskbarCustomizeRowGap)

    private fun taskbarStyleRowY(): Int = taskbarCustomizePanelTop() + taskbarCustomizeHeaderH + 6

    /**
     * The style options are centred as a group in the panel. With two styles, the width is 2*98 +
     * 8 = 204, so the group starts 28 px from the panel's left edge.
     */
    private fun taskbarStyleOptionX(index: Int): Int {
        val totalW = TaskbarConfig.ButtonStyle.entries.size * taskbarStyleOptionW +
            (TaskbarConfig.ButtonStyle.entries.size - 1) * taskbarStyleOptionGap
        val startX = taskbarCustomizePanelLeft() + (taskbarCustomizePanelW - totalW) / 2
        return startX + index * (taskbarStyleOptionW + taskbarStyleOptionGap)
    }

    /**
     * Right-aligned inside its option with a 6 px inset.
     */
    private fun taskbarStyleToggleX(index: Int): Int =
        taskbarStyleOptionX(index) + taskbarStyleOptionW - taskbarToggleW - 6

    private fun taskbarStyleToggleY(): Int = taskbarStyleRowY() + 16

    private fun taskbarGlassColorRowY(): Int =
        taskbarStyleRowY() + taskbarCustomizeStyleSectionH + 6

    private fun taskbarGlassColorSwatchesTotalWidth(): Int =
        TaskbarConfig.GlassColor.entries.size * taskbarGlassColorSwatch +
            (TaskbarConfig.GlassColor.entries.size - 1) * taskbarGlassColorGap

    private fun taskbarGlassColorSwatchX(index: Int): Int {
        val startX = taskbarCustomizePanelLeft() +
            (taskbarCustomizePanelW - taskbarGlassColorSwatchesTotalWidth()) / 2
        return startX + index * (taskbarGlassColorSwatch + taskbarGlassColorGap)
    }

    /**
     * Returns null unless the style is GLASS, because the swatches are not drawn otherwise. Edges
     * count as hits.
     */
    private fun findTaskbarGlassColorAt(mouseX: Double, mouseY: Double): TaskbarConfig.GlassColor? {
        if (TaskbarConfig.buttonStyle() != TaskbarConfig.ButtonStyle.GLASS) return null
        val rowY = taskbarGlassColorRowY()
        if (mouseY < rowY || mouseY > rowY + taskbarGlassColorSwatch) return null
        TaskbarConfig.GlassColor.entries.forEachIndexed { index, color ->
            val x = taskbarGlassColorSwatchX(index)
            if (mouseX >= x && mouseX <= x + taskbarGlassColorSwatch) return color
        }
        return null
    }

    private fun taskbarCustomizeLabelX(): Int =
        taskbarCustomizePanelLeft() + taskbarCustomizePanelPad + 4

    private fun taskbarCustomizeNameX(): Int =
        taskbarCustomizeLabelX() + taskbarCustomizeLabelW + 10

    private fun taskbarRowToggleX(): Int =
        taskbarCustomizePanelLeft() + taskbarCustomizePanelW - taskbarCustomizePanelPad - taskbarToggleW

    /**
     * Centres the toggle in the row. With 28 px rows, it sits 5 px down.
     */
    private fun taskbarRowToggleY(rowY: Int, rowH: Int): Int =
        rowY + (rowH - taskbarToggleH) / 2

    private fun drawToggleSwitch(
        context: GuiGraphicsExtractor,
        x: Int,
        y: Int,
        on: Boolean,
        enabled: Boolean,
        highlighted: Boolean,
    ) {
        // A disabled toggle takes precedence over the on and highlighted looks.
        val trackColor = when {
            !enabled -> 0xFF2A3038.toInt()
            on -> 0xFF3A7BD5.toInt()
            else -> 0xFF3A3F4A.toInt()
        }
        val borderColor = when {
            !enabled -> 0xFF444444.toInt()
            highlighted && on -> 0xFF9EC1FF.toInt()
            highlighted -> 0xFF6A8ABF.toInt()
            else -> 0xFF555555.toInt()
        }
        context.fill(x, y, x + taskbarToggleW, y + taskbarToggleH, trackColor)
        context.outline(x, y, taskbarToggleW, taskbarToggleH, borderColor)
        // The knob is 14 px square with a 2 px inset, and it moves to the right edge when on.
        val knobSize = taskbarToggleH - 4
        val knobX = if (on) x + taskbarToggleW - knobSize - 2 else x + 2
        val knobY = y + 2
        val knobColor = if (enabled) 0xFFFFFFFF.toInt() else 0xFF888888.toInt()
        context.fill(knobX, knobY, knobX + knobSize, knobY + knobSize, knobColor)
    }

}
