// Stand-in for Minecraft's LevelStorageSource: the saves directory, whose folders with a level.dat
// (gzip-compressed NBT, Data.LevelName) are the worlds.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike the game, which fills each summary with much more from level.dat, this stub keeps only
 * the folder name and Data.LevelName (the folder name when absent), logging and dropping saves
 * whose level.dat fails to read.
 */
public class LevelStorageSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(LevelStorageSource.class);

    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public LevelCandidates findLevelCandidates() throws IOException {
        if (!Files.isDirectory(baseDir)) return new LevelCandidates(List.of());
        try (Stream<Path> dirs = Files.list(baseDir)) {
            return new LevelCandidates(dirs.filter(dir -> Files.isRegularFile(dir.resolve("level.dat"))).sorted().toList());
        }
    }

    public CompletableFuture<List<LevelSummary>> loadLevelSummaries(LevelCandidates candidates) {
        return CompletableFuture.supplyAsync(() -> {
            List<LevelSummary> summaries = new ArrayList<>();
            for (Path dir : candidates.levels()) {
                String id = dir.getFileName().toString();
                try {
                    summaries.add(new LevelSummary(id, readLevelName(id)));
                } catch (IOException e) {
                    LOGGER.warn("Failed to read {}/level.dat", id, e);
                }
            }
            return summaries;
        });
    }

    public Path getLevelPath(String levelId) {
        return baseDir.resolve(levelId);
    }

    public String readLevelName(String levelId) throws IOException {
        CompoundTag level = NbtIo.readCompressed(getLevelPath(levelId).resolve("level.dat"));
        return level.getCompoundOrEmpty("Data").getStringOr("LevelName", levelId);
    }

    public record LevelCandidates(List<Path> levels) {
    }
}
