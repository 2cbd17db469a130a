package com.galtafen

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class DesktopScreen : Screen(Component.literal("Server Desktop")) {

    private val taskbarCustomizeStyleSectionH = 72

    private val taskbarStyleOptionW = 100

    private val taskbarGlassColorSwatch = 22

    private val taskbarCustomizeLabelW = 64

    private val taskbarCustomizePanelW = 320

    private val taskbarToggleW = 40

    private val taskbarToggleH = 18

    /**
     * Null means no folder is targeted. The target name label and the "current" highlight are then
     * skipped.
     */
    private var folderIconPickerTarget: DesktopItem? = null

    /**
     * The style highlighted in the picker, kept apart from the target folder's stored style.
     */
    private var pendingFolderIconStyle = 0

    /**
     * A click on either the option card or its toggle selects the same style. The card's hit
     * height is the section height minus 4, which matches the drawn card.
     */
    private fun findTaskbarStyleAt(mouseX: Double, mouseY: Double): TaskbarConfig.ButtonStyle? {
        TaskbarConfig.ButtonStyle.entries.forEachIndexed { index, style ->
            val optX = taskbarStyleOptionX(index)
            val optY = taskbarStyleRowY()
            if (
                mouseX >= optX && mouseX <= optX + taskbarStyleOptionW &&
                mouseY >= optY && mouseY <= optY + taskbarCustomizeStyleSectionH - 4
            ) {
                return style
            }
            val toggleX = taskbarStyleToggleX(index)
            val toggleY = taskbarStyleToggleY()
            if (isInToggle(toggleX, toggleY, mouseX, mouseY)) {
                return style
            }
        }
        return null
    }

    private fun isInToggle(x: Int, y: Int, mouseX: Double, mouseY: Double): Boolean =
        mouseX >= x && mouseX <= x + taskbarToggleW &&
            mouseY >= y && mouseY <= y + taskbarToggleH

    /**
     * Clicks outside the panel width or the scrolled list viewport return null, so rows scrolled
     * out of view cannot be hit. Row bounds are inclusive at both ends, so a point on a shared
     * edge goes to the lower index.
     */
    private fun findTaskbarCustomizeAt(mouseX: Double, mouseY: Double): TaskbarConfig.ButtonId? {
        val panelLeft = taskbarCustomizePanelLeft()
        val panelRight = panelLeft + taskbarCustomizePanelW
        if (mouseX < panelLeft || mouseX > panelRight) return null
        val rowH = effectiveTaskbarCustomizeRowH()
        val listTop = taskbarCustomizeListTop()
        val listBottom = listTop + taskbarCustomizeListViewportHeight(rowH)
        if (mouseY < listTop || mouseY > listBottom) return null
        TaskbarConfig.ButtonId.entries.forEachIndexed { index, id ->
            val y = taskbarCustomizeRowY(index, rowH)
            if (mouseY >= y && mouseY <= y + rowH) return id
        }
        return null
    }

    /**
     * Order matters: glass swatches are tested first, then style cards, then list rows, and the
     * first hit saves and returns. Only a style change or an enabled toggle rebuilds the dock
     * widgets; a glass colour change does not.
     */
    private fun handleTaskbarCustomizeClick(mouseX: Double, mouseY: Double) {
        findTaskbarGlassColorAt(mouseX, mouseY)?.let { color ->
            TaskbarConfig.setGlassColor(color)
            TaskbarConfig.save(getConfigDir())
            return
        }
        findTaskbarStyleAt(mouseX, mouseY)?.let { style ->
            TaskbarConfig.setButtonStyle(style)
            TaskbarConfig.save(getConfigDir())
            rebuildDockWidgets()
            return
        }
        val id = findTaskbarCustomizeAt(mouseX, mouseY) ?: return
        val rowH = effectiveTaskbarCustomizeRowH()
        val index = TaskbarConfig.ButtonId.entries.indexOf(id)
        val rowY = taskbarCustomizeRowY(index, rowH)
        val labelX = taskbarCustomizeLabelX()
        val toggleX = taskbarRowToggleX()
        val toggleY = taskbarRowToggleY(rowY, rowH)

        when {
            mouseX >= labelX && mouseX <= labelX + taskbarCustomizeLabelW ->
                TaskbarConfig.cycleLabel(id)

            // Same condition that draws the row toggle as enabled, so a greyed-out toggle never
            // reacts to a click.
            isInToggle(toggleX, toggleY, mouseX, mouseY) && id.isAvailable && !id.isLocked -> {
                TaskbarConfig.toggleEnabled(id)
                rebuildDockWidgets()
            }
        }
        // Runs after any row hit, even one that lands outside both the label and the toggle.
        TaskbarConfig.save(getConfigDir())
    }

    /**
     * Scroll is clamped before any row position is computed, so every row this frame uses the same
     * bounded offset.
     */
    private fun drawTaskbarCustomize(context: GuiGraphicsExtractor) {
        clampTaskbarCustomizeScroll()
        val rowH = effectiveTaskbarCustomizeRowH()
        val panelX = taskbarCustomizePanelLeft()
        val panelY = taskbarCustomizePanelTop()
        val panelH = taskbarCustomizePanelHeight()
        val listTop = taskbarCustomizeListTop()
        val listBottom = listTop + taskbarCustomizeListViewportHeight(rowH)

        context.fill(panelX, panelY, panelX + taskbarCustomizePanelW, panelY + panelH, 0xFF121B28.toInt())
        context.outline(panelX, panelY, taskbarCustomizePanelW, panelH, 0xFF4A90D9.toInt())

        TaskbarConfig.ButtonStyle.entries.forEachIndexed { index, style ->
            val optX = taskbarStyleOptionX(index)
            val optY = taskbarStyleRowY()
            val selected = TaskbarConfig.buttonStyle() == style
            val optionBg = if (selected) 0xFF1E3050.toInt() else 0xFF141C28.toInt()
            val optionBorder = if (selected) 0xFF6A9AD9.toInt() else 0xFF3A4A5E.toInt()
            context.fill(optX, optY, optX + taskbarStyleOptionW, optY + taskbarCustomizeStyleSectionH - 4, optionBg)
            context.outline(optX, optY, taskbarStyleOptionW, taskbarCustomizeStyleSectionH - 4, optionBorder)
            context.text(
                font,
                Component.translatable(style.labelKey),
                optX + 8,
                optY + 8,
                opaqueTextColor(if (selected) 0xE8F0FF else 0xAAAAAA),
            )
            val toggleX = taskbarStyleToggleX(index)
            val toggleY = taskbarStyleToggleY()
            // The style toggles act as a radio group: only the selected style's toggle is on.
            drawToggleSwitch(context, toggleX, toggleY, selected, enabled = true, highlighted = selected)
        }

        // Swatches and their label show only for the glass style.
        if (TaskbarConfig.buttonStyle() == TaskbarConfig.ButtonStyle.GLASS) {
            val colorRowY = taskbarGlassColorRowY()
            TaskbarConfig.GlassColor.entries.forEachIndexed { index, color ->
                val swatchX = taskbarGlassColorSwatchX(index)
                val selected = TaskbarConfig.glassColor() == color
                DockButtonRenderer.drawGlassSwatch(
                    context,
                    swatchX,
                    colorRowY,
                    taskbarGlassColorSwatch,
                    color.rgb,
                    selected,
                )
            }
        }

        // Inset by 1 px so the panel outline stays visible. Rows partly outside the viewport are
        // still drawn and get clipped here.
        context.enableScissor(panelX + 1, listTop, panelX + taskbarCustomizePanelW - 1, listBottom)
        TaskbarConfig.ButtonId.entries.forEachIndexed { index, id ->
            val rowY = taskbarCustomizeRowY(index, rowH)
            if (rowY + rowH < listTop || rowY > listBottom) return@forEachIndexed
            val entry = TaskbarConfig.entry(id)
            val available = id.isAvailable
            val locked = id.isLocked
            // Locked rows always show as on. Unavailable rows show as off unless locked, whatever
            // their stored flag.
            val shownOn = (entry.enabled && available) || locked

            val bg = when {
                !available -> 0xFF151820.toInt()
                shownOn -> 0xFF1A2838.toInt()
                else -> 0xFF0E1520.toInt()
            }
            context.fill(panelX + 8, rowY, panelX + taskbarCustomizePanelW - 8, rowY + rowH, bg)
            if (shownOn && available) {
                context.outline(panelX + 8, rowY, taskbarCustomizePanelW - 16, rowH, 0xFF3A5575.toInt())
            }

            val label = TaskbarConfig.displayLabel(id)
            context.centeredText(
                font,
                Component.literal(label),
                taskbarCustomizeLabelX() + taskbarCustomizeLabelW / 2,
                rowY + (rowH - 8) / 2,
                opaqueTextColor(if (available) 0xFFFFFF else 0x666666),
            )
            context.text(
                font,
                Component.translatable(id.labelKey),
                taskbarCustomizeNameX(),
                rowY + (rowH - 8) / 2,
                opaqueTextColor(if (available) 0xCCDDFF else 0x666666),
            )

            val toggleX = taskbarRowToggleX()
            val toggleY = taskbarRowToggleY(rowY, rowH)
            drawToggleSwitch(context, toggleX, toggleY, on = shownOn, enabled = available && !locked, highlighted = shownOn)
        }

        context.disableScissor()
    }

    private fun drawTaskbarCustomizeText(context: GuiGraphicsExtractor) {
        context.centeredText(
            font,
            Component.translatable("galtafen.taskbar.title"),
            width / 2,
            taskbarCustomizePanelTop() + 10,
            opaqueTextColor(0xFFFFFF),
        )
        context.centeredText(
            font,
            Component.translatable("galtafen.taskbar.instruction"),
            width / 2,
            taskbarCustomizePanelTop() + 26,
            opaqueTextColor(0xAAAAAA),
        )
        context.centeredText(
            font,
            Component.translatable("galtafen.taskbar.style_label"),
            width / 2,
            taskbarStyleRowY() - 10,
            opaqueTextColor(0x88AAFF),
        )
        if (TaskbarConfig.buttonStyle() == TaskbarConfig.ButtonStyle.GLASS) {
            context.centeredText(
                font,
                Component.translatable("galtafen.taskbar.glass_color_label"),
                width / 2,
                taskbarGlassColorRowY() - 4,
                opaqueTextColor(0x77AADD),
            )
        }
    }

    private val iconPickerCell = 96

    private val iconPickerCols = 4

    private val sizePickerCellW = 116

    private val sizePickerCellH = 52

    private val iconPickerGap = 8

    private val iconPickerInnerPad = 4

    // Extra space between grid and instruction/target labels
    private val iconPickerHeaderBottom = 74

    // Inset so folder outline stays fully inside the panel
    private val pickerPanelPad = 6

    // The picker offers 16 folder icon styles
    private fun folderIconPickerRowCount(): Int =
        (16 + iconPickerCols - 1) / iconPickerCols

    private fun folderIconPickerAvailableGridHeight(): Int {
        val top = iconPickerHeaderBottom
        // Window height minus the header, both panel pads and 12 px of margin.
        return height - top - pickerPanelPad * 2 - 12
    }

    // Shrinks cells on short windows so the grid + panel never overflow
    private fun effectiveIconPickerCell(): Int {
        val rows = folderIconPickerRowCount()
        val available = folderIconPickerAvailableGridHeight()
        if (available <= 0) return 36
        val fitted = (available - (rows - 1) * iconPickerGap) / rows
        return minOf(iconPickerCell, fitted).coerceAtLeast(28)
    }

    /**
     * Callers pass one cell value so grid, panel and hit tests agree within a frame.
     */
    private fun folderIconPickerGridHeight(cell: Int = effectiveIconPickerCell()): Int {
        val rows = folderIconPickerRowCount()
        return rows * cell + (rows - 1) * iconPickerGap
    }

    private fun folderIconPickerPanelY(): Int = iconPickerHeaderBottom

    private fun folderIconPickerPanelHeight(cell: Int = effectiveIconPickerCell()): Int =
        folderIconPickerGridHeight(cell) + pickerPanelPad * 2

    private fun folderIconPickerGridTop(cell: Int = effectiveIconPickerCell()): Int =
        folderIconPickerPanelY() + pickerPanelPad

    private fun pickerPanelWidth(cell: Int = effectiveIconPickerCell()): Int {
        // Example: cell 96 gives a grid of 4*96 + 3*8 = 408 and a panel 420 wide, centred in the
        // screen.
        val gridW = iconPickerCols * cell + (iconPickerCols - 1) * iconPickerGap
        return gridW + pickerPanelPad * 2
    }

    private fun pickerPanelLeft(cell: Int = effectiveIconPickerCell()): Int =
        (width - pickerPanelWidth(cell)) / 2

    private fun folderIconPickerCellX(col: Int, cell: Int = effectiveIconPickerCell()): Int =
        pickerPanelLeft(cell) + pickerPanelPad + col * (cell + iconPickerGap)

    private fun folderIconPickerCellY(row: Int, cell: Int = effectiveIconPickerCell()): Int =
        folderIconPickerGridTop(cell) + row * (cell + iconPickerGap)

    /**
     * Uses the same cell math as the drawing code and returns row*4 + col in 0..15. The 8 px gap
     * keeps the inclusive cell bounds from overlapping.
     */
    private fun findFolderIconPickerAt(mouseX: Double, mouseY: Double): Int? {
        val cell = effectiveIconPickerCell()
        for (i in 0 until 16) {
            val col = i % iconPickerCols
            val row = i / iconPickerCols
            val x = folderIconPickerCellX(col, cell)
            val y = folderIconPickerCellY(row, cell)
            if (mouseX >= x && mouseX <= x + cell && mouseY >= y && mouseY <= y + cell) {
                return i
            }
        }
        return null
    }

    private fun sizePickerTop(): Int = height / 2 - 40

    /**
     * Four levels in one centred row: 4*116 + 3*8 = 488 px total. level is expected in 0..3.
     */
    private fun sizePickerCellX(level: Int): Int {
        val n = 4
        val totalW = n * sizePickerCellW + (n - 1) * iconPickerGap
        val startX = (width - totalW) / 2
        return startX + level * (sizePickerCellW + iconPickerGap)
    }

    private fun findSizePickerAt(mouseX: Double, mouseY: Double): Int? {
        val top = sizePickerTop()
        for (level in 0 until 4) {
            val x = sizePickerCellX(level)
            if (
                mouseX >= x && mouseX <= x + sizePickerCellW &&
                mouseY >= top && mouseY <= top + sizePickerCellH
            ) {
                return level
            }
        }
        return null
    }

    private fun drawPickerOverlayBackground(context: GuiGraphicsExtractor) {
        // An alpha of 0xEE leaves whatever is behind faintly visible.
        context.fill(0, 0, this.width, this.height, 0xEE0B1424.toInt())
    }

    private fun drawFolderIconPicker(context: GuiGraphicsExtractor) {
        val cell = effectiveIconPickerCell()
        // min(4, cell/6) floored at 4 always resolves to 4, so icons are drawn at cell - 8 (36 px
        // at cell 44).
        val innerPad = minOf(iconPickerInnerPad, cell / 6).coerceAtLeast(4)
        val panelX = pickerPanelLeft(cell)
        val panelW = pickerPanelWidth(cell)
        val panelY = folderIconPickerPanelY()
        val panelH = folderIconPickerPanelHeight(cell)
        val innerLeft = panelX + 1
        val innerTop = panelY + 1
        val innerRight = panelX + panelW - 1
        val innerBottom = panelY + panelH - 1
        val gridTop = folderIconPickerGridTop(cell)
        val gridBottom = gridTop + folderIconPickerGridHeight(cell)

        context.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xFF121B28.toInt())
        context.outline(panelX, panelY, panelW, panelH, 0xFF4A90D9.toInt())

        // Clip to panel interior so full-size icons in last column/row can't render outside
        context.enableScissor(innerLeft, innerTop, innerRight, innerBottom)

        for (i in 0 until 16) {
            val col = i % iconPickerCols
            val row = i / iconPickerCols
            val cx = folderIconPickerCellX(col, cell)
            val cy = folderIconPickerCellY(row, cell)
            if (cy + cell < gridTop || cy > gridBottom) continue

            // The pending choice takes colour precedence over the folder's stored style when both
            // match the same cell.
            val selected = i == pendingFolderIconStyle
            // With no target, no cell is marked as current.
            val current = folderIconPickerTarget?.let {
                FolderIcons.normalizeStyle(it.folderStyle) == i
            } ?: false

            val bg = when {
                selected -> 0xFF253A55.toInt()
                current -> 0xFF1A2838.toInt()
                else -> 0xFF0E1520.toInt()
            }
            context.fill(cx, cy, cx + cell, cy + cell, bg)
            val border = when {
                selected -> 0xFF9EC1FF.toInt()
                current -> 0xFF6A8ABF.toInt()
                else -> 0xFF3A4A5E.toInt()
            }
            context.outline(cx, cy, cell, cell, border)

            val inner = cell - innerPad * 2
            FolderIcons.draw(context, i, cx + innerPad, cy + innerPad, inner)
        }

        context.disableScissor()
    }

    /**
     * Fixed y positions 20, 40 and 58 all sit above the panel, which starts at
     * iconPickerHeaderBottom (74).
     */
    private fun drawFolderIconPickerText(context: GuiGraphicsExtractor) {
        context.centeredText(
            font,
            Component.translatable("galtafen.icon_picker.title"),
            width / 2,
            20,
            opaqueTextColor(0xFFFFFF),
        )
        context.centeredText(
            font,
            Component.translatable("galtafen.icon_picker.instruction"),
            width / 2,
            40,
            opaqueTextColor(0xAAAAAA),
        )
        folderIconPickerTarget?.let { target ->
            context.centeredText(
                font,
                Component.literal(target.name),
                width / 2,
                58,
                opaqueTextColor(0x88AAFF),
            )
        }
    }

}
