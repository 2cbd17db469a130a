/*
 * Keeps the title-screen button layout in memory as one mutable record per button, and lets an
 * editor move and resize buttons on a pixel grid without letting them overlap. Every accessor goes
 * through layout(), which creates a missing record, so reading any button also creates its entry.
 * ensureDefaults derives pixel sizes from size names and, while the editor is closed, rebuilds a
 * centered left column when records are missing, unplaced, piled up or overlapping. load reads
 * title_menu.json and maps older ids and global style or size fields onto per-button records, and
 * save writes all five records with the current layout version.
 */
package com.galtafen

import com.google.gson.Gson
import java.io.File

/**
 * Editable main-menu (title screen) layout.
 *
 * Five buttons ([ButtonId]): Play, Settings, Exit, Background, Edit (enter the editor).
 */
object TitleMenuConfig {
    /**
     * One Gson instance shared by load and save to convert Saved to and from JSON.
     */
    private val gson = Gson()

    /**
     * Each constant's name is the key in layouts and the id written to JSON, so load drops saved
     * entries whose id no longer matches a constant.
     */
    enum class ButtonId(val labelKey: String, val editorName: String) {
        PLAY("galtafen.menu.play", "Play"),
        SETTINGS("galtafen.menu.settings", "Settings"),
        EXIT("galtafen.menu.exit", "Exit"),
        BACKGROUND("galtafen.menu.background", "Background"),
        EDIT("galtafen.menu.edit", "Edit");

        val isDraggableInEditor: Boolean get() = true
    }

    /** Visual style of a menu button; [NEKO] is the default. */
    enum class ButtonStyle(val editorLabel: String) {
        NEKO("Neko"),
        NEON("Neon"),
        MINIMAL("Minimal"),
        GLASS("Glass"),
        TEXT("Text"),
        SOLID("Solid"),
        UNDERLINE("Underline"),
        GHOST("Ghost"),
        GRADIENT("Gradient"),
        PILL("Pill");

        /**
         * Six of the ten styles accept a custom color; MINIMAL, TEXT, UNDERLINE and GHOST return
         * false.
         */
        fun supportsCustomColor(): Boolean =
            this == GRADIENT || this == SOLID || this == PILL || this == NEKO || this == NEON || this == GLASS
    }

    /** Grid-cell size — each cell is [CELL_W] × [CELL_H] pixels. */
    enum class ButtonSize(val cols: Int, val rows: Int, val editorLabel: String) {
        S1x1(1, 1, "1×1"),
        S1x2(1, 2, "1×2"),
        S1x3(1, 3, "1×3"),
        S2x1(2, 1, "2×1"),
        S2x2(2, 2, "2×2"),
        S2x3(2, 3, "2×3"),
        S3x1(3, 1, "3×1"),
        S3x2(3, 2, "3×2"),
        S3x3(3, 3, "3×3");

        /**
         * Pixel size is cells times cell size; for example S3x1 is 3 × 56 = 168 wide and 1 × 38 =
         * 38 tall, the size every default and reset record uses.
         */
        fun widthPx(): Int = cols * CELL_W
        fun heightPx(): Int = rows * CELL_H
    }

    /**
     * Labels are shown at every size except 1×1, where only Play and Exit keep theirs.
     */
    fun showsLabelAtSize(id: ButtonId, size: ButtonSize): Boolean =
        when (size) {
            // At 1×1 (56 × 38 px) Settings, Background and Edit lose their labels.
            ButtonSize.S1x1 -> id == ButtonId.PLAY || id == ButtonId.EXIT
            else -> true
        }

    /**
     * Changed only by openEditor and closeEditor; while true, ensureDefaults skips its automatic
     * reset so buttons being edited are not moved back.
     */
    var editorOpen: Boolean = false
        private set

    /**
     * Cleared whenever the editor opens or closes; selectButton does not check whether the editor
     * is open.
     */
    private var selectedButtonId: ButtonId? = null
    fun selectedButton(): ButtonId? = selectedButtonId

    fun selectButton(id: ButtonId) {
        selectedButtonId = id
    }

    /** The button's style; falls back to [ButtonStyle.NEKO] if the saved name is unknown. */
    fun buttonStyle(id: ButtonId): ButtonStyle = layout(id).style()

    fun buttonSize(id: ButtonId): ButtonSize = layout(id).size()

    /**
     * Stores only the enum name, and style() turns an unknown name back into NEKO.
     */
    fun setButtonStyle(id: ButtonId, style: ButtonStyle) {
        layout(id).styleName = style.name
    }

