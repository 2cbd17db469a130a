/*
 * Draws small pixel-art icons for menu buttons out of axis-aligned rectangles. draw routes a
 * MenuButtonIconStyle to one private routine, which paints inside a square whose top-left is (x,
 * y) and whose side is s, using the fill helper and context.outline. Calls within a routine run in
 * order and later ones paint over earlier ones, so several routines punch holes by drawing a fixed
 * colour last. Many routines mix fixed pixel offsets with s-relative sizes, so shapes are laid out
 * around s = 14, and parts whose computed width or height is zero or negative are silently
 * dropped.
 */
package com.galtafen

import net.minecraft.client.gui.GuiGraphicsExtractor

object MenuButtonIcons {

    /**
     * Read only by preferredSize; draw never consults it, so the size actually used is whatever
     * the caller passes.
     */
    private const val ICON = 14

    fun preferredSize() = ICON

    /**
     * Passes the arguments through unchanged, so size becomes s and color becomes c in every
     * routine. Nothing here clips to the square or checks that size is positive.
     */
    fun draw(
        context: GuiGraphicsExtractor,
        style: MenuButtonIconStyle,
        x: Int,
        y: Int,
        size: Int,
        color: Int,
    ) {
        when (style) {
            MenuButtonIconStyle.GEAR -> drawGear(context, x, y, size, color)
            MenuButtonIconStyle.SLIDERS -> drawSliders(context, x, y, size, color)
            MenuButtonIconStyle.WRENCH -> drawWrench(context, x, y, size, color)
            MenuButtonIconStyle.TOGGLE -> drawToggle(context, x, y, size, color)
            MenuButtonIconStyle.DOOR -> drawDoor(context, x, y, size, color)
            MenuButtonIconStyle.X_MARK -> drawXMark(context, x, y, size, color)
            MenuButtonIconStyle.POWER -> drawPower(context, x, y, size, color)
            MenuButtonIconStyle.LOGOUT -> drawLogout(context, x, y, size, color)
            MenuButtonIconStyle.IMAGE -> drawImage(context, x, y, size, color)
            MenuButtonIconStyle.LANDSCAPE -> drawLandscape(context, x, y, size, color)
            MenuButtonIconStyle.PALETTE -> drawPalette(context, x, y, size, color)
            MenuButtonIconStyle.PHOTO -> drawPhoto(context, x, y, size, color)
            MenuButtonIconStyle.PLAY -> drawPlay(context, x, y, size, color)
            MenuButtonIconStyle.PLAY_CIRCLE -> drawPlayCircle(context, x, y, size, color)
            MenuButtonIconStyle.PLAY_ALT -> drawPlayAlt(context, x, y, size, color)
            MenuButtonIconStyle.PENCIL -> drawPencil(context, x, y, size, color)
            MenuButtonIconStyle.BRUSH -> drawBrush(context, x, y, size, color)
            MenuButtonIconStyle.LAYOUT -> drawLayout(context, x, y, size, color)
            MenuButtonIconStyle.MOVE -> drawMove(context, x, y, size, color)
            MenuButtonIconStyle.STAR -> drawStar(context, x, y, size, color)
            MenuButtonIconStyle.HEART -> drawHeart(context, x, y, size, color)
            MenuButtonIconStyle.HOME -> drawHome(context, x, y, size, color)
            MenuButtonIconStyle.FOLDER -> drawFolder(context, x, y, size, color)
            MenuButtonIconStyle.MENU -> drawMenu(context, x, y, size, color)
            MenuButtonIconStyle.PLUS -> drawPlus(context, x, y, size, color)
            MenuButtonIconStyle.MINUS -> drawMinus(context, x, y, size, color)
            MenuButtonIconStyle.SEARCH -> drawSearch(context, x, y, size, color)
            MenuButtonIconStyle.BELL -> drawBell(context, x, y, size, color)
            MenuButtonIconStyle.CLOCK -> drawClock(context, x, y, size, color)
            MenuButtonIconStyle.USER -> drawUser(context, x, y, size, color)
            MenuButtonIconStyle.LOCK -> drawLock(context, x, y, size, color)
            MenuButtonIconStyle.CHECK -> drawCheck(context, x, y, size, color)
            MenuButtonIconStyle.INFO -> drawInfo(context, x, y, size, color)
            MenuButtonIconStyle.REFRESH -> drawRefresh(context, x, y, size, color)
            MenuButtonIconStyle.TRASH -> drawTrash(context, x, y, size, color)
            MenuButtonIconStyle.SAVE -> drawSave(context, x, y, size, color)
            MenuButtonIconStyle.LINK -> drawLink(context, x, y, size, color)
            MenuButtonIconStyle.COMPASS -> drawCompass(context, x, y, size, color)
            MenuButtonIconStyle.SUN -> drawSun(context, x, y, size, color)
            MenuButtonIconStyle.MOON -> drawMoon(context, x, y, size, color)
            MenuButtonIconStyle.MUSIC -> drawMusic(context, x, y, size, color)
            MenuButtonIconStyle.CODE -> drawCode(context, x, y, size, color)
            MenuButtonIconStyle.SWORD -> drawSword(context, x, y, size, color)
            MenuButtonIconStyle.CHEST -> drawChest(context, x, y, size, color)
            MenuButtonIconStyle.CLOUD -> drawCloud(context, x, y, size, color)
            MenuButtonIconStyle.DOWNLOAD -> drawDownload(context, x, y, size, color)
            MenuButtonIconStyle.MAP -> drawMap(context, x, y, size, color)
            MenuButtonIconStyle.SHIELD -> drawShield(context, x, y, size, color)
            MenuButtonIconStyle.CHAT -> drawChat(context, x, y, size, color)
        }
    }

