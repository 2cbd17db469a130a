/*
 * Checks configuration rules that need no clicks: taskbar.json loading and saving in both of its
 * JSON shapes, the desktop item size tables with their legacy migration, and folder style
 * wrapping. The taskbar test relies on TestGame.start having loaded a GLASS style with BLUE glass,
 * so every expected value reads as "default kept" or "file applied".
 */
package com.galtafen

import com.galtafen.DesktopScreen.DesktopItem
import com.galtafen.DesktopScreen.DesktopItem.ItemType
import com.galtafen.TaskbarConfig.ButtonId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConfigRulesTest {

    @Test
    fun `taskbar json - object and bare list formats, built-in order, unknown ids kept, locked button stays on`() {
        // TestGame.start resets TaskbarConfig to GLASS with BLUE glass, which is why the unknown
        // "PLAID" colour leaves BLUE in place.
        TestGame.start()
        val dir = TestGame.config("").apply { mkdirs() }
        val file = TestGame.config("taskbar.json")
        // The file lists an id that is not a ButtonId, a disabled CLOCK with its own label, and a
        // disabled CUSTOMIZE with a blank label, with FUTURE first.
        file.writeText("""{"style":"VANILLA","glassColor":"PLAID","buttons":[
            {"id":"FUTURE","enabled":true,"label":""},{"id":"CLOCK","enabled":false,"label":"C"},
            {"id":"CUSTOMIZE","enabled":false,"label":" "}]}""")
        TaskbarConfig.load(dir)
        assertEquals(TaskbarConfig.ButtonStyle.VANILLA, TaskbarConfig.buttonStyle())
        assertEquals(TaskbarConfig.GlassColor.BLUE, TaskbarConfig.glassColor(), "an unknown colour keeps the current one")
        // allEntries puts every built-in id in enum order and appends unknown ids after them,
        // whatever order the file used.
        assertEquals(ButtonId.entries.map { it.name } + "FUTURE", TaskbarConfig.allEntries().map { it.id })
        assertEquals(false to "C", TaskbarConfig.entry(ButtonId.CLOCK).let { it.enabled to it.label })
        // CUSTOMIZE comes back enabled although the file says false, and its blank label is
        // replaced by a non-blank default.
        assertEquals(true to "\u270E", TaskbarConfig.entry(ButtonId.CUSTOMIZE).let { it.enabled to it.label })
        TaskbarConfig.toggleEnabled(ButtonId.CUSTOMIZE)
        // After the toggle CUSTOMIZE is still active, CLOCK stays out because it is disabled, and
        // FUTURE is not among the active entries.
        assertEquals(ButtonId.entries.filter { it != ButtonId.CLOCK }, TaskbarConfig.activeEntries().map { it.buttonId() })
        TaskbarConfig.save(dir)
        assertTrue(file.readText().contains("\"id\":\"FUTURE\""), "unknown ids are written back")

        file.writeText("""[{"id":"MENU","enabled":false,"label":"H"}]""")
        // A bare array carries no style, so the VANILLA style from the first load is kept.
        TaskbarConfig.load(dir)
        assertEquals(false to "H", TaskbarConfig.entry(ButtonId.MENU).let { it.enabled to it.label })
        assertEquals(true, TaskbarConfig.entry(ButtonId.CLOCK).enabled, "a button missing from the file comes back on")
        assertEquals(TaskbarConfig.ButtonStyle.VANILLA, TaskbarConfig.buttonStyle())
    }

    @Test
    fun `item sizes clamp to four levels, clocks use their own table, legacy sizes move up one level`() {
        // Levels below 0 clamp to 0 and above 3 clamp to 3, so -1 gives 40 and 9 gives 80. The
        // four levels map to 40, 52, 64 and 80 px.
        assertEquals(listOf(40, 40, 52, 64, 80, 80), listOf(-1, 0, 1, 2, 3, 9).map { DesktopItemSizes.iconPixels(it) })
        val clock = DesktopItem(name = "Clock", type = ItemType.WIDGET, widgetType = "clock", size = 3)
        val folder = DesktopItem(name = "F", type = ItemType.FOLDER, size = 3)
        // At the same size 3 a clock widget is 96 px but a folder 80 px, because clocks use their
        // own table.
        assertEquals(96 to 80, DesktopItemSizes.displayPixels(clock) to DesktopItemSizes.displayPixels(folder))
        // Size 7 clamps to the top level, so its key is the "big" one.
        assertEquals("galtafen.size.big", DesktopItemSizes.nameKey(7))
        // Legacy sizes 0, 1 and 2 each move up one level, and 3 stays at the top.
        assertEquals(listOf(1, 2, 3, 3), listOf(0, 1, 2, 3).map { DesktopItemSizes.migrateLegacySize(it) })
    }

    @Test
    fun `folder styles wrap into the sixteen styles both ways`() {
        // Styles wrap modulo 16 in both directions: 16 gives 0, 17 gives 1, -1 gives 15, and -18
        // gives -2 plus 16, which is 14.
        assertEquals(listOf(15, 0, 5, 0, 1, 14), listOf(-1, 0, 5, 16, 17, -18).map { FolderIcons.normalizeStyle(it) })
    }
}