    fun buttonColor(id: ButtonId): TaskbarConfig.GlassColor {
        // A blank color name and an unrecognised one both resolve to BLUE.
        val name = layout(id).colorName.ifBlank { TaskbarConfig.GlassColor.BLUE.name }
        return runCatching { TaskbarConfig.GlassColor.valueOf(name) }.getOrDefault(TaskbarConfig.GlassColor.BLUE)
    }

    fun setButtonColor(id: ButtonId, color: TaskbarConfig.GlassColor) {
        layout(id).colorName = color.name
    }

    /** The button's icon; falls back to the per-button default when unset or unknown. */
    fun buttonIcon(id: ButtonId): MenuButtonIconStyle {
        val name = layout(id).iconName
        if (name.isNotBlank()) {
            // A name that is set but no longer matches a constant also falls back to
            // defaultFor(id).
            return runCatching { MenuButtonIconStyle.valueOf(name) }
                .getOrDefault(MenuButtonIconStyle.defaultFor(id))
        }
        return MenuButtonIconStyle.defaultFor(id)
    }

    fun setButtonIcon(id: ButtonId, icon: MenuButtonIconStyle) {
        layout(id).iconName = icon.name
    }

    /**
     * Resize [id] only if there is room (no overlap). Returns false and leaves the button unchanged
     * when the new size would cover another button.
     */
    fun setButtonSize(id: ButtonId, size: ButtonSize, screenW: Int, screenH: Int): Boolean {
        val layout = layout(id)
        val oldW = layout.width
        val oldH = layout.height
        val oldSize = layout.sizeName
        // The new size is written before clamping because clampPosition reads width and height
        // from this same record and must bound the position by the new dimensions.
        layout.sizeName = size.name
        layout.width = size.widthPx()
        layout.height = size.heightPx()
        // Checked at the clamped position with the new size; on overlap all three fields are
        // restored, so the size name never disagrees with the pixel size.
        val (clampedX, clampedY) = clampPosition(id, layout.x, layout.y, screenW, screenH)
        // overlapsAny adds MIN_BUTTON_GAP, so a resize that only brings buttons within 4 px of
        // each other is also rejected.
        if (overlapsAny(id, clampedX, clampedY, layout.width, layout.height)) {
            layout.width = oldW
            layout.height = oldH
            layout.sizeName = oldSize
            return false
        }
        // Every button is re-clamped, which is also where the resized button's clamped position is
        // actually stored.
        clampAll(screenW, screenH)
        return true
    }

    fun openEditor() {
        editorOpen = true
        selectedButtonId = null
    }

    fun closeEditor() {
        editorOpen = false
        selectedButtonId = null
    }

    /**
     * Keyed by ButtonId name in insertion order; filled lazily by layout() and refilled wholesale
     * by load and resetLayout.
     */
    private val layouts = LinkedHashMap<String, ButtonLayout>()

    /**
     * A new record sits at (0, 0) with a 3×1 size; needsDefaultLayout treats that position as not
     * yet placed.
     */
    fun layout(id: ButtonId): ButtonLayout =
        layouts.getOrPut(id.name) {
            val size = ButtonSize.S3x1
            ButtonLayout(id.name, x = 0, y = 0, width = size.widthPx(), height = size.heightPx())
        }

    /**
     * Every button is visible, returned in declaration order.
     */
    fun visibleButtons(): List<ButtonId> = ButtonId.entries.toList()

    /** Default spot for [id]: a left-aligned column of all buttons, centered vertically. */
    fun defaultPosition(id: ButtonId, screenW: Int, screenH: Int): Pair<Int, Int> {
        val buttons = ButtonId.entries
        val leftX = LEFT_MARGIN
        // Current heights are used so buttons of mixed sizes stack without touching; five 38 px
        // buttons with 10 px gaps give 5 × 38 + 4 × 10 = 230, so on a 480 px screen the first y is
        // 240 − 115 = 125 and the second 173.
        val totalH = buttons.sumOf { layout(it).height } + STACK_GAP * (buttons.size - 1)
        var y = screenH / 2 - totalH / 2
        for (bid in buttons) {
            if (bid == id) return leftX to y
            y += layout(bid).height + STACK_GAP
        }
        return leftX to screenH / 2
    }

    fun ensureDefaults(screenW: Int, screenH: Int) {
        // On a screen under 64 px in either direction the layout is left untouched.
        if (screenW < 64 || screenH < 64) return
        migrateLegacyLayouts()
        for (id in ButtonId.entries) {
            val layout = layout(id)
            // Width and height are rewritten from sizeName for every button, so the size name wins
            // over any pixel size loaded from disk.
            syncSizeFromName(layout)
            if (layout.width <= 0) layout.width = layout.size().widthPx()
            if (layout.height <= 0) layout.height = layout.size().heightPx()
        }
        // Never reset while the editor is open.
        if (editorOpen) return
        if (needsDefaultLayout()) {
            resetLayout(screenW, screenH)
        }
    }