    // Skips rectangles with no area.
    private fun fill(context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int, c: Int) {
        // Routines rely on this guard. In drawPlayAlt at s = 14, row 6 asks for width s - 8 - 6 =
        // 0 and row 7 for -1, and both are skipped here rather than handed to context.fill.
        if (w <= 0 || h <= 0) return
        // Turns width and height into the second corner that context.fill takes.
        context.fill(x, y, x + w, y + h, c)
    }

    /**
     * Integer division: s = 14 gives x + 7, and an odd s = 13 gives x + 6, so odd sizes lean
     * toward the top-left.
     */
    private fun cx(x: Int, s: Int) = x + s / 2

    private fun cy(y: Int, s: Int) = y + s / 2

    /**
     * Each step draws one column, whose height grows by two every second step. At s = 14, there
     * are 10 columns with heights 1, 1, 3, 3 up to 9. Column 0, the tip, sits at cx + 4, and
     * column 9 reaches x + 1, so the triangle points right.
     */
    private fun drawPlay(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        val cx = cx(x, s) - 1
        val cy = cy(y, s)
        for (col in 0 until s - 4) {
            val half = col / 2
            // Each column is half * 2 + 1 tall and starts half above cy, so it stays centred on
            // cy. At s = 14, column 9 has half = 4 and spans rows y + 3 to y + 11.
            fill(context, cx - col + 4, cy - half, 1, half * 2 + 1, c)
        }
    }

    private fun drawPlayCircle(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        context.outline(x + 2, y + 2, s - 4, s - 4, c)
        // This reuses drawPlay shifted one pixel right with s - 2. At s = 14, the triangle is
        // centred on x + 6 and y + 6 and has 8 columns.
        drawPlay(context, x + 1, y, s - 2, c)
    }

    private fun drawPlayAlt(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // A 3-wide bar at x + 4 to x + 6, s - 6 rows tall from y + 3.
        fill(context, x + 4, y + 3, 3, s - 6, c)
        for (row in 0 until s - 6) {
            // Row r starts at x + 7 + r / 2 and is s - 8 - r wide. At s = 14, row 0 covers x + 7
            // to x + 12 and row 5 is one pixel at x + 9; rows 6 and 7 have no width, so only s - 8
            // rows show.
            fill(context, x + 7 + row / 2, y + 3 + row, s - 8 - row, 1, c)
        }
    }

