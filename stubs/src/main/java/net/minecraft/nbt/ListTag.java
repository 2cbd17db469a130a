// Stand-in for Minecraft's ListTag: an NBT list, e.g. the "servers" list of servers.dat.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

public class ListTag extends AbstractList<Tag> implements Tag {
    private ListBinaryTag list;

    public ListTag() {
        this(ListBinaryTag.empty());
    }

    ListTag(ListBinaryTag list) {
        this.list = list;
    }

    @Override
    public BinaryTag binary() {
        return list;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag get(int index) {
        return Tag.of(list.get(index));
    }

    @Override
    public void add(int index, Tag element) {
        List<BinaryTag> tags = new ArrayList<>();
        list.forEach(tags::add);
        tags.add(index, element.binary());
        list = ListBinaryTag.from(tags);
    }

    /**
     * As in CompoundTag here, the result is a detached copy; the game returns the stored compound.
     */
    public CompoundTag getCompoundOrEmpty(int index) {
        return new CompoundTag(list.getCompound(index));
    }
}
