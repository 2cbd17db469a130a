// Stand-in for Minecraft's TextureManager: textures registered by Identifier; release closes them.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = byPath.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public void release(Identifier id) {
        AbstractTexture texture = byPath.remove(id);
        if (texture != null) {
            texture.close();
        }
    }

    /** The texture registered under the id, or null. */
    public AbstractTexture getTexture(Identifier id) {
        return byPath.get(id);
    }
}