    private fun drawGear(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        val cx = cx(x, s)
        val cy = cy(y, s)
        // Layers, at s = 14 with centre (x + 7, y + 7): a 5x5 core, a cross whose arms span x + 3
        // to x + 11, and four 2x2 corner teeth three pixels out.
        fill(context, cx - 2, cy - 2, 5, 5, c)
        fill(context, cx - 4, cy, 9, 1, c)
        fill(context, cx, cy - 4, 1, 9, c)
        fill(context, cx - 3, cy - 3, 2, 2, c)
        fill(context, cx + 2, cy - 3, 2, 2, c)
        fill(context, cx - 3, cy + 2, 2, 2, c)
        fill(context, cx + 2, cy + 2, 2, 2, c)
        // This must stay last: it paints the centre 3x3 in a fixed colour over the core to leave a
        // ring.
        fill(context, cx - 1, cy - 1, 3, 3, 0xFF101018.toInt())
    }

    private fun drawSliders(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // Three tracks at y + 4, y + s / 2 and y + s - 5, each s - 6 wide.
        fill(context, x + 3, y + 4, s - 6, 1, c)
        fill(context, x + 3, y + s / 2, s - 6, 1, c)
        fill(context, x + 3, y + s - 5, s - 6, 1, c)
        // Each 3x3 knob starts one row above its track, so it covers the track row plus one row on
        // either side; the knobs sit at the right, the left and the middle.
        fill(context, x + s - 6, y + 3, 3, 3, c)
        fill(context, x + 5, y + s / 2 - 1, 3, 3, c)
        fill(context, x + s / 2, y + s - 6, 3, 3, c)
    }

    private fun drawWrench(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // A diagonal of overlapping 2x2 squares, s - 5 steps long. At s = 14, steps 0 to 8 end
        // with a square at (x + 11, y + 11).
        for (i in 0 until s - 5) {
            fill(context, x + 3 + i, y + 3 + i, 2, 2, c)
        }
        fill(context, x + s - 6, y + 3, 4, 4, c)
        // Drawn after the 4x4 head at x + s - 6, y + 3, so its fixed colour carves a 2x2 opening
        // into the head.
        fill(context, x + s - 5, y + 4, 2, 2, 0xFF101018.toInt())
    }

    private fun drawToggle(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // c and 0x66FFFFFF keeps the low 24 bits of c and ANDs its top byte with 0x66, so c =
        // 0xFF...... becomes 0x66....... The other masks used here work the same way with their
        // own top byte.
        fill(context, x + 3, y + s / 2 - 2, s - 6, 4, c and 0x66FFFFFF)
        context.outline(x + 3, y + s / 2 - 2, s - 6, 4, c)
        // The 5x6 knob sits at the right end and is two rows taller than the 4-row track. At s =
        // 14 the track covers y + 5 to y + 8 and the knob y + 4 to y + 9.
        fill(context, x + s - 7, y + s / 2 - 3, 5, 6, c)
    }

    private fun drawDoor(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // Four 1-pixel sides form a frame from x + 3 to x + s - 4.
        fill(context, x + 3, y + 3, s - 6, 1, c)
        fill(context, x + 3, y + s - 4, s - 6, 1, c)
        fill(context, x + 3, y + 3, 1, s - 6, c)
        fill(context, x + s - 4, y + 3, 1, s - 6, c)
        // Fixed-colour interior s - 10 wide (4 at s = 14), dropped by fill when s ≤ 10. The bar on
        // the next line must come after it or it would be painted over.
        fill(context, x + 5, y + 5, s - 10, s - 10, 0xFF101018.toInt())
        fill(context, x + 5, cy(y, s) - 1, s - 10, 1, c)
    }

    private fun drawXMark(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // Two diagonals of 2x2 squares, s - 6 steps each. The second mirrors the first via x + s -
        // 5 - i, so at s = 14 they start at x + 3 and x + 9 and pass each other near i = 3.
        for (i in 0 until s - 6) {
            fill(context, x + 3 + i, y + 3 + i, 2, 2, c)
            fill(context, x + s - 5 - i, y + 3 + i, 2, 2, c)
        }
    }

