package com.galtafen

import com.galtafen.DesktopScreen.DesktopItem.ItemType
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.ConnectScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.resolver.ServerAddress
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.NbtIo
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier

/**
 * Nested folders hold only direct children: `deleteItem` removes items whose `parentId` equals the
 * folder's id, and deeper descendants are not removed.
 */
class DesktopScreen(private val parent: TitleScreen?) : Screen(null) {

    private val items: MutableList<DesktopItem> = mutableListOf()
    private var currentFolderId: String? = null
    private var selectedId: String? = null
    private var lastRefreshTime = 0L
    private var isAddingServer = false
    private var isAddingFolder = false
    private var editingItem: DesktopItem? = null
    private var nameField: EditBox? = null
    private var addressField: EditBox? = null
    private var addConfirmButton: Button? = null
    private var addCancelButton: Button? = null
    private var lastBackgroundClickX = 0
    private var lastBackgroundClickY = 0
    // Pending world creation position — set right before opening CreateWorldScreen
    private var pendingWorldCreationX: Int? = null
    private var pendingWorldCreationY: Int? = null
    private var pendingWorldParentId: String? = null
    private val removedWorlds: MutableSet<String> = mutableSetOf()
    private val worldIconCache: MutableMap<String, Identifier> = mutableMapOf()
    private val pendingPingAddresses: MutableSet<String> = mutableSetOf()

    /**
     * Builds a throwaway `ServerData` entry from the item, so connecting does not go through the
     * vanilla server list.
     */
    private fun connectToServer(item: DesktopItem) {
        val address = item.serverAddress ?: return
        val serverData = ServerData(item.name, address, ServerData.Type.OTHER)
        ConnectScreen.startConnecting(this, minecraft!!, ServerAddress.parseString(address), serverData, false, null)
    }

    /**
     * The title screen is set before `execute` so this screen is gone when the world opens, and is
     * also where a failed open ends up.
     */
    private fun launchWorld(item: DesktopItem) {
        val worldFolder = item.worldFolder ?: return
        val mc = minecraft ?: return
        hideContextMenu()
        mc.gui.setScreen(TitleScreen(false))
        mc.execute {
            try {
                // Delete the world's session.lock before opening it
                try {
                    val runDir = mc.gameDirectory
                    val sessionLockPath = java.nio.file.Paths.get(runDir.toString(), "saves", worldFolder, "session.lock")
                    if (java.nio.file.Files.exists(sessionLockPath)) {
                        java.nio.file.Files.deleteIfExists(sessionLockPath)
                    }
                } catch (_: Exception) {}
                mc.createWorldOpenFlows().openWorld(worldFolder) {}
            } catch (e: Exception) {
                e.printStackTrace()
                mc.gui.setScreen(TitleScreen(false))
            }
        }
    }

    /**
     * Rewrites servers.dat, keeping only entries whose "ip" differs exactly from the address.
     * Every duplicate match is dropped. Entries without "ip" read as "" and are kept unless the
     * address itself is "".
     */
    private fun removeServerFromVanilla(address: String?) {
        address ?: return
        try {
            val runDir = minecraft?.gameDirectory ?: return
            val serversPath = java.nio.file.Paths.get(runDir.toString(), "servers.dat")
            if (!java.nio.file.Files.exists(serversPath)) return
            val nbt = NbtIo.read(serversPath) ?: return
            val servers = nbt.getListOrEmpty("servers")
            val newServers = ListTag()
            for (i in 0 until servers.size) {
                val server = servers.getCompoundOrEmpty(i)
                if (server.getStringOr("ip", "") != address) {
                    newServers.add(server)
                }
            }
            nbt.put("servers", newServers)
            NbtIo.write(nbt, serversPath)
        } catch (e: Exception) {
            println("Failed to remove server $address from servers.dat: ${e.message}")
        }
    }

