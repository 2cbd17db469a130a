// Stand-in for Minecraft's GuiGraphicsExtractor: the GUI draw calls, drawn here straight into a BufferedImage
// (fill, outline, text, blit of registered textures, scissor as clip). A colour with zero alpha draws nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    private final Graphics2D g;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    public GuiGraphicsExtractor(BufferedImage target) {
        this.g = target.createGraphics();
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        if ((argb >>> 24) == 0) {
            return;
        }
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** A one-pixel frame inside the rectangle x, y, width, height. */
    public void outline(int x, int y, int width, int height, int argb) {
        fill(x, y, x + width, y + 1, argb);
        fill(x, y + height - 1, x + width, y + height, argb);
        fill(x, y + 1, x + 1, y + height - 1, argb);
        fill(x + width - 1, y + 1, x + width, y + height - 1, argb);
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        if ((argb >>> 24) == 0) {
            return;
        }
        font.draw(g, text, x, y, argb, shadow);
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        text(font, text.getString(), x, y, argb, shadow);
    }

    public void text(Font font, Component text, int x, int y, int argb) {
        text(font, text.getString(), x, y, argb, true);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int argb) {
        text(font, text, centerX - font.width(text) / 2, y, argb, true);
    }

    /** Draws the region u, v, width x height of a textureWidth x textureHeight texture at x, y, width x height. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight);
    }

    /** Draws the region u, v, regionWidth x regionHeight of a textureWidth x textureHeight texture scaled to width x height. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        AbstractTexture registered = Minecraft.getInstance().textureManager.getTexture(texture);
        BufferedImage image = registered == null ? null : registered.uploadedImage();
        if (image == null) {
            return;
        }
        // u and v count in texture units; the uploaded image may have another size, so they are scaled to it.
        int sx1 = Math.round(u / textureWidth * image.getWidth());
        int sy1 = Math.round(v / textureHeight * image.getHeight());
        int sx2 = Math.round((u + regionWidth) / textureWidth * image.getWidth());
        int sy2 = Math.round((v + regionHeight) / textureHeight * image.getHeight());
        g.drawImage(image, x, y, x + width, y + height, sx1, sy1, sx2, sy2, null);
    }

    /** Limits drawing to the rectangle x1, y1 to x2, y2 (inside any enclosing scissor) until disableScissor. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle area = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        Rectangle outer = scissors.peek();
        if (outer != null) {
            area = area.intersection(outer);
            area.width = Math.max(0, area.width);
            area.height = Math.max(0, area.height);
        }
        scissors.push(area);
        g.setClip(area);
    }

    public void disableScissor() {
        scissors.pop();
        g.setClip(scissors.peek());
    }

    /** Releases the drawing surface once the frame is done. */
    public void close() {
        g.dispose();
    }
}