    private fun drawPower(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // Stroke s / 2 - 1 tall from y + 3 (y + 3 to y + 8 at s = 14); it begins one row above the
        // outline at y + 4.
        fill(context, cx(x, s), y + 3, 1, s / 2 - 1, c)
        context.outline(x + 3, y + 4, s - 6, s - 7, c)
    }

    private fun drawLogout(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // A block s / 2 wide and s - 8 tall. At s = 14 that is 7x6 from (x + 3, y + 4).
        fill(context, x + 3, y + 4, s / 2, s - 8, c)
        fill(context, x + 3, y + 4, 1, s - 8, c)
        // Shaft from x + s / 2 + 2, s / 2 - 4 wide: at s = 14 it covers x + 9 to x + 11 on row cy.
        // The two small blocks after it add the head at the right end.
        fill(context, x + s / 2 + 2, cy(y, s), s / 2 - 4, 1, c)
        fill(context, x + s - 5, cy(y, s) - 2, 2, 2, c)
        fill(context, x + s - 6, cy(y, s) - 1, 1, 3, c)
    }

    private fun drawImage(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        context.outline(x + 2, y + 3, s - 4, s - 5, c)
        // The inner fill is inset two pixels from the outline and uses the 0x44 top-byte mask.
        fill(context, x + 4, y + 5, s - 8, s - 9, c and 0x44FFFFFF)
        fill(context, x + 5, y + 7, 3, 3, c)
        // Its side is s - 14, so at s = 14 nothing is drawn; this square only appears when s > 14.
        fill(context, x + 9, y + 9, s - 14, s - 14, c and 0x88FFFFFF.toInt())
    }

    private fun drawLandscape(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        context.outline(x + 2, y + 4, s - 4, s - 7, c)
        for (i in 0 until s - 8) {
            // Row i starts one pixel further right and is one pixel shorter, so its right end
            // stays at x + s - 4. Because of i / 2, rows come in pairs on the same y: at s = 14,
            // rows 0 and 1 both land on y + 9 and row 5 on y + 7.
            fill(context, x + 4 + i, y + s - 5 - i / 2, s - 8 - i, 1, c and 0xAAFFFFFF.toInt())
        }
        fill(context, x + 5, y + 7, 3, 3, c)
    }

    private fun drawPalette(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        context.outline(x + 3, y + 4, s - 6, s - 7, c)
        // The four 2x2 swatches use fixed colours rather than c, and their fixed offsets do not
        // scale with s.
        fill(context, x + 5, y + 6, 2, 2, 0xFFFF5555.toInt())
        fill(context, x + 8, y + 6, 2, 2, 0xFF55FF55.toInt())
        fill(context, x + 5, y + 9, 2, 2, 0xFF5555FF.toInt())
        fill(context, x + 8, y + 9, 2, 2, 0xFFFFFF55.toInt())
    }

    private fun drawPhoto(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // Masked body first, then the outline, then a 4x2 tab on rows y + 3 and y + 4, directly
        // above the body at y + 5.
        fill(context, x + 4, y + 5, s - 8, s - 9, c and 0x55FFFFFF)
        context.outline(x + 4, y + 5, s - 8, s - 9, c)
        fill(context, cx(x, s) - 2, y + 3, 4, 2, c)
    }

    private fun drawPencil(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // Two 3x3 blocks stepping toward the bottom-left corner; the loop then lays a diagonal of
        // s - 6 2x2 squares from (x + 4, y + 3).
        fill(context, x + 3, y + s - 5, 3, 3, c)
        fill(context, x + 5, y + s - 7, 3, 3, c)
        for (i in 0 until s - 6) {
            fill(context, x + 4 + i, y + 3 + i, 2, 2, c)
        }
    }

    private fun drawBrush(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        fill(context, x + 3, y + 3, 3, s - 6, c)
        // A band three rows tall with the 0x88 mask; the next line repaints its middle row, y + s
        // - 4, in full c.
        fill(context, x + 6, y + s - 5, s - 8, 3, c and 0x88FFFFFF.toInt())
        fill(context, x + 6, y + s - 4, s - 8, 1, c)
    }

