/*
 * Drives DesktopScreen end to end on TestGame's windowless client. It sends clicks, drags and keys
 * at positions worked out for an 854x480 screen. Then it checks the files the screen writes
 * (data.json, servers.dat, the saves folder and the text files under config/galtafen) and which
 * screen is open. TestGame.start empties the game directory, so each test writes its servers,
 * worlds or layouts after start and before the desktop opens, because the desktop reads and
 * imports them when it is created. mc.runAllTasks flushes screen changes that are queued for the
 * render thread.
 */
package com.galtafen

import com.galtafen.DesktopScreen.DesktopItem
import com.galtafen.DesktopScreen.DesktopItem.ItemType
import com.galtafen.TaskbarConfig.ButtonId
import com.google.gson.Gson
import com.terraformersmc.modmenu.gui.ModsScreen
import java.io.File
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.ConnectScreen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
import net.minecraft.client.gui.screens.options.OptionsScreen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.resolver.ServerAddress
import net.minecraft.resources.Identifier
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.vidtu.ias.screen.AccountScreen

class DesktopScreenTest {

    /**
     * Returns the client so a test can chain further input after opening a desktop with no parent
     * screen.
     */
    private fun Minecraft.openDesktop() = apply { gui.setScreen(DesktopScreen(null)) }

    @Test
    fun `galleries list the backgrounds folder and save the applied file in the slot's own file`() {
        val mc = TestGame.start()
        // Two backgrounds are written, plus a text file that must not appear in the gallery list.
        writeImage(File(backgrounds(), "a.png"), 0xFF0000)
        writeGif(File(backgrounds(), "b.gif"), 0x0000FF to 100)
        File(backgrounds(), "notes.txt").writeText("not a background")
        mc.gui.setScreen(DesktopScreen(null))

        mc.clickDock(ButtonId.GALLERY)
        // Opening the gallery registers a thumbnail texture for a.png under the galtafen
        // namespace.
        assertNotNull(mc.textureManager.getTexture(Identifier.fromNamespaceAndPath("galtafen", "thumb_a.png")))
        // Desktop gallery rows: 56 px high, 60 apart from y 70; row 0 is "default", row 1 "a.png".
        repeat(2) { mc.click(100, 70 + 60 + 28) }
        // Two clicks on the same row apply it. The applied desktop file's name goes to
        // current_background.txt, and a pixel away from the dock shows the image's red.
        assertEquals("a.png", TestGame.config("current_background.txt").readText())
        assertEquals(0xFF0000, mc.frame().rgb(400, 20))

        mc.gui.setScreen(TitleScreen())
        mc.clickTitle(TitleMenuConfig.ButtonId.BACKGROUND)
        // Title gallery rows: 56 px high, 62 apart from y 60; row 2 is "b.gif". Row 3 is empty: a listed notes.txt
        // would be there, and two clicks would apply it.
        repeat(2) { mc.click(100, 60 + 3 * 62 + 28) }
        // Row 2's centre is 60 + 124 + 28 = 212.
        repeat(2) { mc.click(100, 60 + 2 * 62 + 28) }
        assertEquals("b.gif", TestGame.config("current_title_background.txt").readText())
        // The title gallery writes its own file and leaves the desktop choice untouched.
        assertEquals("a.png", TestGame.config("current_background.txt").readText())
    }

    @Test
    fun `the multiplayer screen and a disconnect both lead to the desktop`() {
        val mc = TestGame.start()
        mc.gui.setScreen(JoinMultiplayerScreen(TitleScreen()))
        // Opening the vanilla multiplayer screen ends up on a DesktopScreen.
        assertInstanceOf(DesktopScreen::class.java, mc.gui.screen())

        // Port 1 on localhost is the target. Escape cancels the connection, and the queued screen
        // change lands on the desktop.
        ConnectScreen.startConnecting(mc.gui.screen(), mc, ServerAddress.parseString("127.0.0.1:1"),
            ServerData("A", "127.0.0.1:1", ServerData.Type.OTHER), false, null)
        mc.key(ESCAPE)
        mc.runAllTasks()
        assertInstanceOf(DesktopScreen::class.java, mc.gui.screen())
    }

