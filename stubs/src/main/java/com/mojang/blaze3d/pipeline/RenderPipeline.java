// Stand-in for Minecraft's RenderPipeline: names how something is drawn. The stand-in renderer draws every GUI
// texture the same way (alpha-blended), so only the name is kept.
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {
    private final String location;

    public RenderPipeline(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return location;
    }
}
