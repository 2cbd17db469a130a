/*
 * ARGB colours for a glass button's glow, fill, border and text in each state.
 */
package com.galtafen

data class GlassPalette(
    val glow: Int,
    val fill: Int,
    val fillHover: Int,
    val fillPressed: Int,
    val border: Int,
    val borderHover: Int,
    val borderPressed: Int,
    val text: Int,
    val textHover: Int,
    val textPressed: Int,
)
