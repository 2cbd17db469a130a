package com.galtafen

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.File
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerStatusPinger
import net.minecraft.network.chat.Component
import net.minecraft.server.network.EventLoopGroupHolder

class DesktopScreen(private val parent: Screen? = null) : Screen(Component.translatable("galtafen.desktop")) {

    private var contextMenu: ContextMenu? = null
    /**
     * null means the root desktop. Escape navigates back to it.
     */
    private var currentFolderId: String? = null

    /* ──  Background gallery state  ──────────────────────────── */
    private var isBackgroundGalleryOpen = false
    private lateinit var backgroundManager: BackgroundManager

    /* ──   Taskbar customize modal state  ─────────────────── */
    private var isTaskbarCustomizeOpen = false

    /* ──   Folder icon picker modal state  ──────────────────── */
    private var isFolderIconPickerOpen = false

    /* ──   Size picker modal state  ───────────────────────────── */
    private var isSizePickerOpen = false

    private val items: MutableList<DesktopItem> = mutableListOf()

    /* ──  Persistence for removed worlds  ───────────────── */
    private val removedWorlds = mutableSetOf<String>()

    /* ──  Live server favicons  ──────────────────────── */

    /**
     * Live favicon cache for server cards, filled via [ServerStatusPinger].
     * Key: normalized server address.
     */
    private val liveFaviconBytes = mutableMapOf<String, ByteArray?>()

    /** Transient ping helper for desktop server-card favicon refresh. */
    private var serverListPinger: ServerStatusPinger? = null
    /**
     * Normalized addresses with a ping in flight. Entries are removed only through
     * runOnRenderThread.
     */
    private val pendingPingAddresses = mutableSetOf<String>()

    /** Vanilla buttons added to the taskbar. */
    private val taskbarButtons = mutableListOf<Button>()

    /** Ping a server for favicon directly. */
    private fun pingServerForFavicon(item: DesktopItem) {
        val addr = item.serverAddress ?: return
        if (addr.isBlank()) return
        val cacheKey = normalizeServerAddress(addr)
        if (cacheKey in pendingPingAddresses) return
        val mc = minecraft ?: return
        val pinger = serverListPinger ?: return
        // The key is reserved only after every early return, so a skipped call never leaves a
        // stale pending entry.
        pendingPingAddresses.add(cacheKey)

        val tempInfo = ServerData(item.name, addr.trim(), ServerData.Type.OTHER)
        val startTime = System.currentTimeMillis()

        val onFaviconReceived = Runnable {
            // The icon is copied on the ping thread, then copied again for the cache, so the cache
            // and scheduleServerIconSync never hold the same array.
            val bytes = tempInfo.iconBytes?.copyOf()
            runOnRenderThread {
                liveFaviconBytes[cacheKey] = bytes?.copyOf()
                scheduleServerIconSync(addr, bytes)
            }
        }

        val onPingComplete = Runnable {
            runOnRenderThread {
                pendingPingAddresses.remove(cacheKey)
                val measured = System.currentTimeMillis() - startTime
                // A reported ping of 0 or less is replaced by wall time since startTime, which
                // also counts time spent queued on the executor.
                item.ping = if (tempInfo.ping > 0L) tempInfo.ping else measured
            }
        }

        // The ping runs off the render thread. Both callbacks hop back through runOnRenderThread
        // because they change screen state.
        PINGER_EXECUTOR.submit {
            try {
                pinger.pingServer(
                    tempInfo,
                    onFaviconReceived,
                    onPingComplete,
                    EventLoopGroupHolder.remote(mc.options.useNativeTransport())
                )
            } catch (e: Exception) {
                println("[GaltaFen] Failed to ping $addr for favicon: ${e.message}")
                // Releases the key when pingServer throws, so a later call can try this address
                // again.
                runOnRenderThread { pendingPingAddresses.remove(cacheKey) }
            }
        }
    }

    private fun goToRoot() {
        navigateToFolder(null)
    }