    private fun syncSizeFromName(layout: ButtonLayout) {
        layout.width = layout.size().widthPx()
        layout.height = layout.size().heightPx()
    }

    /** Move [id] to (newX, newY) if no overlap; otherwise reject the move. */
    fun tryMoveButton(id: ButtonId, newX: Int, newY: Int, screenW: Int, screenH: Int): Boolean {
        val layout = layout(id)
        // The upper bound is raised to 8 when the button is wider or taller than the screen minus
        // margins, pinning it to 8.
        val clampedX = newX.coerceIn(8, (screenW - layout.width - 8).coerceAtLeast(8))
        val clampedY = newY.coerceIn(8, (screenH - layout.height - 8).coerceAtLeast(8))
        // A rejected move leaves x and y unchanged.
        if (overlapsAny(id, clampedX, clampedY, layout.width, layout.height)) {
            return false
        }
        layout.x = clampedX
        layout.y = clampedY
        return true
    }

    /**
     * Place [id] where the user dropped it. If the exact spot overlaps, snap to the nearest free
     * position within a small search radius; leave unchanged if none is found.
     */
    fun commitMoveButton(id: ButtonId, targetX: Int, targetY: Int, screenW: Int, screenH: Int): Boolean {
        // The clamped drop spot is tried first; the grid search below runs only when it overlaps.
        if (tryMoveButton(id, targetX, targetY, screenW, screenH)) return true
        val layout = layout(id)
        val clampedX = targetX.coerceIn(8, (screenW - layout.width - 8).coerceAtLeast(8))
        val clampedY = targetY.coerceIn(8, (screenH - layout.height - 8).coerceAtLeast(8))
        var bestX = layout.x
        var bestY = layout.y
        // MAX_VALUE means no free spot has been found yet, which the final check relies on.
        var bestDist = Long.MAX_VALUE
        val step = 4
        val minX = 8
        val maxX = (screenW - layout.width - 8).coerceAtLeast(minX)
        val minY = 8
        val maxY = (screenH - layout.height - 8).coerceAtLeast(minY)
        val searchRadius = 72
        // The window reaches 72 px each way from the clamped target, limited to screen bounds and
        // sampled every 4 px; a target at (100, 100) on a large screen scans 28 to 172 on both
        // axes, 37 × 37 candidates.
        val x0 = (clampedX - searchRadius).coerceAtLeast(minX)
        val x1 = (clampedX + searchRadius).coerceAtMost(maxX)
        val y0 = (clampedY - searchRadius).coerceAtLeast(minY)
        val y1 = (clampedY + searchRadius).coerceAtMost(maxY)
        var y = y0
        while (y <= y1) {
            var x = x0
            while (x <= x1) {
                if (!overlapsAny(id, x, y, layout.width, layout.height)) {
                    val dx = (x - clampedX).toLong()
                    val dy = (y - clampedY).toLong()
                    val dist = dx * dx + dy * dy
                    // Strict comparison keeps the first of equally distant spots, which in this
                    // row-by-row scan is the topmost, then leftmost.
                    if (dist < bestDist) {
                        bestDist = dist
                        bestX = x
                        bestY = y
                    }
                }
                x += step
            }
            y += step
        }
        // With no free spot in the window the button stays where it was and false is returned.
        if (bestDist == Long.MAX_VALUE) return false
        layout.x = bestX
        layout.y = bestY
        return true
    }

    /** Clamp (x, y) so the button stays on screen with an 8px margin. */
    fun clampPosition(id: ButtonId, x: Int, y: Int, screenW: Int, screenH: Int): Pair<Int, Int> {
        val layout = layout(id)
        // Example: on an 800 px wide screen a 168 px button gets x within [8, 624].
        val clampedX = x.coerceIn(8, (screenW - layout.width - 8).coerceAtLeast(8))
        val clampedY = y.coerceIn(8, (screenH - layout.height - 8).coerceAtLeast(8))
        return clampedX to clampedY
    }

    /** Reset to the default layout if any buttons overlap. */
    fun resolveOverlaps(screenW: Int, screenH: Int) {
        // The whole layout is rebuilt, not just the colliding buttons; hasAnyOverlap uses no gap,
        // so buttons closer than MIN_BUTTON_GAP but not intersecting do not trigger it.
        if (hasAnyOverlap()) resetLayout(screenW, screenH)
    }

