// Stand-in for Minecraft's FaviconTexture: the 64x64 icon texture of one server, registered under an id derived
// from the server address. upload copies the image, so the caller keeps ownership of it.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.NativeImage;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

public class FaviconTexture {
    private static final int SIZE = 64;
    private final TextureManager textureManager;
    private final Identifier textureLocation;
    private DynamicTexture texture;

    private FaviconTexture(TextureManager textureManager, Identifier textureLocation) {
        this.textureManager = textureManager;
        this.textureLocation = textureLocation;
    }

    public static FaviconTexture forServer(TextureManager textureManager, String address) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(address.getBytes(StandardCharsets.UTF_8));
            return new FaviconTexture(textureManager,
                Identifier.fromNamespaceAndPath("minecraft", "servers/" + HexFormat.of().formatHex(hash) + "/icon"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void upload(NativeImage image) {
        // A wrong size throws here without closing the passed image; the game's FaviconTexture
        // closes it before throwing.
        if (image.getWidth() != SIZE || image.getHeight() != SIZE) {
            throw new IllegalArgumentException("Icon must be " + SIZE + "x" + SIZE + ", but was " + image.getWidth() + "x" + image.getHeight());
        }
        if (texture == null) {
            NativeImage copy = new NativeImage(SIZE, SIZE, false);
            copy.copyFrom(image);
            texture = new DynamicTexture(textureLocation::toString, copy);
            textureManager.register(textureLocation, texture);
        } else {
            texture.getPixels().copyFrom(image);
            texture.upload();
        }
    }

    public void clear() {
        if (texture != null) {
            textureManager.release(textureLocation);
            texture = null;
        }
    }

    public Identifier textureLocation() {
        return textureLocation;
    }
}
