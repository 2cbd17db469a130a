/*
 * Draws sixteen folder icon styles as filled rectangles laid out on a 64-unit grid and scaled to
 * the requested size. draw wraps any style number into 0..15, picks that style's colour triple and
 * uses style % 3 to choose one of three shapes, so each shape repeats across the palettes. Later
 * fills paint over earlier ones, so the order of calls inside each shape sets the layering.
 */
package com.galtafen

import net.minecraft.client.gui.GuiGraphicsExtractor

/** Composed pixel-style folder glyphs (64×64 base grid, scaled at draw time). */
object FolderIcons {
    const val COUNT = 16

    /**
     * The double modulo keeps negative input in range: -1 % 16 is -1, adding 16 gives 15, and 15 %
     * 16 stays 15.
     */
    fun normalizeStyle(style: Int): Int = ((style % COUNT) + COUNT) % COUNT

    /**
     * @param x top-left, @param y top-left
     * @param size icon size in pixels
     */
    fun draw(context: GuiGraphicsExtractor, style: Int, x: Int, y: Int, size: Int) {
        val s = normalizeStyle(style)
        val palette = PALETTES[s]
        // For example, style 4 uses the fifth palette with the wide-tab shape, since 4 % 3 = 1.
        when (s % 3) {
            0 -> drawClassic(context, palette, x, y, size)
            1 -> drawWideTab(context, palette, x, y, size)
            else -> drawSlimTab(context, palette, x, y, size)
        }
    }

    /**
     * main fills the body, tab the raised tab, and accent the trim lines and edges.
     */
    private data class Palette(val main: Int, val tab: Int, val accent: Int)

    /**
     * Multiplies before dividing, so integer truncation happens once. At size 32, 14 units become
     * 7 pixels; at size 40, 3 units become 1.
     */
    private fun scale(units: Int, size: Int) = units * size / 64

    private fun drawClassic(context: GuiGraphicsExtractor, p: Palette, x: Int, y: Int, size: Int) {
        val shadow = 0x55000000
        val highlight = 0x33FFFFFF
        val darkLine = 0xAA000000.toInt()
        val s = size
        // The shadow is offset right and down and reaches one scaled unit below the icon, so it
        // shows behind the body.
        context.fill(x + scale(3, s), y + scale(4, s), x + s, y + s + scale(1, s), shadow)
        context.fill(x, y + scale(14, s), x + s, y + s, p.main)
        context.fill(x + scale(4, s), y + scale(4, s), x + scale(32, s), y + scale(16, s), p.tab)
        context.fill(x + scale(8, s), y + scale(22, s), x + s - scale(8, s), y + s - scale(8, s), 0xFFFFFFFF.toInt())
        // Simple glyph bars on the card
        val lineColor = 0xFFCCCCCC.toInt()
        context.fill(x + scale(12, s), y + scale(28, s), x + s - scale(12, s), y + scale(30, s), lineColor)
        context.fill(x + scale(12, s), y + scale(36, s), x + s - scale(12, s), y + scale(38, s), lineColor)
        context.fill(x + scale(12, s), y + scale(44, s), x + s - scale(12, s), y + scale(46, s), lineColor)
        // Light strips on the top and left edges and dark lines on the bottom and right bevel the
        // body. They are drawn after the card so they sit above it.
        context.fill(x + scale(1, s), y + scale(15, s), x + s - scale(1, s), y + scale(17, s), highlight)
        context.fill(x + scale(1, s), y + scale(15, s), x + scale(3, s), y + s - scale(1, s), highlight)
        context.fill(x + scale(1, s), y + s - scale(2, s), x + s - scale(1, s), y + s, darkLine)
        context.fill(x + s - scale(2, s), y + scale(15, s), x + s, y + s, darkLine)
        // The accent strips are drawn last, so they stay visible over both the tab and the
        // highlight.
        context.fill(x + scale(3, s), y + scale(15, s), x + scale(33, s), y + scale(17, s), p.accent)
        context.fill(x + scale(4, s), y + scale(4, s), x + scale(6, s), y + scale(16, s), p.accent)
    }