    private fun needsDefaultLayout(): Boolean {
        // Fewer records than buttons, as on a first run with nothing loaded.
        if (layouts.size < ButtonId.entries.size) return true
        // Any button still at (0, 0), the position layout() gives new records, counts as unplaced.
        if (ButtonId.entries.any { layout(it).x == 0 && layout(it).y == 0 }) return true
        return layoutsStacked() || hasAnyOverlap()
    }

    /**
     * Each pair is checked once with zero gap; strict comparisons mean edges that only touch do
     * not count.
     */
    private fun hasAnyOverlap(): Boolean {
        val ids = ButtonId.entries
        for (i in ids.indices) {
            val a = layout(ids[i])
            for (j in i + 1 until ids.size) {
                val b = layout(ids[j])
                if (rectsOverlap(a.x, a.y, a.width, a.height, b.x, b.y, b.width, b.height)) return true
            }
        }
        return false
    }

    private fun overlapsAny(id: ButtonId, x: Int, y: Int, w: Int, h: Int): Boolean {
        for (other in ButtonId.entries) {
            if (other == id) continue
            val o = layout(other)
            // The gap widens the test: a 168 px button at x 0 and another at x 170 overlap
            // horizontally because 0 + 168 + 4 = 172 > 170.
            if (rectsOverlap(x, y, w, h, o.x, o.y, o.width, o.height, MIN_BUTTON_GAP)) return true
        }
        return false
    }

    private fun rectsOverlap(
        x1: Int, y1: Int, w1: Int, h1: Int,
        x2: Int, y2: Int, w2: Int, h2: Int,
        gap: Int = 0,
    ): Boolean =
        x1 < x2 + w2 + gap && x1 + w1 + gap > x2 &&
            y1 < y2 + h2 + gap && y1 + h1 + gap > y2

    /**
     * True only when every button shares the first button's exact position.
     */
    private fun layoutsStacked(): Boolean {
        val entries = ButtonId.entries.map { layout(it) }
        if (entries.size < 2) return false
        val first = entries.first()
        return entries.drop(1).all { it.x == first.x && it.y == first.y }
    }

    fun resetLayout(screenW: Int, screenH: Int) {
        // After clearing, defaultPosition's layout() calls recreate 3×1 records, so the column is
        // spaced by 38 px heights and styles, colors and icons return to their defaults.
        layouts.clear()
        for (id in ButtonId.entries) {
            val size = ButtonSize.S3x1
            val (x, y) = defaultPosition(id, screenW, screenH)
            layouts[id.name] = ButtonLayout(
                id = id.name,
                x = x,
                y = y,
                width = size.widthPx(),
                height = size.heightPx(),
                sizeName = size.name,
            )
        }
        // A column taller than the screen is pushed back inside the 8 px margins, which can make
        // buttons overlap.
        clampAll(screenW, screenH)
    }

    fun clampAll(screenW: Int, screenH: Int) {
        for (id in ButtonId.entries) {
            val layout = layout(id)
            layout.x = layout.x.coerceIn(8, (screenW - layout.width - 8).coerceAtLeast(8))
            layout.y = layout.y.coerceIn(8, (screenH - layout.height - 8).coerceAtLeast(8))
        }
    }

    private fun migrateLegacyLayouts() {
        // A legacy LAYOUT record's position is carried over to EDIT only while EDIT is still at
        // (0, 0).
        layouts.remove("LAYOUT")?.let { legacy ->
            val edit = layouts.getOrPut(ButtonId.EDIT.name) { layout(ButtonId.EDIT) }
            if (edit.x == 0 && edit.y == 0) {
                edit.x = legacy.x
                edit.y = legacy.y
            }
        }
        // A legacy STYLE record carries nothing over and is dropped.
        layouts.remove("STYLE")
    }

    private fun applyLegacyGlobalStyle(styleName: String) {
        // An unknown style name is ignored; a known one replaces every button's style.
        val style = runCatching { ButtonStyle.valueOf(styleName) }.getOrNull() ?: return
        for (id in ButtonId.entries) {
            layout(id).styleName = style.name
        }
    }

    private fun applyLegacyGlobalSize(sizeName: String) {
        // A known size sets the name and pixel size of every button together, keeping them in
        // agreement.
        val size = runCatching { ButtonSize.valueOf(sizeName) }.getOrNull() ?: return
        for (id in ButtonId.entries) {
            val layout = layout(id)
            layout.sizeName = size.name
            layout.width = size.widthPx()
            layout.height = size.heightPx()
        }
    }

