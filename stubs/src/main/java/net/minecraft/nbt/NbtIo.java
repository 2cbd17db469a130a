// Stand-in for Minecraft's NbtIo: reads and writes NBT files, plain (servers.dat) or gzip-compressed
// (level.dat), through adventure-nbt's BinaryTagIO.
package net.minecraft.nbt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag read(Path file) throws IOException {
        if (!Files.exists(file)) return null;
        return new CompoundTag(BinaryTagIO.unlimitedReader().read(file, BinaryTagIO.Compression.NONE));
    }

    public static void write(CompoundTag tag, Path file) throws IOException {
        BinaryTagIO.writer().write((CompoundBinaryTag) tag.binary(), file, BinaryTagIO.Compression.NONE);
    }

    /**
     * This reads without a size limit; the game's readCompressed takes an NbtAccounter that caps
     * the bytes read.
     */
    public static CompoundTag readCompressed(Path file) throws IOException {
        return new CompoundTag(BinaryTagIO.unlimitedReader().read(file, BinaryTagIO.Compression.GZIP));
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        BinaryTagIO.writer().write((CompoundBinaryTag) tag.binary(), file, BinaryTagIO.Compression.GZIP);
    }
}
