// Stand-in for Minecraft's DynamicTexture: a texture backed by a NativeImage it owns; upload() sends the image's
// current pixels to the renderer. Closing the texture frees the image.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.IntBuffer;
import java.util.function.Supplier;
import org.lwjgl.system.MemoryUtil;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    /**
     * The label is ignored here; the game uses it to name the GPU texture it creates.
     */
    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        upload();
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        int w = pixels.getWidth();
        int h = pixels.getHeight();
        if (uploaded == null || uploaded.getWidth() != w || uploaded.getHeight() != h) {
            uploaded = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        }
        int[] target = ((DataBufferInt) uploaded.getRaster().getDataBuffer()).getData();
        IntBuffer source = MemoryUtil.memIntBuffer(pixels.getPointer(), w * h);
        for (int i = 0; i < target.length; i++) {
            int abgr = source.get(i);
            target[i] = (abgr & 0xFF00FF00) | ((abgr >> 16) & 0xFF) | ((abgr & 0xFF) << 16);
        }
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        super.close();
    }
}
