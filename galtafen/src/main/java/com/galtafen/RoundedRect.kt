/*
 * Draws filled and one-pixel outlined rounded rectangles using only axis-aligned context.fill
 * calls. Straight parts are covered by a few strips, and each corner is rasterised pixel by pixel
 * by testing squared distance against the radius, so cost grows with the square of the radius.
 * Both public methods clamp the radius to half the shorter side and place corners the same way, so
 * a stroke drawn over a fill with equal arguments traces its edge.
 */
package com.galtafen

import net.minecraft.client.gui.GuiGraphicsExtractor

object RoundedRect {
    fun fill(
        context: GuiGraphicsExtractor,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        radius: Int,
        color: Int
    ) {
        if (w <= 0 || h <= 0) return
        // Clamp example: w = 30, h = 12 and radius 10 give r = 6.
        val r = minOf(radius, minOf(w, h) / 2)
        if (r <= 0) {
            context.fill(x, y, x + w, y + h, color)
            return
        }

        // The center column spans the full height and the two side strips fill between the
        // corners, leaving four r by r squares for fillCorner.
        context.fill(x + r, y, x + w - r, y + h, color)
        context.fill(x, y + r, x + r, y + h - r, color)
        context.fill(x + w - r, y + r, x + w, y + h - r, color)

        fillCorner(context, x, y, r, color, top = true, left = true)
        fillCorner(context, x + w - r, y, r, color, top = true, left = false)
        fillCorner(context, x, y + h - r, r, color, top = false, left = true)
        fillCorner(context, x + w - r, y + h - r, r, color, top = false, left = false)
    }

    fun stroke(
        context: GuiGraphicsExtractor,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        radius: Int,
        color: Int
    ) {
        // Unlike fill, there is no r <= 0 shortcut: with r = 0 the corner loops draw nothing and
        // the four edges run the full length.
        if (w <= 1 || h <= 1) return
        val r = minOf(radius, minOf(w, h) / 2)

        context.fill(x + r, y, x + w - r, y + 1, color)
        context.fill(x + r, y + h - 1, x + w - r, y + h, color)
        context.fill(x, y + r, x + 1, y + h - r, color)
        context.fill(x + w - 1, y + r, x + w, y + h - r, color)

        strokeCorner(context, x, y, r, color, top = true, left = true)
        strokeCorner(context, x + w - r, y, r, color, top = true, left = false)
        strokeCorner(context, x, y + h - r, r, color, top = false, left = true)
        strokeCorner(context, x + w - r, y + h - r, r, color, top = false, left = false)
    }

    private fun fillCorner(
        context: GuiGraphicsExtractor,
        ox: Int,
        oy: Int,
        radius: Int,
        color: Int,
        top: Boolean,
        left: Boolean
    ) {
        // cx and cy measure from the corner square's inner corner, mirrored for left and top, and
        // a pixel is kept if it lies within radius r. For r = 4 at the top left, dx = dy = 0 gives
        // 3² + 3² = 18 > 16 and stays empty, while dx = 1, dy = 0 gives 13 and is filled.
        for (dy in 0 until radius) {
            for (dx in 0 until radius) {
                val cx = if (left) radius - 1 - dx else dx
                val cy = if (top) radius - 1 - dy else dy
                if (cx * cx + cy * cy <= radius * radius) {
                    context.fill(ox + dx, oy + dy, ox + dx + 1, oy + dy + 1, color)
                }
            }
        }
    }

    private fun strokeCorner(
        context: GuiGraphicsExtractor,
        ox: Int,
        oy: Int,
        radius: Int,
        color: Int,
        top: Boolean,
        left: Boolean
    ) {
        for (dy in 0 until radius) {
            for (dx in 0 until radius) {
                val cx = if (left) radius - 1 - dx else dx
                val cy = if (top) radius - 1 - dy else dy
                val dist = cx * cx + cy * cy
                // Keeps a ring between radius r - 1 and r. For r = 4, cx = 3 and cy = 0 (distance
                // 9) is drawn, but cx = cy = 2 (distance 8) is not.
                if (dist <= radius * radius && dist >= (radius - 1) * (radius - 1)) {
                    context.fill(ox + dx, oy + dy, ox + dx + 1, oy + dy + 1, color)
                }
            }
        }
    }
}
