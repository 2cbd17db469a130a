/*
 * Maps four size levels to pixel edge lengths for desktop icons and clock widgets, and to
 * translation keys. Every lookup clamps the level into MINI..BIG first, so out-of-range stored
 * values never index past the pixel tables.
 */
package com.galtafen

import kotlin.ranges.coerceIn

object DesktopItemSizes {
    const val MINI = 0
    const val SMALL = 1
    const val MEDIUM = 2
    const val BIG = 3
    const val LEVEL_COUNT = 4

    /** Default grid cell size for [MEDIUM]. */
    const val MEDIUM_PX = 64

    private val ICON_PIXELS = intArrayOf(40, 52, 64, 80)
    private val CLOCK_PIXELS = intArrayOf(48, 56, 72, 96)

    fun iconPixels(level: Int): Int = ICON_PIXELS[level.coerceIn(MINI, BIG)]

    fun clockPixels(level: Int): Int = CLOCK_PIXELS[level.coerceIn(MINI, BIG)]

    fun displayPixels(item: DesktopScreen.DesktopItem): Int {
        val level = item.size.coerceIn(MINI, BIG)
        // Only a widget whose widgetType is "clock" uses the larger clock table; for example,
        // level 3 gives 96 pixels instead of 80.
        return if (item.type == DesktopScreen.DesktopItem.ItemType.WIDGET && item.widgetType == "clock") {
            clockPixels(level)
        } else {
            iconPixels(level)
        }
    }

    fun nameKey(level: Int): String = when (level.coerceIn(MINI, BIG)) {
        MINI -> "galtafen.size.mini"
        SMALL -> "galtafen.size.small"
        MEDIUM -> "galtafen.size.medium"
        BIG -> "galtafen.size.big"
        else -> "galtafen.size.medium"
    }

    /** Map a legacy size value to the new level scale. */
    fun migrateLegacySize(oldSize: Int): Int = (oldSize + 1).coerceIn(MINI, BIG)
}