    private fun deleteItem(item: DesktopItem) {
        // Only direct children of a folder are removed. Items nested deeper keep a `parentId` that
        // no longer exists.
        items.removeIf { it == item }
        if (item.type == ItemType.FOLDER) {
            items.removeIf { it.parentId == item.id }
        }
        if (item.type == ItemType.SERVER) {
            removeServerFromVanilla(item.serverAddress)
        }
        if (item.type == ItemType.WORLD) {
            val folder = item.worldFolder
            if (folder != null) {
                // The world is recorded as removed and saved before its files are deleted, so it
                // stays recorded even if the deletion below fails.
                removedWorlds.add(folder)
                saveRemovedWorlds()
                try {
                    val runDir = minecraft?.gameDirectory
                    if (runDir != null) {
                        val worldDir = java.nio.file.Paths.get(runDir.toString(), "saves", folder)
                        if (java.nio.file.Files.exists(worldDir)) {
                            java.nio.file.Files.walk(worldDir)
                                .sorted(java.util.Comparator.reverseOrder())
                                .forEach { java.nio.file.Files.deleteIfExists(it) }
                        }
                    }
                } catch (e: Exception) {
                    println("Failed to delete world save '$folder': ${e.message}")
                }
            }
        }
        selectedId = null
        hideContextMenu()
        saveDesktopData()
        refreshUi()
    }

    private fun openEditForm(item: DesktopItem) {
        hideContextMenu()
        // The add forms and the edit form share the same field and button references, so any open
        // form is torn down first.
        if (isAddingServer) cancelAddServer()
        if (isAddingFolder) cancelAddFolder()
        editingItem = item
        val fieldWidth = 200
        val fieldHeight = 20
        // Centers the 200-wide field. The two 95-wide buttons plus a 10px gap span the same 200px.
        val fieldX = width / 2 - 100
        val startY = height / 2 - 30
        nameField = EditBox(font, fieldX, startY, fieldWidth, fieldHeight, Component.literal("Name"))
        nameField!!.value = item.name
        addRenderableWidget(nameField!!)
        if (item.type == ItemType.SERVER) {
            addressField = EditBox(font, fieldX, startY + 28, fieldWidth, fieldHeight, Component.literal("Address"))
            addressField!!.value = item.serverAddress ?: ""
            addRenderableWidget(addressField!!)
        }
        // Server items have a second field, so the buttons sit one row lower.
        val buttonY = if (item.type == ItemType.SERVER) startY + 60 else startY + 30
        addConfirmButton = Button.builder(Component.literal("Save")) { confirmEdit() }
            .bounds(width / 2 - 100, buttonY, 95, 20).build()
        addRenderableWidget(addConfirmButton!!)
        addCancelButton = Button.builder(Component.literal("Cancel")) { cancelEdit() }
            .bounds(width / 2 + 5, buttonY, 95, 20).build()
        addRenderableWidget(addCancelButton!!)
        setFocused(nameField)
    }

    private fun confirmEdit() {
        val item = editingItem ?: return
        val name = nameField?.value
        // A blank name keeps the old one. The address is stored as typed, even when blank.
        item.name = if (name.isNullOrBlank()) item.name else name
        if (item.type == ItemType.SERVER && addressField != null) {
            item.serverAddress = addressField!!.value
        }
        saveDesktopData()
        cancelEdit()
        refreshUi()
    }

    private fun cancelEdit() {
        editingItem = null
        nameField?.let { removeWidget(it) }
        addressField?.let { removeWidget(it) }
        addConfirmButton?.let { removeWidget(it) }
        addCancelButton?.let { removeWidget(it) }
        // References are cleared so the next `openEditForm` or `confirmEdit` cannot act on removed
        // widgets.
        nameField = null
        addressField = null
        addConfirmButton = null
        addCancelButton = null
    }

    private fun createFolder() {
        val count = items.count { it.parentId == currentFolderId && it.type == ItemType.FOLDER }
        val folder = DesktopItem(
            name = Component.translatable("galtafen.default_folder").string,
            type = ItemType.FOLDER,
            parentId = currentFolderId,
            x = lastBackgroundClickX,
            y = lastBackgroundClickY,
            gridX = count % 16,
            gridY = 2
        )
        items.add(folder)
        hideContextMenu()
        saveDesktopData()
        refreshUi()
    }