    private fun drawLayout(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // Only the top and left edges are drawn, plus a middle row at y + s / 2 and a middle
        // column at x + s / 2; there is no right or bottom edge.
        fill(context, x + 3, y + 3, s - 6, 1, c)
        fill(context, x + 3, y + 3, 1, s - 6, c)
        fill(context, x + 3, y + s / 2, s - 6, 1, c)
        fill(context, x + s / 2, y + 3, 1, s - 6, c)
    }

    private fun drawMove(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        val cx = cx(x, s)
        val cy = cy(y, s)
        fill(context, cx, y + 2, 1, s - 4, c)
        fill(context, x + 2, cy, s - 4, 1, c)
        // Four 2-thick blocks, one near each end of the cross, widen each arm one pixel to either
        // side.
        fill(context, cx - 1, y + 3, 3, 2, c)
        fill(context, cx - 1, y + s - 5, 3, 2, c)
        fill(context, x + 3, cy - 1, 2, 3, c)
        fill(context, x + s - 5, cy - 1, 2, 3, c)
    }

    private fun drawStar(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        val cx = cx(x, s)
        fill(context, cx, y + 2, 1, s - 4, c)
        fill(context, x + 3, cy(y, s), s - 6, 1, c)
        // Each of the four diagonals has s / 2 - 2 single pixels and starts at a corner inset by
        // 3. At s = 14 the five steps end at x + 7, y + 7, the centre.
        for (i in 0 until s / 2 - 2) {
            fill(context, x + 3 + i, y + 3 + i, 1, 1, c)
            fill(context, x + s - 4 - i, y + 3 + i, 1, 1, c)
            fill(context, x + 3 + i, y + s - 4 - i, 1, 1, c)
            fill(context, x + s - 4 - i, y + s - 4 - i, 1, 1, c)
        }
    }

    private fun drawHeart(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        fill(context, x + 3, y + 5, 3, 3, c)
        fill(context, x + s - 6, y + 5, 3, 3, c)
        // Row i starts at x + 4 + i / 2 and is s - 8 - i wide, so the left edge moves in half a
        // pixel per row and the right edge moves in the rest. At s = 14, row 0 covers x + 4 to x +
        // 9 and row 6 has no width, so six rows show.
        for (i in 0 until s - 7) {
            fill(context, x + 4 + i / 2, y + 7 + i, s - 8 - i, 1, c)
        }
    }

    private fun drawHome(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        for (i in 0 until s / 2) {
            // Row i is 2i + 1 wide and centred on cx. At s = 14, seven rows end with width 13 on y
            // + 9, spanning x + 1 to x + 13.
            fill(context, cx(x, s) - i, y + 3 + i, i * 2 + 1, 1, c)
        }
        fill(context, x + 4, y + s / 2 + 1, s - 8, s / 2 - 3, c)
        // A fixed-colour door 3 wide and s / 2 - 5 tall (2 rows at y + 10 for s = 14). It has to
        // follow the wall fill to stay visible.
        fill(context, x + s / 2 - 1, y + s / 2 + 3, 3, s / 2 - 5, 0xFF101018.toInt())
    }

    private fun drawFolder(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        fill(context, x + 3, y + 5, s - 6, s - 8, c and 0x88FFFFFF.toInt())
        // The tab, s / 2 wide and 2 tall, overlaps the body's top row; the outline is drawn last
        // so its edges are not tinted by the body fill.
        fill(context, x + 3, y + 4, s / 2, 2, c)
        context.outline(x + 3, y + 5, s - 6, s - 8, c)
    }

    private fun drawMenu(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // Three 2-row bars starting at y + 4, y + s / 2 - 1 and y + s - 6; at s = 14 those are y +
        // 4, y + 6 and y + 8.
        fill(context, x + 3, y + 4, s - 6, 2, c)
        fill(context, x + 3, y + s / 2 - 1, s - 6, 2, c)
        fill(context, x + 3, y + s - 6, s - 6, 2, c)
    }