    @Test
    fun `servers and worlds are imported once and the layout is saved to data json`() {
        val mc = TestGame.start()
        writeServers("Alpha" to "127.0.0.1:1", "Beta" to "127.0.0.1:2")
        writeWorld("w1", "My World")
        mc.openDesktop()
        val first = desktopItems()
        // Imported servers keep their order in servers.dat, and each carries its address.
        assertEquals(listOf("Alpha", "Beta"), first.filter { it.type == ItemType.SERVER }.map { it.name })
        assertEquals("127.0.0.1:2", first.single { it.name == "Beta" }.serverAddress)
        // A world item stores its save folder, and its name comes from LevelName in level.dat.
        assertEquals("w1", first.single { it.type == ItemType.WORLD && it.name == "My World" }.worldFolder)

        mc.gui.setScreen(DesktopScreen(null))
        // A second desktop reads data.json rather than importing again, so the item ids match and
        // nothing is duplicated.
        assertEquals(first.map { it.id }, desktopItems().map { it.id })
    }

    @Test
    fun `context menus create a folder, add a server through the form and delete a world with its save`() {
        val mc = TestGame.start()
        writeWorld("w1", "My World")
        mc.openDesktop()

        // Option 0 of the empty-desktop menu opens the folder form.
        mc.contextMenu(400, 300, 0)
        repeat(12) { mc.key(259) }
        mc.type("Maps")
        mc.press("Создать")
        val folder = desktopItems().single { it.type == ItemType.FOLDER }
        // The folder takes the typed name and sits exactly at the right-clicked point.
        assertEquals(Triple("Maps", 400, 300), Triple(folder.name, folder.posX, folder.posY))

        mc.contextMenu(600, 120, 1)
        // x 427 is the horizontal centre of the 854-px screen. The click lands on the form before
        // the address is typed.
        mc.click(427, 248)
        mc.type("127.0.0.1:3")
        mc.press("Add")
        val server = desktopItems().single { it.type == ItemType.SERVER }
        // The server gets the name "New Server", the typed address, and the right-clicked point as
        // its position.
        assertEquals(listOf("New Server", "127.0.0.1:3", 600, 120), listOf(server.name, server.serverAddress, server.posX, server.posY))

        // The world sits at the first import cell (60, 90); its menu is Play, Choose size, Edit, Delete world.
        mc.contextMenu(70, 100, 3)
        assertTrue(desktopItems().none { it.type == ItemType.WORLD })
        assertFalse(File(TestGame.dir, "saves/w1").exists())
        // The deleted folder name is recorded in removed_worlds.txt, which later imports consult
        // to keep the world out.
        assertEquals("w1", TestGame.config("removed_worlds.txt").readText().trim())

        // An imported server's new address goes to servers.dat too, so the next import adds no second icon. Alpha
        // takes the third root cell (230, 90); its menu is Connect, Choose size, Edit, Delete.
        writeServers("Alpha" to "127.0.0.1:1")
        mc.openDesktop()
        // Option 2 is Edit. The same centre click and typing then replace the address.
        mc.contextMenu(240, 100, 2)
        mc.click(427, 248)
        repeat(12) { mc.key(259) }
        mc.type("127.0.0.1:4")
        mc.press("Save")
        mc.openDesktop()
        assertEquals(listOf("127.0.0.1:4"), desktopItems().filter { it.name == "Alpha" }.map { it.serverAddress })
        // servers.dat ends up with one entry holding the new address.
        assertEquals(listOf("127.0.0.1:4"), serversDat().map { it.getStringOr("ip", "") })
    }

    @Test
    fun `dragging snaps to the grid, a drop on a folder moves the item in, the folder opens and Escape leaves`() {
        val mc = TestGame.start()
        writeDesktop(
            DesktopItem(id = "f", name = "Folder", type = ItemType.FOLDER, posX = 304, posY = 208, folderStyle = 5),
            DesktopItem(id = "s", name = "Alpha", type = ItemType.SERVER, serverAddress = "127.0.0.1:1", posX = 64, posY = 96),
        )
        mc.gui.setScreen(DesktopScreen(null))

        // The grab point is 10,10 inside the icon and the offset is kept, so the raw top-left is
        // 203,247. That snaps to the nearest multiples of 16, 208,240.
        mc.drag(74, 106, 213, 257)
        assertEquals(208 to 240, desktopItems().single { it.id == "s" }.let { it.posX to it.posY })

        // The drop point 336,240 is inside the folder's icon at 304,208. The server gets parentId
        // "f" and a new position, 145,90, inside the folder.
        mc.drag(218, 250, 336, 240)
        val moved = desktopItems().single { it.id == "s" }
        assertEquals(Triple("f", 145, 90), Triple(moved.parentId, moved.posX, moved.posY))

        // A double click opens the folder. Its view shows a Back button, and Escape closes only
        // the folder, not the desktop.
        repeat(2) { mc.click(336, 240) }
        assertTrue(mc.buttons().any { it.message.string == "Back" }, "inside the folder")
        mc.key(ESCAPE)
        assertTrue(mc.buttons().none { it.message.string == "Back" }, "back at the root")
        assertInstanceOf(DesktopScreen::class.java, mc.gui.screen())
    }

