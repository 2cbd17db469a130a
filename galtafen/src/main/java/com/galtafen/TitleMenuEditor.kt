/*
 * Draws and handles input for a panel at the right edge of the title screen. The panel has an icon
 * strip stacked above three columns for color, size and style, plus a Done button. Every entry
 * point rebuilds the same geometry from the screen size through editorLayout, so render,
 * handleClick and handleScroll agree on where each cell is without storing any layout. The only
 * state kept between calls is the three scroll offsets. Choices are read from and written to
 * TitleMenuConfig for the button it reports as selected, and each change is followed by
 * TitleScreenHandler.saveConfig.
 */
package com.galtafen

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.network.chat.Component

/** Side panel for editing the selected title-menu button's icon, color, size and style. */
object TitleMenuEditor {
    /**
     * Pixel sizes for the three equal-width columns; COL_MARGIN is the gap kept from both the
     * right and the bottom screen edges.
     */
    private const val COL_W = 88
    private const val COL_GAP = 5
    private const val COL_MARGIN = 14
    private const val COL_PAD = 6
    /**
     * The row pitch is ROW_H + ROW_GAP = 20, so with VISIBLE_ROWS 7 a list strip is 7 * 20 - 2 =
     * 138 pixels tall, because the last row has no trailing gap.
     */
    private const val ROW_H = 18
    private const val ROW_GAP = 2
    private const val TITLE_H = 12
    private const val VISIBLE_ROWS = 7
    private const val DONE_W = 100
    private const val DONE_H = 28
    /**
     * Color swatches form a grid SWATCH_COLS wide, 3 * 24 + 2 * 4 = 80 pixels across, which is
     * centered in the 88-pixel column.
     */
    private const val SWATCH = 24
    private const val SWATCH_GAP = 4
    private const val SWATCH_COLS = 3
    /**
     * Icon cells sit in one horizontal row with a 25-pixel pitch; ICON_STACK_GAP separates the
     * icon panel from the columns below it.
     */
    private const val ICON_CELL = 22
    private const val ICON_GAP = 3
    private const val ICON_STACK_GAP = 6
    private const val PANEL_BG = 0x44101828
    private const val ROW_BG = 0x33101828
    private const val ROW_SEL = 0x661E3A5F
    private const val ROW_HOV = 0x441A2840
    private const val ROW_DISABLED = 0x22101828
    /**
     * Declared as a Long because the literal exceeds Int.MAX_VALUE; callers convert it with
     * toInt(), which keeps the same ARGB bits.
     */
    private const val BORDER = 0x884A90D9L

    /**
     * Pixel offsets into the size and style lists (vertical) and the icon strip (horizontal).
     * handleScroll keeps each one between 0 and its maximum, and they persist across frames until
     * resetScroll.
     */
    private var sizeScroll = 0
    private var styleScroll = 0
    private var iconScroll = 0

    /**
     * Returns all three lists to their first entry; otherwise the offsets survive between editor
     * sessions, because this object is a singleton.
     */
    fun resetScroll() {
        sizeScroll = 0
        styleScroll = 0
        iconScroll = 0
    }

    private enum class ColumnId {
        COLOR,
        SIZE,
        STYLE,
    }

    /**
     * Geometry of one column: x and y are the block's top-left corner, and listTop and listH bound
     * the clipped list strip beneath the title.
     */
    private data class ColumnLayout(
        val id: ColumnId,
        val title: String,
        val x: Int,
        val y: Int,
        val listTop: Int,
        val listH: Int,
    )

    /**
     * The icon panel spans the full width of the three columns; listLeft, listTop, listW and listH
     * describe the one-row strip inside its padding.
     */
    private data class IconPanelLayout(
        val x: Int,
        val y: Int,
        val w: Int,
        val listLeft: Int,
        val listTop: Int,
        val listW: Int,
        val listH: Int,
    )