    private fun refreshUi() {
        rebuildDockWidgets()
    }

    override fun keyPressed(input: KeyEvent): Boolean {
        val keyCode = input.key()
        if (keyCode == 256) { // GLFW_KEY_ESCAPE
            // The order sets which overlay Escape closes first: the gallery, then the pickers,
            // then the taskbar modal, server detail, the context menu, and finally a folder. If
            // none is open, the key falls through to super.keyPressed.
            when {
                isBackgroundGalleryOpen -> {
                    isBackgroundGalleryOpen = false
                    return true
                }
                isFolderIconPickerOpen -> {
                    closeFolderIconPicker()
                    return true
                }
                isSizePickerOpen -> {
                    closeSizePicker()
                    return true
                }
                isTaskbarCustomizeOpen -> {
                    closeTaskbarCustomize()
                    return true
                }
                isServerDetailOpen() -> {
                    closeServerDetail()
                    return true
                }
                contextMenu != null -> {
                    hideContextMenu()
                    return true
                }
                currentFolderId != null -> {
                    goToRoot()
                    return true
                }
            }
        }
        if (keyCode == 294) { // GLFW_KEY_F5
            refreshServers()
            return true
        }
        return super.keyPressed(input)
    }

    override fun tick() {
        super.tick()
        serverListPinger?.tick()
        flushPendingIconSyncs()
    }

    override fun removed() {
        super.removed()
        // backgroundManager is lateinit, so disposing it before initialization would throw.
        if (::backgroundManager.isInitialized) {
            backgroundManager.dispose()
        }
        serverListPinger?.removeAll()
        // Clearing the pinger makes any later pingServerForFavicon call return early.
        serverListPinger = null
        clearServerIcons()
    }

    private fun getDataFile(): File {
        val path = minecraft?.gameDirectory
        // Falls back to the working directory when there is no client instance.
        val dir = if (path != null) File(path.toString()) else File(".")
        val root = File(dir, "config/galtafen")
        root.mkdirs()
        return File(root, "data.json")
    }

    /* ──  Data versioning for migration  ────────────── */

    private fun getDataVersionFile(): File {
        val path = minecraft?.gameDirectory
        val dir = if (path != null) File(path.toString()) else File(".")
        val root = File(dir, "config/galtafen")
        root.mkdirs()
        return File(root, "data_version.txt")
    }

    /**
     * Checks the persisted schema version and, if the data is on an older version,
     * migrates ALL loaded items in-memory to match the current schema.
     * Called from [loadDesktopData] after [items] is populated.
     *
     * @param wasExistingSave true if data.json already existed before this load
     *        (false = first-ever install with no saved data → write version file only).
     */
    private fun migrateDataIfNeeded(wasExistingSave: Boolean) {
        val versionFile = getDataVersionFile()
        val savedVersion = if (versionFile.exists()) {
            versionFile.readText().trim().toIntOrNull() ?: 1
        } else 1

        // A missing or unparseable marker counts as version 1, so migration runs.
        if (savedVersion >= 2) return // already up-to-date

        if (wasExistingSave) {
            // ── Migrate from version 1 (or unknown/missing) → version 2 ──
            for (item in items) {
                // Size: legacy codes 0-2 are mapped to the current 0-3 range
                if (item.size in 0..2) {
                    item.size = DesktopItemSizes.migrateLegacySize(item.size)
                } else if (item.size !in 0..3) {
                    // Size 3 is kept as is. Anything outside 0..3 falls back to 2.
                    item.size = 2
                }

                // Clock widget: copy shared size to the dedicated clockSize field
                if (item.type == DesktopItem.ItemType.WIDGET && item.widgetType == "clock") {
                    item.clockSize = item.size
                }

                // folderStyle: normalize legacy values
                item.folderStyle = FolderIcons.normalizeStyle(item.folderStyle)
            }
            // Saving also writes the version marker
            saveDesktopData()
        } else {
            // Write version marker only (first install, no items to migrate)
            versionFile.writeText("2")
        }
    }