    /**
     * Only an exact pixel match selects a size; anything else, such as 100 × 40, becomes 3×1.
     */
    private fun inferSize(width: Int, height: Int): ButtonSize =
        ButtonSize.entries.firstOrNull { it.widthPx() == width && it.heightPx() == height }
            ?: ButtonSize.S3x1

    /**
     * Gson serialises these records as they are, and the editor methods change their fields in
     * place.
     */
    data class ButtonLayout(
        val id: String,
        var x: Int,
        var y: Int,
        var width: Int = 0,
        var height: Int = 0,
        var styleName: String = ButtonStyle.NEKO.name,
        var sizeName: String = ButtonSize.S3x1.name,
        var colorName: String = TaskbarConfig.GlassColor.BLUE.name,
        /** Empty until set in the editor → icon defaults per button ([MenuButtonIconStyle.defaultFor]). */
        var iconName: String = "",
    ) {
        /**
         * Returns null when id matches no ButtonId.
         */
        fun buttonId(): ButtonId? = ButtonId.entries.firstOrNull { it.name == id }
        fun style(): ButtonStyle = runCatching { ButtonStyle.valueOf(styleName) }.getOrDefault(ButtonStyle.NEKO)
        fun size(): ButtonSize = runCatching { ButtonSize.valueOf(sizeName) }.getOrDefault(ButtonSize.S3x1)
    }

    /**
     * Shape of title_menu.json; style and buttonSize are only read, because save leaves them null
     * and Gson omits null fields by default.
     */
    private data class Saved(
        val layoutVersion: Int = 0,
        val style: String? = null,
        val buttonSize: String? = null,
        val buttons: List<ButtonLayout>? = null,
    )

    private const val CELL_W = 56
    private const val CELL_H = 38
    private const val LEFT_MARGIN = 48
    /**
     * Written by every save; load branches on versions below 3 and below 4.
     */
    private const val CURRENT_LAYOUT_VERSION = 6
    private const val STACK_GAP = 10
    private const val MIN_BUTTON_GAP = 4

    fun load(configDir: File) {
        val file = File(configDir, "title_menu.json")
        // Without the file, the in-memory layouts stay as they are.
        if (!file.isFile) return
        try {
            val saved = gson.fromJson(file.readText(), Saved::class.java) ?: return
            // Files older than version 3 discard the in-memory records, so only buttons present in
            // the file remain.
            if (saved.layoutVersion < 3) {
                layouts.clear()
            }
            saved.buttons?.forEach { loaded ->
                if (loaded.id == "STYLE") return@forEach
                val mappedId = if (loaded.id == "LAYOUT") ButtonId.EDIT.name else loaded.id
                val id = ButtonId.entries.firstOrNull { it.name == mappedId } ?: return@forEach
                // Non-positive widths or heights fall back to 3×1 pixels, and a blank sizeName is
                // inferred from the resulting pixel size.
                val width = loaded.width.takeIf { it > 0 } ?: ButtonSize.S3x1.widthPx()
                val height = loaded.height.takeIf { it > 0 } ?: ButtonSize.S3x1.heightPx()
                val size = inferSize(width, height)
                layouts[id.name] = ButtonLayout(
                    id = id.name,
                    x = loaded.x,
                    y = loaded.y,
                    width = width,
                    height = height,
                    styleName = loaded.styleName.orEmpty().takeIf { it.isNotBlank() } ?: ButtonStyle.NEKO.name,
                    sizeName = loaded.sizeName.orEmpty().takeIf { it.isNotBlank() } ?: size.name,
                    colorName = loaded.colorName.orEmpty().takeIf { it.isNotBlank() } ?: TaskbarConfig.GlassColor.BLUE.name,
                    iconName = loaded.iconName.orEmpty(),
                )
            }
            // For files older than version 4, the global style and size override the per-button
            // values just loaded.
            if (saved.layoutVersion < 4) {
                saved.style?.let { applyLegacyGlobalStyle(it) }
                saved.buttonSize?.let { applyLegacyGlobalSize(it) }
            }
        } catch (e: Exception) {
            // Errors are only logged; records already replaced before the failure stay replaced.
            println("[GaltaFen] Failed to load title menu config: ${e.message}")
        }
    }

    fun save(configDir: File) {
        try {
            configDir.mkdirs()
            // layout() creates any missing record, so all five buttons are written in ButtonId
            // order.
            val list = ButtonId.entries.map { layout(it) }
            val saved = Saved(layoutVersion = CURRENT_LAYOUT_VERSION, buttons = list)
            // The whole file is overwritten with the current records.
            File(configDir, "title_menu.json").writeText(gson.toJson(saved))
        } catch (e: Exception) {
            println("[GaltaFen] Failed to save title menu config: ${e.message}")
        }
    }
}
