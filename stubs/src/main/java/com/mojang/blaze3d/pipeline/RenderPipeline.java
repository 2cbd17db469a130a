// Stand-in for Minecraft's RenderPipeline: names how something is drawn. The stand-in renderer draws every GUI
// texture the same way (alpha-blended), so it holds nothing.
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {
}