    private fun createServerApp() {
        val item = DesktopItem(
            name = "New Server",
            type = ItemType.SERVER,
            serverAddress = "",
            parentId = currentFolderId
        )
        items.add(item)
        hideContextMenu()
        saveDesktopData()
        refreshUi()
    }

    private fun addClockWidget() {
        val clockCount = items.count { it.widgetType == "clock" }
        items.add(DesktopItem(
            name = "Clock",
            type = ItemType.WIDGET,
            x = 100 + (clockCount % 5) * 80,
            y = 100 + (clockCount / 5) * 80,
            gridY = 1,
            widgetType = "clock",
            unused2 = 0
        ))
        hideContextMenu()
        saveDesktopData()
    }

    private fun createNewWorld() {
        hideContextMenu()
        pendingWorldCreationX = lastBackgroundClickX
        pendingWorldCreationY = lastBackgroundClickY
        pendingWorldParentId = currentFolderId
        // The position is also written to disk, so it outlives these fields once
        // `CreateWorldScreen` replaces this screen.
        savePendingWorldPos()
        CreateWorldScreen.openFresh(minecraft!!) {
            minecraft?.gui?.setScreen(this)
        }
    }

    // File holding the pending world position
    private fun getPendingWorldPosFile(): java.io.File {
        val runDir = minecraft?.gameDirectory
        // With no game instance yet, the working directory is used as the base.
        val baseDir = if (runDir != null) java.io.File(runDir.toString()) else java.io.File(".")
        val dir = java.io.File(baseDir, "config/galtafen")
        dir.mkdirs()
        return java.io.File(dir, "pending_world_pos.txt")
    }

    private fun savePendingWorldPos() {
        try {
            val x = pendingWorldCreationX ?: lastBackgroundClickX
            val y = pendingWorldCreationY ?: lastBackgroundClickY
            val parent = pendingWorldParentId ?: ""
            // Format is "x,y,parent". A null parent is written as an empty third part.
            getPendingWorldPosFile().writeText("$x,$y,$parent")
        } catch (_: Exception) {}
    }

    private fun loadAndConsumePendingWorldPos(): Triple<Int, Int, String?>? {
        return try {
            val f = getPendingWorldPosFile()
            if (!f.exists()) return null
            val text = f.readText().trim()
            val parts = text.split(",")
            // The file is deleted once read, even if its content is malformed, so a position is
            // used at most once.
            f.delete()
            if (parts.size >= 2) {
                // Unparsable coordinates fall back to 60 and 80, and a blank parent means top
                // level. For example, "120,45," gives (120, 45, null).
                Triple(parts[0].toIntOrNull() ?: 60, parts[1].toIntOrNull() ?: 80, if (parts.size >= 3 && parts[2].isNotBlank()) parts[2] else null)
            } else null
        } catch (_: Exception) { null }
    }

    private val refreshCooldownMs = 10_000L
    private fun refreshServers() {
        val now = System.currentTimeMillis()
        // Runs at most once every 10 seconds. The first call always runs because `lastRefreshTime`
        // starts at 0.
        if (now - lastRefreshTime < refreshCooldownMs) return
        lastRefreshTime = now

        clearServerIcons()
        worldIconCache.values.forEach {
            // Textures are released before the map is cleared, so they are freed rather than just
            // forgotten.
            minecraft?.textureManager?.release(it)
        }
        worldIconCache.clear()
        importExistingServers()
        importExistingWorlds()
        syncPingsFromServerList()
        items.forEach { item ->
            if (item.type == ItemType.SERVER) {
                val address = item.serverAddress ?: return@forEach
                if (address.isNotBlank()) {
                    scheduleServerIconSync(address, getFaviconBytesForAddress(address))
                    val key = normalizeServerAddress(address)
                    // Skips a new ping while one for the same normalized address is still pending.
                    if (!pendingPingAddresses.contains(key)) {
                        pingServerForFavicon(item)
                    }
                }
            } else if (item.type == ItemType.WORLD && item.worldFolder != null) {
                getWorldIcon(item.worldFolder!!)
            }
        }
    }

}