    private data class EditorLayout(
        val iconPanel: IconPanelLayout,
        val columns: List<ColumnLayout>,
    )

    data class IntRect(val x: Int, val y: Int, val w: Int, val h: Int)

    /**
     * The button's bottom edge sits COL_MARGIN above the screen bottom. At 854x480 the columns
     * start at y 185 and, with the gap, end at 356, which clears the button top at 438, so x is
     * 854 - 100 - 14 = 740. At height 240 the stack is pinned at y 28, and the columns reach 255,
     * past the top at 198, so x becomes 566 - 5 - 100 = 461.
     */
    fun doneBounds(screenW: Int, screenH: Int): IntRect {
        val y = screenH - DONE_H - COL_MARGIN
        // On a short screen the columns reach down to the button, so it moves to their left.
        val firstColumn = editorLayout(screenW, screenH).columns[0]
        val x = if (firstColumn.y + columnsBlockH() + COL_GAP <= y) {
            screenW - DONE_W - COL_MARGIN
        } else {
            firstColumn.x - COL_GAP - DONE_W
        }
        return IntRect(x, y, DONE_W, DONE_H)
    }

    private fun columnsTotalW(): Int = COL_W * 3 + COL_GAP * 2

    /**
     * Full height of a column block: 6 + 12 + 4 + 138 + 6 = 166.
     */
    private fun columnsBlockH(): Int {
        val listH = VISIBLE_ROWS * (ROW_H + ROW_GAP) - ROW_GAP
        // padding, title, gap to the list, list, bottom padding
        return COL_PAD + TITLE_H + 4 + listH + COL_PAD
    }

    /**
     * Same parts as a column, but the list is one icon row tall: 6 + 12 + 4 + 22 + 6 = 50.
     */
    private fun iconPanelBlockH(): Int {
        val listH = ICON_CELL
        return COL_PAD + TITLE_H + 4 + listH + COL_PAD
    }

    /**
     * Right-aligns the 274-pixel-wide stack COL_MARGIN from the screen edge and centers it
     * vertically, never starting above y 28. At height 480 the 222-pixel stack starts at 129, the
     * columns at 185 and their lists at 207. Below a height of 250, the clamp pushes the stack
     * past the bottom edge.
     */
    private fun editorLayout(screenW: Int, screenH: Int): EditorLayout {
        val listH = VISIBLE_ROWS * (ROW_H + ROW_GAP) - ROW_GAP
        val totalW = columnsTotalW()
        val startX = screenW - totalW - COL_MARGIN
        val stackH = iconPanelBlockH() + ICON_STACK_GAP + columnsBlockH()
        val stackY = ((screenH - stackH) / 2).coerceAtLeast(28)
        val columnsY = stackY + iconPanelBlockH() + ICON_STACK_GAP
        val listTop = columnsY + COL_PAD + TITLE_H + 4
        val iconListTop = stackY + COL_PAD + TITLE_H + 4
        val iconListLeft = startX + COL_PAD
        val iconListW = totalW - COL_PAD * 2
        val iconPanel = IconPanelLayout(
            x = startX,
            y = stackY,
            w = totalW,
            listLeft = iconListLeft,
            listTop = iconListTop,
            listW = iconListW,
            listH = ICON_CELL,
        )
        val columns = listOf(
            ColumnLayout(ColumnId.COLOR, "Color", startX, columnsY, listTop, listH),
            ColumnLayout(ColumnId.SIZE, "Size", startX + COL_W + COL_GAP, columnsY, listTop, listH),
            ColumnLayout(ColumnId.STYLE, "Style", startX + (COL_W + COL_GAP) * 2, columnsY, listTop, listH),
        )
        return EditorLayout(iconPanel, columns)
    }

