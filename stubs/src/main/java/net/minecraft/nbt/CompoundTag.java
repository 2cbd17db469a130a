// Stand-in for Minecraft's CompoundTag: named NBT tags, as servers.dat and level.dat hold them.
package net.minecraft.nbt;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;

public class CompoundTag implements Tag {
    private CompoundBinaryTag tag;

    public CompoundTag() {
        this(CompoundBinaryTag.empty());
    }

    CompoundTag(CompoundBinaryTag tag) {
        this.tag = tag;
    }

    @Override
    public BinaryTag binary() {
        return tag;
    }

    public void put(String key, Tag value) {
        tag = tag.put(key, value.binary());
    }

    public void putString(String key, String value) {
        tag = tag.putString(key, value);
    }

    public String getStringOr(String key, String defaultValue) {
        return tag.getString(key, defaultValue);
    }

    /**
     * Puts into the returned tag don't reach this tag here; the game returns the stored child
     * itself.
     */
    public CompoundTag getCompoundOrEmpty(String key) {
        return new CompoundTag(tag.getCompound(key));
    }

    public ListTag getListOrEmpty(String key) {
        return new ListTag(tag.getList(key));
    }
}
