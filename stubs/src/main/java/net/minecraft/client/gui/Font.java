// Stand-in for Minecraft's Font: measures and draws GUI text, here with an AWT font about 8 px high.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import net.minecraft.network.chat.Component;

public class Font {
    /** Distance from the top of a line to the baseline. */
    private static final int BASELINE = 8;
    private final java.awt.Font awtFont = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 10);
    private final FontMetrics metrics;

    public Font() {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        metrics = g.getFontMetrics(awtFont);
        g.dispose();
    }

    public int width(String text) {
        return metrics.stringWidth(text);
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** Draws text with its top at y; the shadow is the colour at a quarter brightness, one pixel down and right. */
    void draw(Graphics2D g, String text, int x, int y, int argb, boolean shadow) {
        g.setFont(awtFont);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if (shadow) {
            int dark = (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2);
            g.setColor(new java.awt.Color(dark, true));
            g.drawString(text, x + 1, y + BASELINE + 1);
        }
        g.setColor(new java.awt.Color(argb, true));
        g.drawString(text, x, y + BASELINE);
    }
}