    private fun saveDesktopData() {
        try {
            val gson = GsonBuilder().setPrettyPrinting().create()
            val json = gson.toJson(items)
            val file = getDataFile()
            file.parentFile?.mkdirs()
            file.writeText(json)
            // Ensure version marker is present
            getDataVersionFile().writeText("2")
        } catch (e: Exception) {
            println("Failed to save desktop: ${e.message}")
        }
    }

    /* ──  Persistence for removed local worlds  ────────────── */

    private fun getRemovedWorldsFile(): File {
        val path = minecraft?.gameDirectory
        val dir = if (path != null) File(path.toString()) else File(".")
        val root = File(dir, "config/galtafen")
        root.mkdirs()
        return File(root, "removed_worlds.txt")
    }

    private fun loadRemovedWorlds() {
        try {
            val f = getRemovedWorldsFile()
            if (f.exists()) {
                // The set is cleared only when the file exists. Otherwise the in-memory entries
                // are kept.
                removedWorlds.clear()
                // Blank lines are dropped, and duplicate lines collapse in the set.
                f.readLines().filter { it.isNotBlank() }.forEach { removedWorlds.add(it) }
            }
        } catch (_: Exception) {}
    }

    private fun saveRemovedWorlds() {
        try {
            getRemovedWorldsFile().writeText(removedWorlds.joinToString("\n"))
        } catch (_: Exception) {}
    }

    private fun loadDesktopData() {
        try {
            val file = getDataFile()
            if (file.exists()) {
                val gson = Gson()
                val loaded: List<DesktopItem> = gson.fromJson(
                    file.readText(),
                    object : TypeToken<MutableList<DesktopItem>>() {}.type,
                )
                items.clear()
                // The loop below changes these same objects, so its fixes also apply to items.
                items.addAll(loaded)
                // Fix items that have default position (0,0) — give them a reasonable spot
                for ((idx, item) in loaded.withIndex()) {
                    if (item.posX <= 0 && item.posY <= 0) {
                        // Items still at or before the origin go into a six-column grid by list
                        // index. Index 7 lands at x = 60 + 1*85 = 145 and y = 90 + 1*95 = 185.
                        item.posX = 60 + (idx % 6) * 85
                        item.posY = 90 + (idx / 6) * 95
                    }
                    // Migrate folders: assign a deterministic default style if none set
                    if (item.type == DesktopItem.ItemType.FOLDER && item.folderStyle == 0) {
                        // Kotlin's % keeps the sign of hashCode(), so adding 16 and taking % 16
                        // again gives 0..15. For example, -5 % 16 = -5, then (-5 + 16) % 16 = 11.
                        item.folderStyle = ((item.id.hashCode() % 16) + 16) % 16
                    }
                    // Migrate clock widgets: ensure clockFormat is 0 or 1
                    if (item.type == DesktopItem.ItemType.WIDGET && item.widgetType == "clock") {
                        // Only 0 and 1 are valid clock formats. Anything else resets to 0.
                        if (item.clockFormat !in 0..1) {
                            item.clockFormat = 0
                        }
                    }
                    // Ensure size is always 0-3 (all types)
                    if (item.size !in 0..3) {
                        item.size = 2
                    }
                    // Migrate clock widget: copy shared size to dedicated clockSize
                    if (item.type == DesktopItem.ItemType.WIDGET && item.widgetType == "clock") {
                        // Runs after the size clamp, so clockSize is always within 0..3.
                        item.clockSize = item.size
                    }
                    // Normalize folder icon style
                    item.folderStyle = FolderIcons.normalizeStyle(item.folderStyle)
                }

                // ── Schedule data migration (after desktop data is loaded) ──
                migrateDataIfNeeded(wasExistingSave = true)
                // Load persisted removed worlds before importing
                loadRemovedWorlds()
                importExistingServers()
                importExistingWorlds()

                // Sync server pings from the server list
                syncPingsFromServerList()
            }
        } catch (e: Exception) {
            println("No previous desktop data or load failed: ${e.message}")
            // Unreadable data leaves the desktop empty. data.json itself is not touched here.
            items.clear()
        }

        // Load removed worlds even if the desktop data file doesn't exist yet.
        loadRemovedWorlds()

        // No data.json: write the version marker only.
        if (!getDataFile().exists()) {
            migrateDataIfNeeded(wasExistingSave = false)
        }
    }

