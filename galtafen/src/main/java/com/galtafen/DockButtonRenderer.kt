/*
 * Draws glass-style widgets onto a GuiGraphicsExtractor: labelled dock buttons, grey vanilla-style
 * preview tiles and colour swatches. The glass shapes take their colours from a GlassPalette built
 * by GlassPaletteFactory.
 */
package com.galtafen

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.network.chat.Component

object DockButtonRenderer {
    /**
     * When no palette is passed, one is rebuilt from TaskbarConfig's glass colour on each call.
     * Pressed outranks hovered when choosing the fill, border and text colours.
     */
    fun drawGlass(context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int, hovered: Boolean, pressed: Boolean, label: String, palette: GlassPalette = GlassPaletteFactory.fromRgb(TaskbarConfig.glassColor().rgb)) {
        // The one-pixel glow rectangle is drawn first, so the fill then covers its centre and only
        // a ring shows.
        if (hovered && !pressed) context.fill(x - 1, y - 1, x + w + 1, y + h + 1, palette.glow)
        val fill = if (pressed) palette.fillPressed else if (hovered) palette.fillHover else palette.fill
        val border = if (pressed) palette.borderPressed else if (hovered) palette.borderHover else palette.border
        val top = if (pressed) 0x22FFFFFF else 0x44FFFFFF
        context.fill(x, y, x + w, y + h, fill)
        context.fill(x + 1, y + 1, x + w - 1, y + 2, top)
        context.outline(x, y, w, h, border)
        val textColor = if (pressed) palette.textPressed else if (hovered) palette.textHover else palette.text
        val font = Minecraft.getInstance().font
        // The vertical offset centres an 8-pixel-tall line of text; for example, h = 20 puts the
        // text 6 pixels below y.
        context.centeredText(font, Component.literal(label), x + w / 2, y + (h - 8) / 2, textColor)
    }

    fun drawVanillaPreview(context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int, selected: Boolean) {
        val fill = if (selected) 0xFF555555.toInt() else 0xFF3A3A3A.toInt()
        val border = if (selected) 0xFFFFFFFF.toInt() else 0xFF888888.toInt()
        context.fill(x, y, x + w, y + h, fill)
        context.outline(x, y, w, h, border)
        context.fill(x + 1, y + 1, x + w - 1, y + 2, 0x55FFFFFF)
    }

    fun drawGlassSwatch(context: GuiGraphicsExtractor, x: Int, y: Int, size: Int, rgb: Int, selected: Boolean) {
        val palette = GlassPaletteFactory.fromRgb(rgb)
        context.fill(x, y, x + size, y + size, palette.fillHover)
        context.outline(x, y, size, size, if (selected) palette.borderPressed else palette.border)
        context.fill(x + 2, y + 2, x + size - 2, y + 4, 0x55FFFFFF)
        if (selected) context.outline(x - 1, y - 1, size + 2, size + 2, palette.borderHover)
    }
}