    private fun drawWideTab(context: GuiGraphicsExtractor, p: Palette, x: Int, y: Int, size: Int) {
        val s = size
        context.fill(x + scale(2, s), y + scale(5, s), x + s + scale(1, s), y + s + scale(1, s), 0x44000000)
        context.fill(x, y + scale(16, s), x + s, y + s, p.main)
        // The tab runs from unit 3 to 17 and the body starts at 16, so they overlap and join
        // without a gap.
        context.fill(x + scale(2, s), y + scale(3, s), x + scale(44, s), y + scale(17, s), p.tab)
        context.fill(x + scale(6, s), y + scale(20, s), x + s - scale(6, s), y + s - scale(6, s), 0xFFF8F8F8.toInt())
        context.fill(x + scale(10, s), y + scale(24, s), x + s - scale(10, s), y + scale(26, s), p.accent)
        context.fill(x + scale(10, s), y + scale(32, s), x + s - scale(18, s), y + scale(34, s), 0xFFDDDDDD.toInt())
        // The outline traces only the body, from unit 16 down, and leaves the tab unframed.
        context.outline(x, y + scale(16, s), s, s - scale(16, s), p.accent)
        context.fill(x + scale(2, s), y + scale(17, s), x + s - scale(2, s), y + scale(19, s), 0x44FFFFFF)
    }

    private fun drawSlimTab(context: GuiGraphicsExtractor, p: Palette, x: Int, y: Int, size: Int) {
        val s = size
        context.fill(x + scale(1, s), y + scale(6, s), x + s, y + s, p.main)
        // This tab sits at the top right, unlike the left-side tabs of the other two shapes.
        context.fill(x + s - scale(14, s), y + scale(2, s), x + s - scale(2, s), y + scale(14, s), p.tab)
        context.fill(x + scale(4, s), y + scale(18, s), x + s - scale(4, s), y + s - scale(4, s), 0xFFFFFFFF.toInt())
        context.fill(x + scale(6, s), y + scale(22, s), x + s - scale(6, s), y + scale(24, s), p.accent)
        context.fill(x + scale(6, s), y + scale(30, s), x + s - scale(6, s), y + scale(32, s), 0xFFE0E0E0.toInt())
        context.fill(x, y + scale(16, s), x + scale(2, s), y + s, p.accent)
        context.outline(x, y + scale(6, s), s, s - scale(6, s), 0x88000000.toInt())
    }

    /**
     * There is one entry per style, indexed directly by the normalized style, so the list length
     * must stay equal to COUNT.
     */
    private val PALETTES = listOf(
        Palette(0xFFE8B923.toInt(), 0xFFF4D03F.toInt(), 0xFF7D6608.toInt()),
        Palette(0xFF3498DB.toInt(), 0xFF5DADE2.toInt(), 0xFF1A5276.toInt()),
        Palette(0xFF27AE60.toInt(), 0xFF58D68D.toInt(), 0xFF145A32.toInt()),
        Palette(0xFF8E44AD.toInt(), 0xFFAF7AC5.toInt(), 0xFF4A235A.toInt()),
        Palette(0xFFE74C3C.toInt(), 0xFFEC7063.toInt(), 0xFF922B21.toInt()),
        Palette(0xFFE67E22.toInt(), 0xFFF0B27A.toInt(), 0xFFBA4A00.toInt()),
        Palette(0xFF1ABC9C.toInt(), 0xFF48C9B0.toInt(), 0xFF117A65.toInt()),
        Palette(0xFFFD79A8.toInt(), 0xFFFFA7C4.toInt(), 0xFFC44569.toInt()),
        Palette(0xFF95A5A6.toInt(), 0xFFBDC3C7.toInt(), 0xFF566573.toInt()),
        Palette(0xFF2C3E50.toInt(), 0xFF34495E.toInt(), 0xFF1B2631.toInt()),
        Palette(0xFF82E0AA.toInt(), 0xFFA9DFBF.toInt(), 0xFF239B56.toInt()),
        Palette(0xFFF1948A.toInt(), 0xFFF5B7B1.toInt(), 0xFFCB4335.toInt()),
        Palette(0xFF5B2C6F.toInt(), 0xFF7D3C98.toInt(), 0xFF4A235A.toInt()),
        Palette(0xFFF1C40F.toInt(), 0xFFF7DC6F.toInt(), 0xFFB7950B.toInt()),
        Palette(0xFF76D7F2.toInt(), 0xFFAED6F1.toInt(), 0xFF2E86C1.toInt()),
        Palette(0xFF922B21.toInt(), 0xFFC0392B.toInt(), 0xFF641E16.toInt()),
    )

}