    @Test
    fun `server detail connects, a world launches and a created world is placed where clicked`() {
        val mc = TestGame.start()
        writeWorld("w1", "My World")
        // A leftover session.lock must be gone once the world has launched.
        File(TestGame.dir, "saves/w1/session.lock").writeText("lock")
        writeDesktop(
            DesktopItem(id = "s", name = "Alpha", type = ItemType.SERVER, serverAddress = "127.0.0.1:1", posX = 64, posY = 96),
            DesktopItem(id = "w", name = "My World", type = ItemType.WORLD, worldFolder = "w1", posX = 304, posY = 208),
        )
        mc.gui.setScreen(DesktopScreen(null))

        // A single click on the server opens its detail panel.
        mc.click(74, 106)
        // The detail panel (188x220) is centred; its Connect button (100x22) sits 16 px above its bottom edge.
        mc.click(427, 130 + 220 - 16 - 11)
        assertInstanceOf(ConnectScreen::class.java, mc.gui.screen())
        assertEquals("Connecting to 127.0.0.1:1", mc.gui.screen().title.string)

        mc.gui.setScreen(DesktopScreen(null))
        // A double click on the world icon launches it, and the queued tasks run the launch.
        repeat(2) { mc.click(314, 218) }
        mc.runAllTasks()
        assertEquals("Playing My World", mc.gui.screen().title.string)
        assertFalse(File(TestGame.dir, "saves/w1/session.lock").exists())

        mc.key(ESCAPE)
        mc.runAllTasks()
        mc.contextMenu(500, 300, 2)
        // Option 2 of the empty-desktop menu opens world creation, and Create starts the new world
        // at once.
        mc.press("Create")
        assertEquals("Playing New World", mc.gui.screen().title.string)
        mc.key(ESCAPE)
        mc.runAllTasks()
        val created = desktopItems().single { it.worldFolder == "New World" }
        // After leaving the world, the created save gets an icon at the point where the menu was
        // opened.
        assertEquals(500 to 300, created.posX to created.posY)
    }

    @Test
    fun `dock buttons refresh, add a clock, open gallery, settings, mods, account, customize and menu`() {
        val mc = TestGame.start()
        writeServers("Alpha" to "127.0.0.1:1")
        mc.openDesktop()
        // The instance is kept so that each closed panel and sub-screen can be checked to return
        // to this same desktop.
        val desktop = mc.gui.screen()

        writeServers("Alpha" to "127.0.0.1:1", "Beta" to "127.0.0.1:2")
        mc.clickDock(ButtonId.REFRESH)
        // Refresh imports the newly written server without reopening the desktop.
        assertTrue(desktopItems().any { it.name == "Beta" })
        mc.clickDock(ButtonId.CLOCK)
        assertEquals("clock", desktopItems().single { it.type == ItemType.WIDGET }.widgetType)

        mc.clickDock(ButtonId.GALLERY)
        // 0x0B1424 at 5,5 is the gallery's backdrop, the same colour the title screen's gallery
        // draws.
        assertEquals(0x0B1424, mc.frame().rgb(5, 5))
        mc.key(ESCAPE)
        assertSame(desktop, mc.gui.screen())

        // Each of these dock buttons opens its screen, and that screen's Done button returns to
        // the same desktop object.
        for ((id, type) in listOf(ButtonId.SETTINGS to OptionsScreen::class.java, ButtonId.MODS to ModsScreen::class.java,
                ButtonId.ACCOUNT to AccountScreen::class.java)) {
            mc.clickDock(id)
            assertInstanceOf(type, mc.gui.screen())
            mc.press("Done")
            assertSame(desktop, mc.gui.screen())
        }

        mc.clickDock(ButtonId.CUSTOMIZE)
        // Customize panel (340 wide, 18 from the top on 854x480): the Vanilla style card is at 279..419 x 76..116.
        mc.click(349, 96)
        mc.key(ESCAPE)
        // Escape closes the panel and writes the chosen style to taskbar.json.
        assertTrue(TestGame.config("taskbar.json").readText().contains("\"style\":\"VANILLA\""))
        // Dock buttons are found by their display label. MENU leads back to the title screen.
        mc.press(TaskbarConfig.displayLabel(ButtonId.MENU))
        assertInstanceOf(TitleScreen::class.java, mc.gui.screen())
    }