    private fun drawPlus(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        fill(context, cx(x, s), y + 3, 1, s - 6, c)
        fill(context, x + 3, cy(y, s), s - 6, 1, c)
    }

    private fun drawMinus(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // The 2-row bar starts at cy, so it lies on and below the centre: y + 7 and y + 8 at s =
        // 14.
        fill(context, x + 3, cy(y, s), s - 6, 2, c)
    }

    private fun drawSearch(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // The outline's side is s - 7, and three 2x2 steps from (x + s - 6, y + s - 6) run
        // down-right from its corner.
        context.outline(x + 3, y + 3, s - 7, s - 7, c)
        for (i in 0 until 3) {
            fill(context, x + s - 6 + i, y + s - 6 + i, 2, 2, c)
        }
    }

    private fun drawBell(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        for (i in 0 until s / 2) {
            // Width grows by one per row, from 4 to s / 2 + 3. Because the left edge is cx - w / 2
            // and the division floors, odd widths reach one pixel further right than left.
            val w = 4 + i
            fill(context, cx(x, s) - w / 2, y + 3 + i, w, 1, c)
        }
        // A 3x2 clapper at y + s - 4 below the body and a 1x2 knob at y + 2 above it.
        fill(context, cx(x, s) - 1, y + s - 4, 3, 2, c)
        fill(context, cx(x, s), y + 2, 1, 2, c)
    }

    private fun drawClock(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        context.outline(x + 3, y + 3, s - 6, s - 6, c)
        // One hand runs up from cy - 3 to cy and the other runs right from cx, meeting at the
        // centre pixel.
        fill(context, cx(x, s), cy(y, s) - 3, 1, 4, c)
        fill(context, cx(x, s), cy(y, s), 3, 1, c)
    }

    private fun drawUser(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // A 5x5 head centred on cx; the body below it is s - 12 tall, which is 2 rows at s = 14.
        context.outline(cx(x, s) - 2, y + 3, 5, 5, c)
        fill(context, x + 4, y + 9, s - 8, s - 12, c and 0x88FFFFFF.toInt())
        context.outline(x + 4, y + 9, s - 8, s - 12, c)
    }

    private fun drawLock(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // The 7x5 shackle covers rows y + 3 to y + 7, and the body starts right after it at y + 8,
        // s - 11 rows tall.
        context.outline(cx(x, s) - 3, y + 3, 7, 5, c)
        fill(context, x + 4, y + 8, s - 8, s - 11, c)
        context.outline(x + 4, y + 8, s - 8, s - 11, c)
        // Fixed-colour keyhole, drawn after the body fill and outline so it is not covered.
        fill(context, cx(x, s), y + 10, 1, 3, 0xFF101018.toInt())
    }

    private fun drawCheck(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // Short leg: s / 2 - 2 steps dropping half a pixel per step. At s = 14 it goes from (x +
        // 3, y + 7) to (x + 7, y + 9).
        for (i in 0 until s / 2 - 2) {
            fill(context, x + 3 + i, y + s / 2 + i / 2, 2, 2, c)
        }
        // Long leg: s / 2 steps rising one pixel per step from (x + s / 2, y + s / 2). At s = 14
        // that ends at (x + 13, y + 1).
        for (i in 0 until s / 2) {
            fill(context, x + s / 2 + i, y + s / 2 - i, 2, 2, c)
        }
    }

    private fun drawInfo(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        context.outline(x + 3, y + 3, s - 6, s - 6, c)
        fill(context, cx(x, s), y + 6, 1, 1, c)
        // The dot at y + 6 and the stem from y + 9, s - 12 tall, leave rows y + 7 and y + 8 empty
        // between them.
        fill(context, cx(x, s), y + 9, 1, s - 12, c)
    }

