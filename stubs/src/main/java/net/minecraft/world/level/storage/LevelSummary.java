// Stand-in for Minecraft's LevelSummary: a save folder of saves/ and the LevelName its level.dat
// gives.
package net.minecraft.world.level.storage;

public class LevelSummary {
    private final String levelId;
    private final String levelName;

    public LevelSummary(String levelId, String levelName) {
        this.levelId = levelId;
        this.levelName = levelName;
    }

    public String getLevelId() {
        return levelId;
    }

    public String getLevelName() {
        return levelName;
    }
}
