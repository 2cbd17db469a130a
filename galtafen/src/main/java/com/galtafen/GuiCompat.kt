package com.galtafen

import com.mojang.blaze3d.pipeline.RenderPipeline
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier

/**
 * Draws a one-pixel outline of the given rectangle.
 */
fun GuiGraphicsExtractor.drawStrokedRectangle(x: Int, y: Int, width: Int, height: Int, color: Int) {
    // Corner pixels are filled by two strips each. With x = 10 and width = 5, the top strip covers
    // columns 10 to 14.
    fill(x, y, x + width, y + 1, color)           // top
    // The bottom row is y + height - 1, so the outline stays inside the given rectangle and never
    // extends below it.
    fill(x, y + height - 1, x + width, y + height, color) // bottom
    fill(x, y, x + 1, y + height, color)          // left
    // Width and height must be at least 1, or these strips have zero or negative size.
    fill(x + width - 1, y, x + width, y + height, color)  // right
}

/** `guiGraphics.text(font, component, x, y, color, true)` — always draws with shadow */
fun GuiGraphicsExtractor.drawTextWithShadow(font: Font, text: Component, x: Int, y: Int, color: Int) {
    text(font, text, x, y, color, true)
}

/** `guiGraphics.text(font, string, x, y, color, true)` — always draws with shadow */
fun GuiGraphicsExtractor.drawTextWithShadow(font: Font, text: String, x: Int, y: Int, color: Int) {
    text(font, text, x, y, color, true)
}

/**
 * Draws text centered horizontally on [centerX].
 */
fun GuiGraphicsExtractor.drawCenteredTextWithShadow(font: Font, text: Component, centerX: Int, y: Int, color: Int) {
    centeredText(font, text, centerX, y, color)
}

/**
 * Draws a textured rectangle.
 */
fun GuiGraphicsExtractor.drawTexture(
    pipeline: RenderPipeline,
    texture: Identifier,
    x: Int,
    y: Int,
    u: Float,
    v: Float,
    width: Int,
    height: Int,
    textureWidth: Int,
    textureHeight: Int
) {
    blit(pipeline, texture, x, y, u, v, width, height, textureWidth, textureHeight)
}
