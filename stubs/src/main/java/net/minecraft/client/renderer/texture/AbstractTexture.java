// Stand-in for Minecraft's AbstractTexture: a texture the GUI can draw. "Uploading" copies the pixels into the
// image the stand-in renderer draws from, as the game copies them to the GPU.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

public abstract class AbstractTexture implements AutoCloseable {
    protected BufferedImage uploaded;

    /** The pixels as last uploaded, or null before the first upload and after close. */
    public BufferedImage uploadedImage() {
        return uploaded;
    }

    @Override
    public void close() {
        uploaded = null;
    }
}