    private fun addVanillaButton(button: Button) {
        taskbarButtons.add(button)
        addRenderableWidget(button)
    }

    /**
     * Lightweight context menu — just a list of labeled, clickable options
     * rendered at a fixed screen position with a semi-transparent background.
     */
    class ContextMenu(
        private val x: Int,
        private val y: Int,
        private val options: List<Option>,
    ) {
        data class Option(
            val label: String,
            val action: () -> Unit,
            val danger: Boolean = false,
        )

        val menuOptionHeight = 18
        val menuPadding = 4
        val menuWidth = 450

        val menuX: Int get() = x
        val menuY: Int get() = y
        val menuOptions: List<Option> get() = options

        fun render(context: GuiGraphicsExtractor, font: Font, mouseX: Double, mouseY: Double) {
            // ── Background only — option text is drawn by renderText
            val totalH = options.size * menuOptionHeight + menuPadding * 2

            // Background and outline
            context.fill(x, y, x + menuWidth, y + totalH, 0xEE1F1F2E.toInt())
            context.outline(x, y, menuWidth, totalH, 0xFF4A90D9.toInt())

            val hoveredIndex = getHoveredIndex(mouseX, mouseY)

            options.forEachIndexed { i, opt ->
                val oy = y + menuPadding + i * menuOptionHeight
                val isHovered = i == hoveredIndex

                if (isHovered) {
                    context.fill(x + 2, oy, x + menuWidth - 2, oy + menuOptionHeight, 0x664A90D9.toInt())
                }

                // Option marker bar
                val barColor = when {
                    // Danger color wins over the hover color.
                    opt.danger -> 0xFFFF5555.toInt()
                    isHovered -> 0xFF4A90D9.toInt()
                    else -> 0xFFAAAAAA.toInt()
                }
                context.fill(x + 5, oy + 3, x + 8, oy + menuOptionHeight - 3, barColor)
            }
        }

        /**
         * Renders the title and the option text.
         */
        fun renderText(context: GuiGraphicsExtractor, font: Font, title: String) {
            // The title sits 12 px above the menu. A blank title falls back to the translated
            // desktop name.
            context.text(font, Component.literal(title.ifBlank { Component.translatable("galtafen.desktop").string }), x + 8, y - 12, 0xFFFFFFFF.toInt())
            options.forEachIndexed { i, opt ->
                val oy = y + menuPadding + i * menuOptionHeight + 4
                val textColor = if (opt.danger) 0xFFFF8888.toInt() else 0xFFFFFFFF.toInt()
                context.text(font, Component.literal(opt.label), x + 14, oy, textColor)
            }
        }

        private fun getHoveredIndex(mouseX: Double, mouseY: Double): Int {
            if (mouseX < x || mouseX > x + menuWidth) return -1
            val relY = (mouseY - y - menuPadding).toInt()
            if (relY < 0) return -1
            // Row index comes from the offset past the top padding. For example, relY 20 / 18 =
            // row 1. Points in the bottom padding or outside the width return -1.
            val idx = relY / menuOptionHeight
            return if (idx in options.indices) idx else -1
        }

        /**
         * Returns true only when an option was hit. Closing the menu is left to the caller.
         */
        fun handleClick(mouseX: Double, mouseY: Double): Boolean {
            val idx = getHoveredIndex(mouseX, mouseY)
            if (idx >= 0) {
                options[idx].action()
                return true
            }
            return false
        }
    }

    companion object
}