    /**
     * Draws the hint, then the icon panel, then the three columns, then Done, rebuilding the
     * layout from the current screen size on every frame. Done is drawn in the selected button's
     * style, or NEKO when nothing is selected.
     */
    fun render(context: GuiGraphicsExtractor, screen: TitleScreen, mouseX: Int, mouseY: Int) {
        val font = Minecraft.getInstance().font
        val screenW = screen.width
        val selected = TitleMenuConfig.selectedButton()
        val layout = editorLayout(screenW, screen.height)
        val hint = if (selected != null) {
            "Selected: ${selected.editorName} — drag or pick Icon / Color / Size / Style"
        } else {
            "Click a button — then set Icon / Color / Size / Style"
        }
        context.centeredText(font, Component.literal(hint), screenW / 2, 10, 0xCCFFD54F.toInt())

        drawIconPanel(context, font, layout.iconPanel, mouseX, mouseY, selected)

        for (col in layout.columns) {
            drawColumn(context, font, col, mouseX, mouseY, selected)
        }

        val done = doneBounds(screenW, screen.height)
        // Uses half-open bounds, the same test handleClick uses for Done.
        val doneHover = mouseX in done.x until done.x + done.w && mouseY in done.y until done.y + done.h
        val doneStyle = selected?.let { TitleMenuConfig.buttonStyle(it) } ?: TitleMenuConfig.ButtonStyle.NEKO
        MenuButtonRenderer.draw(
            context,
            doneStyle,
            done.x,
            done.y,
            done.w,
            done.h,
            doneHover,
            false,
            Component.literal("Done"),
            false,
            false,
            null,
        )
    }