    private fun drawRefresh(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        context.outline(x + 4, y + 4, s - 8, s - 8, c)
        // Each arrowhead is a 3x2 and a 2x3 block overlapping in an L: one at the top-right corner
        // of the outline and one at the bottom-left.
        fill(context, x + s - 6, y + 4, 3, 2, c)
        fill(context, x + s - 5, y + 3, 2, 3, c)
        fill(context, x + 4, y + s - 5, 3, 2, c)
        fill(context, x + 4, y + s - 6, 2, 3, c)
    }

    private fun drawTrash(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // Two lid rows, the upper s - 10 wide and the lower s - 8 wide, then two walls at x + 5
        // and x + s - 6 and a masked inner bin s - 12 wide (2 at s = 14).
        fill(context, x + 5, y + 4, s - 10, 1, c)
        fill(context, x + 4, y + 5, s - 8, 1, c)
        fill(context, x + 5, y + 6, 1, s - 9, c)
        fill(context, x + s - 6, y + 6, 1, s - 9, c)
        fill(context, x + 6, y + 6, s - 12, s - 9, c and 0x55FFFFFF)
        context.outline(x + 6, y + 6, s - 12, s - 9, c)
    }

    private fun drawSave(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        fill(context, x + 4, y + 3, s - 8, s - 6, c and 0x66FFFFFF)
        context.outline(x + 4, y + 3, s - 8, s - 6, c)
        // The solid label is s - 12 wide and four rows tall from y + 5; the 3x2 block at y + s - 5
        // sits near the bottom of the outline.
        fill(context, x + 6, y + 5, s - 12, 4, c)
        fill(context, cx(x, s) - 1, y + s - 5, 3, 2, c)
    }

    private fun drawLink(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // Both rings have a fixed size of 5. At s = 14 the right ring starts at x + 6, inside the
        // left ring's span of x + 3 to x + 7.
        context.outline(x + 3, y + 5, 5, 5, c)
        context.outline(x + s - 8, y + 5, 5, 5, c)
        // The bar is s - 14 wide, so it only appears for s > 14.
        fill(context, x + 7, cy(y, s), s - 14, 1, c)
    }

    private fun drawCompass(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        context.outline(x + 3, y + 3, s - 6, s - 6, c)
        // At s = 14 the north tick covers y + 5 to y + 7 and the south tick y + 6 to y + 8, and
        // the same holds across for the west and east ticks, so they merge with the centre 3x3
        // into one plus shape.
        fill(context, cx(x, s), y + 5, 1, 3, c)
        fill(context, cx(x, s), y + s - 8, 1, 3, c)
        fill(context, x + 5, cy(y, s), 3, 1, c)
        fill(context, x + s - 8, cy(y, s), 3, 1, c)
        fill(context, cx(x, s) - 1, cy(y, s) - 1, 3, 3, c)
    }

    private fun drawSun(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // A 5x5 core with four 2-pixel rays starting two pixels inside each edge of the square.
        fill(context, cx(x, s) - 2, cy(y, s) - 2, 5, 5, c)
        fill(context, cx(x, s), y + 2, 1, 2, c)
        fill(context, cx(x, s), y + s - 4, 1, 2, c)
        fill(context, x + 2, cy(y, s), 2, 1, c)
        fill(context, x + s - 4, cy(y, s), 2, 1, c)
    }

    private fun drawMoon(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        context.outline(x + 4, y + 3, s - 8, s - 6, c)
        // The fixed colour is shifted two pixels right over the shape, leaving only its left part
        // visible. It must come after outline.
        fill(context, x + 6, y + 3, s - 10, s - 6, 0xFF101018.toInt())
    }

    private fun drawMusic(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // At s = 14: left stem x + 5, y + 3 to y + 9; right stem x + 8, y + 5 to y + 9; beam
        // across x + 5 to x + 8; and two 3x3 heads at the stem feet.
        fill(context, x + 5, y + 3, 1, s - 7, c)
        fill(context, x + s - 6, y + 5, 1, s - 9, c)
        fill(context, x + 5, y + 3, s - 10, 1, c)
        fill(context, x + 4, y + s - 5, 3, 3, c)
        fill(context, x + s - 7, y + s - 7, 3, 3, c)
    }