    @Test
    fun `desktop data - version 1 sizes and styles are migrated, origin items placed, removed worlds stay out`() {
        val mc = TestGame.start()
        writeWorld("gone", "Gone")
        writeWorld("kept", "Kept")
        TestGame.config("").mkdirs()
        // The trailing blank lines in the file must not count as removed world names.
        TestGame.config("removed_worlds.txt").writeText("gone\n\n")
        // With no data_version.txt beside data.json, the items go through the version 1 migration.
        TestGame.config("data.json").writeText(Gson().toJson(listOf(
            DesktopItem(id = "a", name = "A", type = ItemType.SERVER, posX = 0, posY = 0, size = 0),
            DesktopItem(id = "b", name = "B", type = ItemType.FOLDER, posX = 200, posY = 200, size = 2, folderStyle = 17),
            DesktopItem(id = "c", name = "Clock", type = ItemType.WIDGET, widgetType = "clock", posX = 300, posY = 300,
                size = 7, clockFormat = 5),
        )))
        mc.openDesktop()

        val items = desktopItems().associateBy { it.id }
        // An item at 0,0 moves to the first import cell, 60,90, and its size 0 migrates to 1.
        assertEquals(listOf(60, 90, 1), items.getValue("a").let { listOf(it.posX, it.posY, it.size) })
        // Size 2 moves up to 3, and folder style 17 wraps to 1.
        assertEquals(3 to 1, items.getValue("b").let { it.size to it.folderStyle })
        assertEquals(0, items.getValue("c").clockFormat)
        // A clock's clockSize is set to its migrated size, and the format 5 becomes 0.
        assertEquals(items.getValue("c").size, items.getValue("c").clockSize)
        assertEquals(listOf("Kept"), items.values.filter { it.type == ItemType.WORLD }.map { it.name })
        // Once migrated, the data is marked as version 2.
        assertEquals("2", TestGame.config("data_version.txt").readText())
    }

    @Test
    fun `deleting a server removes every servers dat entry with its address and keeps the others whole`() {
        val mc = TestGame.start()
        // Two entries share an address under different names, and every entry has an icon, so the
        // check covers more than names and addresses.
        writeServers("Alpha" to "127.0.0.1:1", "Beta" to "127.0.0.1:2", "Alpha again" to "127.0.0.1:1", icon = "aWNvbg==")
        mc.openDesktop()
        // Alpha is at the first import cell (60, 90); a server's menu is Connect, Choose size, Edit, Delete.
        mc.contextMenu(70, 100, 3)
        val left = serversDat()
        assertEquals(listOf("Beta"), left.map { it.getStringOr("name", "") })
        // The remaining entry still carries its icon, so the rewrite keeps fields other than name
        // and address.
        assertEquals(listOf("127.0.0.1:2", "aWNvbg=="), listOf(left[0].getStringOr("ip", ""), left[0].getStringOr("icon", "")))
        assertTrue(desktopItems().none { it.name == "Alpha" })
    }

    @Test
    fun `imports - every imported server and world gets a cell of its own`() {
        val mc = TestGame.start()
        writeServers("Alpha" to "localhost:5", "Beta" to "localhost:6")
        writeWorld("w1", "My World")
        mc.openDesktop()
        val cells = desktopItems().map { it.posX to it.posY }
        // The message lists the positions so that a collision shows which cells were shared.
        assertEquals(3, cells.toSet().size, "icons at $cells")
    }
}