    /**
     * Tests the targets in a fixed order: Done, then the icon strip, then each column's list, and
     * the first hit decides. It returns true whenever the pointer is over one of these areas, even
     * when no button is selected or no cell lies under it, so such clicks are consumed. It returns
     * false only when none of the areas was hit.
     */
    fun handleClick(screen: TitleScreen, mouseX: Double, mouseY: Double): Boolean {
        val done = doneBounds(screen.width, screen.height)
        if (mouseX >= done.x && mouseX < done.x + done.w &&
            mouseY >= done.y && mouseY < done.y + done.h
        ) {
            TitleScreenHandler.closeEditor(screen)
            return true
        }

        val layout = editorLayout(screen.width, screen.height)
        val panel = layout.iconPanel
        // These edges are inclusive, while iconAt uses half-open cells, so a click on the strip's
        // far edge or in a gap between cells is consumed but changes nothing.
        if (mouseX >= panel.listLeft && mouseX <= panel.listLeft + panel.listW &&
            mouseY >= panel.listTop && mouseY <= panel.listTop + panel.listH
        ) {
            val id = TitleMenuConfig.selectedButton() ?: return true
            iconAt(panel, mouseX, mouseY)?.let {
                TitleMenuConfig.setButtonIcon(id, it)
                TitleScreenHandler.saveConfig()
            }
            return true
        }

        for (col in layout.columns) {
            if (mouseX < col.x || mouseX > col.x + COL_W) continue
            if (mouseY < col.listTop || mouseY > col.listTop + col.listH) continue

            when (col.id) {
                ColumnId.COLOR -> {
                    val id = TitleMenuConfig.selectedButton() ?: return true
                    // Matches drawColorGrid, which hides the swatches for such styles; the click
                    // is consumed without any change.
                    if (!TitleMenuConfig.buttonStyle(id).supportsCustomColor()) return true
                    colorAt(col, mouseX, mouseY)?.let {
                        TitleMenuConfig.setButtonColor(id, it)
                        TitleScreenHandler.saveConfig()
                    }
                    return true
                }
                ColumnId.SIZE -> {
                    // Turns the pointer into a row index using the current scroll. With sizeScroll
                    // 20, a click 45 pixels below listTop gives (45 + 20) / 20 = 3, the fourth
                    // size. A click in a row gap counts as the row above it, and an index past the
                    // last entry yields null from getOrNull, so nothing changes.
                    val idx = ((mouseY - col.listTop + scrollFor(col.id)) / (ROW_H + ROW_GAP)).toInt()
                    val id = TitleMenuConfig.selectedButton() ?: return true
                    TitleMenuConfig.ButtonSize.entries.getOrNull(idx)?.let {
                        TitleMenuConfig.setButtonSize(id, it, screen.width, screen.height)
                        TitleScreenHandler.saveConfig()
                    }
                    return true
                }
                ColumnId.STYLE -> {
                    // Same index arithmetic as the size column, using styleScroll.
                    val idx = ((mouseY - col.listTop + scrollFor(col.id)) / (ROW_H + ROW_GAP)).toInt()
                    val id = TitleMenuConfig.selectedButton() ?: return true
                    TitleMenuConfig.ButtonStyle.entries.getOrNull(idx)?.let {
                        TitleMenuConfig.setButtonStyle(id, it)
                        TitleScreenHandler.saveConfig()
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * Scrolling anywhere over the icon panel moves the strip horizontally, and scrolling over the
     * size or style block moves that list. Each step is one cell or row pitch times the wheel
     * amount, and a positive amount lowers the offset. For example, an amount of 1.0 over the
     * style column takes styleScroll from 40 to 20, while at 0 coerceIn keeps it at 0.
     */
    fun handleScroll(
        verticalAmount: Double,
        mouseX: Double,
        mouseY: Double,
        screenW: Int,
        screenH: Int,
    ): Boolean {
        if (verticalAmount == 0.0) return false
        val layout = editorLayout(screenW, screenH)
        val panel = layout.iconPanel
        if (mouseX >= panel.x && mouseX <= panel.x + panel.w &&
            mouseY >= panel.y && mouseY <= panel.y + iconPanelBlockH()
        ) {
            val delta = (verticalAmount * (ICON_CELL + ICON_GAP)).toInt()
            iconScroll = (iconScroll - delta).coerceIn(0, maxIconScroll(panel))
            return true
        }

        // The column is matched by x only. The color column never scrolls, so wheel events over it
        // are not consumed.
        val col = layout.columns.firstOrNull { mouseX >= it.x && mouseX <= it.x + COL_W } ?: return false
        if (col.id == ColumnId.COLOR) return false
        // The bound simplifies to listTop + listH + COL_PAD, the bottom of the column block, so
        // the whole block, title included, takes the wheel.
        if (mouseY < col.y || mouseY > col.y + col.listTop - col.y + col.listH + COL_PAD) return false
        val delta = (verticalAmount * (ROW_H + ROW_GAP)).toInt()
        val maxScroll = maxScrollFor(col.id)
        when (col.id) {
            ColumnId.SIZE -> sizeScroll = (sizeScroll - delta).coerceIn(0, maxScroll)
            ColumnId.STYLE -> styleScroll = (styleScroll - delta).coerceIn(0, maxScroll)
            ColumnId.COLOR -> return false
        }
        return true
    }

    private fun scrollFor(id: ColumnId): Int = when (id) {
        ColumnId.COLOR -> 0
        ColumnId.SIZE -> sizeScroll
        ColumnId.STYLE -> styleScroll
    }

    /**
     * The maximum offset is how far the content overflows the 138-pixel strip. With 9 entries the
     * content is 9 * 20 - 2 = 178, giving 40; a list that fits gives 0, which pins its offset at
     * 0.
     */
    private fun maxScrollFor(id: ColumnId): Int {
        val count = when (id) {
            ColumnId.COLOR -> 0
            ColumnId.SIZE -> TitleMenuConfig.ButtonSize.entries.size
            ColumnId.STYLE -> TitleMenuConfig.ButtonStyle.entries.size
        }
        val contentH = count * (ROW_H + ROW_GAP) - ROW_GAP
        return (contentH - visibleListH()).coerceAtLeast(0)
    }

    /**
     * Horizontal counterpart: the strip is 274 - 12 = 262 wide, so with 12 icons the content is 12
     * * 25 - 3 = 297 and the maximum offset is 35.
     */
    private fun maxIconScroll(panel: IconPanelLayout): Int {
        val contentW = MenuButtonIconStyle.entries.size * (ICON_CELL + ICON_GAP) - ICON_GAP
        return (contentW - panel.listW).coerceAtLeast(0)
    }

    private fun visibleListH(): Int = VISIBLE_ROWS * (ROW_H + ROW_GAP) - ROW_GAP

    /**
     * Mirrors drawIconPanel's x formula, including iconScroll, so a hit matches the cell drawn
     * under the pointer. Cells are half-open, and a point in a gap returns null.
     */
    private fun iconAt(panel: IconPanelLayout, mouseX: Double, mouseY: Double): MenuButtonIconStyle? {
        MenuButtonIconStyle.entries.forEachIndexed { index, icon ->
            val x = panel.listLeft + index * (ICON_CELL + ICON_GAP) - iconScroll
            val y = panel.listTop
            if (mouseX >= x && mouseX < x + ICON_CELL && mouseY >= y && mouseY < y + ICON_CELL) {
                return icon
            }
        }
        return null
    }

    /**
     * Origin of the centered 80-pixel grid: 4 pixels in from the column's left edge and flush with
     * the list top. Drawing and hit-testing both use it.
     */
    private fun colorGridOrigin(col: ColumnLayout): Pair<Int, Int> {
        val gridW = SWATCH_COLS * SWATCH + (SWATCH_COLS - 1) * SWATCH_GAP
        val x = col.x + (COL_W - gridW) / 2
        val y = col.listTop
        return x to y
    }

    /**
     * Lays colors out row by row, three per row: index 4 is row 1, column 1, at gridX + 28, gridY
     * + 28. The grid ignores scroll.
     */
    private fun colorAt(col: ColumnLayout, mouseX: Double, mouseY: Double): TaskbarConfig.GlassColor? {
        val (gridX, gridY) = colorGridOrigin(col)
        TaskbarConfig.GlassColor.entries.forEachIndexed { index, color ->
            val colIdx = index % SWATCH_COLS
            val rowIdx = index / SWATCH_COLS
            val x = gridX + colIdx * (SWATCH + SWATCH_GAP)
            val y = gridY + rowIdx * (SWATCH + SWATCH_GAP)
            if (mouseX >= x && mouseX < x + SWATCH && mouseY >= y && mouseY < y + SWATCH) return color
        }
        return null
    }

    /**
     * Draws the frame and title outside the clip, then fills the strip inside it.
     */
    private fun drawIconPanel(
        context: GuiGraphicsExtractor,
        font: Font,
        panel: IconPanelLayout,
        mouseX: Int,
        mouseY: Int,
        selected: TitleMenuConfig.ButtonId?,
    ) {
        val enabled = selected != null
        val blockH = iconPanelBlockH()
        context.fill(panel.x, panel.y, panel.x + panel.w, panel.y + blockH, PANEL_BG)
        context.outline(panel.x, panel.y, panel.w, blockH, BORDER.toInt())
        context.text(font, Component.literal("Icon"), panel.x + COL_PAD, panel.y + COL_PAD, 0xCCDDEEFF.toInt())

        // Everything drawn up to disableScissor is limited to the list strip; both branches below
        // reach that closing call.
        context.enableScissor(panel.listLeft, panel.listTop, panel.listLeft + panel.listW, panel.listTop + panel.listH)
        if (!enabled) {
            context.text(
                font,
                Component.literal("Select button"),
                panel.listLeft,
                panel.listTop + 7,
                0x66AAAAAA,
            )
        } else {
            // selected is non-null here because enabled was derived from it.
            val current = TitleMenuConfig.buttonIcon(selected!!)
            MenuButtonIconStyle.entries.forEachIndexed { index, icon ->
                val x = panel.listLeft + index * (ICON_CELL + ICON_GAP) - iconScroll
                val y = panel.listTop
                // Cells lying wholly outside the strip are skipped; partly visible cells are drawn
                // and trimmed by the scissor.
                if (x + ICON_CELL < panel.listLeft || x > panel.listLeft + panel.listW) return@forEachIndexed
                val hovered = mouseX in x until (x + ICON_CELL) && mouseY in y until (y + ICON_CELL)
                val isSel = icon == current
                // Selection outranks hover for both the background and the outline.
                val bg = when {
                    isSel -> ROW_SEL
                    hovered -> ROW_HOV
                    else -> ROW_BG
                }
                context.fill(x, y, x + ICON_CELL, y + ICON_CELL, bg)
                if (isSel) {
                    context.outline(x, y, ICON_CELL, ICON_CELL, BORDER.toInt())
                } else if (hovered) {
                    context.outline(x, y, ICON_CELL, ICON_CELL, 0x55FFFFFF)
                }
                MenuButtonIcons.draw(context, icon, x + 4, y + 4, MenuButtonIcons.preferredSize(), 0xFFEEEEEE.toInt())
            }
        }
        context.disableScissor()
    }

    private fun drawColumn(
        context: GuiGraphicsExtractor,
        font: Font,
        col: ColumnLayout,
        mouseX: Int,
        mouseY: Int,
        selected: TitleMenuConfig.ButtonId?,
    ) {
        val enabled = selected != null
        // Recomputed from the layout fields, this equals columnsBlockH for every column.
        val blockH = col.listTop - col.y + col.listH + COL_PAD
        context.fill(col.x, col.y, col.x + COL_W, col.y + blockH, PANEL_BG)
        context.outline(col.x, col.y, COL_W, blockH, BORDER.toInt())
        context.text(font, Component.literal(col.title), col.x + COL_PAD, col.y + COL_PAD, 0xCCDDEEFF.toInt())
        val listBottom = col.listTop + col.listH
        // The clip spans the full column width but only the list's height, so rows scrolled above
        // or below the strip are cut off without covering the title.
        context.enableScissor(col.x, col.listTop, col.x + COL_W, listBottom)
        when (col.id) {
            ColumnId.COLOR -> drawColorGrid(context, font, col, mouseX, mouseY, selected, enabled)
            ColumnId.SIZE -> drawSizeRows(context, font, col, mouseX, mouseY, selected, enabled)
            ColumnId.STYLE -> drawStyleRows(context, font, col, mouseX, mouseY, selected, enabled)
        }
        context.disableScissor()
    }

    private fun drawColorGrid(
        context: GuiGraphicsExtractor,
        font: Font,
        col: ColumnLayout,
        mouseX: Int,
        mouseY: Int,
        selected: TitleMenuConfig.ButtonId?,
        enabled: Boolean,
    ) {
        // enabled is tested first, so selected!! is evaluated only when a button is selected.
        val styleSupportsColor = enabled && TitleMenuConfig.buttonStyle(selected!!).supportsCustomColor()
        if (!styleSupportsColor) {
            context.text(
                font,
                Component.literal(
                    when {
                        !enabled -> "Select button"
                        else -> "Not for this style"
                    },
                ),
                col.x + COL_PAD,
                col.listTop + 8,
                if (enabled) 0x88AAAAAA.toInt() else 0x66AAAAAA,
            )
            return
        }

        val current = TitleMenuConfig.buttonColor(selected!!)
        val (gridX, gridY) = colorGridOrigin(col)
        TaskbarConfig.GlassColor.entries.forEachIndexed { index, color ->
            val colIdx = index % SWATCH_COLS
            val rowIdx = index / SWATCH_COLS
            val x = gridX + colIdx * (SWATCH + SWATCH_GAP)
            val y = gridY + rowIdx * (SWATCH + SWATCH_GAP)
            val hovered = enabled && mouseX in x until (x + SWATCH) && mouseY in y until (y + SWATCH)
            DockButtonRenderer.drawGlassSwatch(
                context,
                x,
                y,
                SWATCH,
                color.rgb,
                selected = color == current,
            )
            // The hover outline is skipped on the current color, which is drawn with selected =
            // true.
            if (hovered && color != current) {
                context.outline(x, y, SWATCH, SWATCH, 0xAAFFFFFF.toInt())
            }
        }
    }

    private fun drawStyleRows(
        context: GuiGraphicsExtractor,
        font: Font,
        col: ColumnLayout,
        mouseX: Int,
        mouseY: Int,
        selected: TitleMenuConfig.ButtonId?,
        enabled: Boolean,
    ) {
        val rowW = COL_W - COL_PAD * 2
        // Rows start above listTop by the scroll offset. y advances for every entry, even culled
        // ones, so row i stays at listTop + 20 * i - styleScroll, the position that handleClick
        // inverts.
        var y = col.listTop - styleScroll
        TitleMenuConfig.ButtonStyle.entries.forEach { style ->
            if (y + ROW_H >= col.listTop && y <= col.listTop + col.listH) {
                // The && short-circuits, so selected!! is reached only when enabled is true.
                val selectedStyle = enabled && style == TitleMenuConfig.buttonStyle(selected!!)
                drawRow(
                    context,
                    font,
                    col.x + COL_PAD,
                    y,
                    rowW,
                    mouseX,
                    mouseY,
                    selectedStyle,
                    enabled,
                    Component.literal(style.editorLabel),
                )
            }
            y += ROW_H + ROW_GAP
        }
    }

    private fun drawSizeRows(
        context: GuiGraphicsExtractor,
        font: Font,
        col: ColumnLayout,
        mouseX: Int,
        mouseY: Int,
        selected: TitleMenuConfig.ButtonId?,
        enabled: Boolean,
    ) {
        val rowW = COL_W - COL_PAD * 2
        // Same placement and culling as drawStyleRows, driven by sizeScroll.
        var y = col.listTop - sizeScroll
        TitleMenuConfig.ButtonSize.entries.forEach { size ->
            if (y + ROW_H >= col.listTop && y <= col.listTop + col.listH) {
                val selectedSize = enabled && size == TitleMenuConfig.buttonSize(selected!!)
                drawRow(
                    context,
                    font,
                    col.x + COL_PAD,
                    y,
                    rowW,
                    mouseX,
                    mouseY,
                    selectedSize,
                    enabled,
                    Component.literal(size.editorLabel),
                )
            }
            y += ROW_H + ROW_GAP
        }
    }

    private fun drawRow(
        context: GuiGraphicsExtractor,
        font: Font,
        x: Int,
        y: Int,
        w: Int,
        mouseX: Int,
        mouseY: Int,
        selected: Boolean,
        enabled: Boolean,
        label: Component,
    ) {
        // Background priority runs disabled, then selected, then hovered. Hover never shows on
        // disabled rows, and the outline marks only an enabled selection.
        val hovered = enabled && mouseX in x until (x + w) && mouseY in y until (y + ROW_H)
        val bg = when {
            !enabled -> ROW_DISABLED
            selected -> ROW_SEL
            hovered -> ROW_HOV
            else -> ROW_BG
        }
        context.fill(x, y, x + w, y + ROW_H, bg)
        if (selected && enabled) {
            context.outline(x, y, w, ROW_H, BORDER.toInt())
        }
        // Disabled rows use a dimmed label color; the label is inset 4 pixels across and 5 down
        // within the 18-pixel row.
        val color = if (enabled) 0xFFEEEEEE.toInt() else 0x66AAAAAA
        context.text(font, label, x + 4, y + 5, color)
    }
}