    private fun drawCode(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        for (i in 0 until 3) {
            // Each step adds one 2x2 square to two diagonals: the left one moves right and down
            // from (x + 3, y + 5), and the right one moves left and down from (x + s - 5, y + 5).
            fill(context, x + 3 + i, y + 5 + i, 2, 2, c)
            fill(context, x + s - 5 - i, y + 5 + i, 2, 2, c)
        }
        fill(context, cx(x, s) - 1, y + 8, 3, 1, c)
    }

    private fun drawSword(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // Blade of s - 6 2x2 steps from the top-left. The guard is s - 7 wide and 2 tall at y + s
        // - 5, and the 3x3 pommel hangs below it at cx - 1.
        for (i in 0 until s - 6) {
            fill(context, x + 3 + i, y + 3 + i, 2, 2, c)
        }
        fill(context, x + 3, y + s - 5, s - 7, 2, c)
        fill(context, cx(x, s) - 1, y + s - 4, 3, 3, c)
    }

    private fun drawChest(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        fill(context, x + 3, y + 6, s - 6, s - 9, c and 0x88FFFFFF.toInt())
        context.outline(x + 3, y + 6, s - 6, s - 9, c)
        // The 3-row lid band repaints the body's top row at y + 6 in full c; the fixed-colour
        // latch is last so it shows over the body.
        fill(context, x + 3, y + 4, s - 6, 3, c)
        fill(context, cx(x, s) - 1, y + 8, 3, 2, 0xFF101018.toInt())
    }

    private fun drawCloud(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // Three overlapping blocks: a base s - 8 wide from y + s / 2, with two bumps rising two
        // and three rows above it.
        fill(context, x + 4, y + s / 2, s - 8, 3, c)
        fill(context, x + 5, y + s / 2 - 2, 4, 3, c)
        fill(context, x + 8, y + s / 2 - 3, 5, 4, c)
    }

    private fun drawDownload(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // At s = 14 the shaft covers y + 3 to y + 8. The loop adds rows 1, 3 and 5 wide at y + 7
        // to y + 9, centred on cx, and a 2-row tray follows at y + s - 4.
        fill(context, cx(x, s), y + 3, 1, s - 8, c)
        for (i in 0 until 3) {
            fill(context, cx(x, s) - i, y + s - 7 + i, i * 2 + 1, 1, c)
        }
        fill(context, x + 3, y + s - 4, s - 6, 2, c)
    }

    private fun drawMap(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // At s = 14 the outline starts at y + 4 and is s - 8 = 6 tall; the two 2x2 dots and the
        // 1-row line at y + s - 8 are placed inside it.
        context.outline(x + 3, y + 4, s - 6, s - 8, c)
        fill(context, x + 5, y + 6, 2, 2, c)
        fill(context, x + 8, y + 8, 2, 2, c)
        fill(context, x + 6, y + s - 8, s - 12, 1, c)
    }

    private fun drawShield(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        fill(context, x + 4, y + 3, s - 8, 3, c)
        // Same taper as drawHeart. At s = 14, row 5 is one pixel at (x + 6, y + 11), below the
        // outline's seven rows from y + 3.
        for (i in 0 until s - 8) {
            fill(context, x + 4 + i / 2, y + 6 + i, s - 8 - i, 1, c)
        }
        context.outline(x + 4, y + 3, s - 8, s - 7, c)
    }

    private fun drawChat(context: GuiGraphicsExtractor, x: Int, y: Int, s: Int, c: Int) {
        // At s = 14 the body covers y + 4 to y + 9. The 3x2 tail at y + s - 5 overlaps its last
        // row, and the second text line, s - 14 wide, is dropped at that size.
        fill(context, x + 3, y + 4, s - 6, s - 8, c and 0x66FFFFFF)
        context.outline(x + 3, y + 4, s - 6, s - 8, c)
        fill(context, x + 5, y + s - 5, 3, 2, c)
        fill(context, x + 6, y + 7, s - 12, 1, c)
        fill(context, x + 6, y + 10, s - 14, 1, c)
    }
}
