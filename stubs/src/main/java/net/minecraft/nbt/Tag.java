// Stand-in for Minecraft's NBT Tag: one node of an NBT tree. The tree itself is held by
// adventure-nbt (net.kyori), which reads and writes the binary NBT format.
package net.minecraft.nbt;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

public interface Tag {
    BinaryTag binary();

    static Tag of(BinaryTag tag) {
        if (tag instanceof CompoundBinaryTag compound) return new CompoundTag(compound);
        if (tag instanceof ListBinaryTag list) return new ListTag(list);
        return () -> tag;
    }
}
