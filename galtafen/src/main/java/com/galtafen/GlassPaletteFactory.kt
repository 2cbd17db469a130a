/*
 * Derives a whole GlassPalette from one RGB colour. It blends the channels toward dark, black or
 * white and gives each state its own alpha.
 */
package com.galtafen

object GlassPaletteFactory {
    private fun argb(a: Int, r: Int, g: Int, b: Int): Int = (a shl 24) or ((r and 0xFF) shl 16) or ((g and 0xFF) shl 8) or (b and 0xFF)

    /**
     * Linear blend from a toward b by t, truncated and clamped to one channel byte. For example,
     * mix(200, 10, 0.82f) gives 200 - 155.8 = 44.2, which becomes 44.
     */
    private fun mix(a: Int, b: Int, t: Float): Int = (a + (b - a) * t).toInt().coerceIn(0, 255)

    fun fromRgb(rgb: Int): GlassPalette {
        // Any alpha bits in rgb are dropped; only the low 24 bits feed the palette.
        val r = (rgb shr 16) and 0xFF
        val g = (rgb shr 8) and 0xFF
        val b = rgb and 0xFF
        val darkR = mix(r, 10, 0.82f)
        val darkG = mix(g, 14, 0.82f)
        val darkB = mix(b, 22, 0.82f)
        return GlassPalette(
            glow = argb(0x33, r, g, b),
            fill = argb(0x66, darkR, darkG, darkB),
            fillHover = argb(0x88, mix(darkR, r, 0.38f), mix(darkG, g, 0.38f), mix(darkB, b, 0.38f)),
            fillPressed = argb(0xAA, mix(darkR, 0, 0.35f), mix(darkG, 0, 0.35f), mix(darkB, 0, 0.35f)),
            border = argb(0x88, r, g, b),
            borderHover = argb(0xCC, mix(r, 255, 0.5f), mix(g, 255, 0.5f), mix(b, 255, 0.5f)),
            borderPressed = argb(0xFF, r, g, b),
            text = argb(0xFF, mix(r, 255, 0.58f), mix(g, 255, 0.58f), mix(b, 255, 0.58f)),
            textHover = argb(0xFF, mix(r, 255, 0.82f), mix(g, 255, 0.82f), mix(b, 255, 0.82f)),
            textPressed = 0xFFFFFFFF.toInt(),
        )
    }
}
