/*
 * Draws a desktop-style screen with draggable icons for multiplayer servers, singleplayer worlds,
 * folders and clock widgets, and turns clicks on them into connecting, launching, editing or
 * deleting. All items sit in one flat list: a folder is an item whose id other items carry as
 * parentId, and only items whose parentId matches the viewed folder are drawn. The list is saved
 * to config/galtafen/data.json after changes and reloaded in init, which also merges in
 * servers.dat entries and save folders. Favicons and pings come from a background ping pool and
 * are handed back to the client thread, and every icon and the wallpaper becomes a dynamic texture
 * that is released before reuse.
 */
package com.galtafen

import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.mojang.blaze3d.platform.NativeImage
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.ConnectScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.gui.screens.options.OptionsScreen
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerList
import net.minecraft.client.multiplayer.ServerStatusPinger
import net.minecraft.client.multiplayer.resolver.ServerAddress
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.NbtIo
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier
import net.minecraft.server.network.EventLoopGroupHolder
import net.minecraft.world.level.storage.LevelSummary
import org.lwjgl.glfw.GLFW
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.net.UnknownHostException
import java.nio.file.Files
import java.nio.file.Paths
import java.time.LocalTime
import java.util.Comparator
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import javax.imageio.ImageIO

/**
 * Takes an optional title screen that the menu button returns to; without one, a new title screen
 * is built. refreshUi rebuilds the widgets, which runs init again, and init reloads the item list
 * from disk. That is why each changing action saves before it refreshes.
 */
class DesktopScreen(private val parent: TitleScreen? = null) :
    Screen(Component.translatable("galtafen.title")) {

    /**
     * One desktop entry of any kind, turned into JSON as-is by Gson for data.json. Fields a type
     * does not use stay at their defaults: a folder has no serverAddress, and only a world sets
     * worldFolder. The id links children to folders through parentId, and posX/posY are the screen
     * pixels of the icon's top-left corner, not grid slots.
     */
    data class DesktopItem(
        val id: String = UUID.randomUUID().toString(),
        var name: String,
        val type: ItemType,
        var serverAddress: String? = null,
        val serverName: String? = null,
        var parentId: String? = null,
        var posX: Int = 60,
        var posY: Int = 80,
        var ping: Long? = null,
        var folderStyle: Int = 0,
        var size: Int = 1,           // widget size steps 0..2 (clock)
        var widgetType: String? = null,
        var locked: Boolean = false,
        var clockSize: Int = 1, // 0 = small (56px), 1 = medium (72px), 2 = large (96px) - kept for compat with older saves
        var clockFormat: Int = 0,   // 0 = 24h, 1 = 12h AM/PM
        var worldFolder: String? = null   // directory name under saves/
    ) {
        /**
         * The type picks the icon drawer, the context-menu options and what a double click does.
         */
        enum class ItemType { SERVER, FOLDER, WIDGET, WORLD }
    }

    /**
     * Every item on every folder level; getCurrentItems filters out the visible subset on demand.
     * List order sets draw order, so later items are drawn on top, while clicks test items from
     * the front of the list.
     */
    private val items = mutableListOf<DesktopItem>()
    /**
     * Id of the folder being viewed, or null for the root. The items whose parentId matches it are
     * the ones drawn and clickable, and init adds a back button only when it is set.
     */
    private var currentFolderId: String? = null
    /**
     * Id of the highlighted item; background clicks, folder changes and deletion clear it.
     */
    private var selectedId: String? = null
    private var contextMenu: ContextMenu? = null
    /**
     * Heading drawn above the open menu; when it is blank, the generic desktop title is used at
     * draw time.
     */
    private var contextMenuTitle = ""
    /**
     * Base icon edge in pixels. It is used for every non-clock item, and also by findItemAt and by
     * the clamp in mouseReleased.
     */
    private val iconSize = 64
    private val iconSpacingX = 90
    private val iconSpacingY = 100
    private val startX = 40
    private val startY = 60
    private val iconsPerRow = 8

    /**
     * Time and id of the last left click on an item; a second click on the same id within 400 ms
     * counts as a double click and opens the item.
     */
    private var lastClickTime = 0L
    private var lastClickedId: String? = null

    /**
     * Together with refreshCooldownMs, this rate-limits refreshServers: a call less than 2500 ms
     * after the last accepted one returns without doing anything.
     */
    private var lastRefreshTime = 0L
    private val refreshCooldownMs = 2500L

    /**
     * Form flags and the shared form widgets below. The add-server, add-folder and edit forms all
     * keep their widgets in the same four fields, so opening one form first tears down whatever
     * another left, through cancelEdit or the matching cancel function.
     */
    private var isAddingServer = false
    private var isAddingFolder = false
    private var editingItem: DesktopItem? = null
    private var nameField: EditBox? = null
    private var addressField: EditBox? = null
    private var addConfirmButton: Button? = null
    private var addCancelButton: Button? = null

    /**
     * While true, the gallery replaces the drawing of the desktop, taskbar and menu, and
     * mouseClicked swallows every click.
     */
    private var isBackgroundGalleryOpen = false
    /**
     * File names offered in the gallery, always led by the entry "default", which stands for the
     * drawn grid.
     */
    private var galleryImages: List<String> = emptyList()
    private var currentBackgroundFilename: String? = null
    /**
     * Thumbnail texture ids keyed by background file name; refreshGallery releases and rebuilds
     * them each time it runs.
     */
    private val galleryThumbnails = mutableMapOf<String, Identifier>()
    /**
     * Entry highlighted by the first click in the gallery; a second click on the same entry
     * applies it and saves it.
     */
    private var pendingGallerySelection: String? = null

    /**
     * Last known cursor position, updated each frame and on each click, used for hover
     * highlighting in the context menu.
     */
    private var contextMenuMouseX = 0.0
    private var contextMenuMouseY = 0.0

    /**
     * Item held by the left button: startDragging sets it, mouseDragged moves it and mouseReleased
     * clears it. The offsets are the grab point inside the icon, so the icon does not jump to the
     * cursor.
     */
    private var draggedItem: DesktopItem? = null
    private var dragOffsetX = 0
    private var dragOffsetY = 0

    // Position where user right-clicked the background (where new items are placed)
    private var lastBackgroundClickX = 60
    private var lastBackgroundClickY = 80

    // If a new world creation is in progress, remember where to place it
    private var pendingWorldCreationX: Int? = null
    private var pendingWorldCreationY: Int? = null
    /**
     * Folder the new world should land in, captured along with the position; null means the root.
     */
    private var pendingWorldParentId: String? = null

    /**
     * World folder names the user deleted from the desktop. importExistingWorlds skips them, and
     * removed_worlds.txt keeps them across sessions.
     */
    private val removedWorlds = mutableSetOf<String>()

    /**
     * Texture ids keyed by server address and by world folder name. A cache hit skips all disk and
     * network work, so both caches are released and cleared whenever icons must be reloaded.
     */
    private val faviconCache = mutableMapOf<String, Identifier>()
    private val worldIconCache = mutableMapOf<String, Identifier>()
    /**
     * Pinger whose connections tick advances and removed drops.
     */
    private val statusPinger = ServerStatusPinger()
    /**
     * Five daemon threads that start pings, so starting a ping does not block the render thread,
     * and the threads do not keep the JVM alive.
     */
    private val pingThreadPool: ScheduledExecutorService = Executors.newScheduledThreadPool(
        5,
        ThreadFactoryBuilder().setNameFormat("GaltaFen Server Pinger #%d").setDaemon(true).build()
    )
    /**
     * Addresses already pinged since the caches were last cleared. pingServerForFavicon adds an
     * address before submitting, so repeated calls do not queue duplicate pings.
     */
    private val pingedThisSession = mutableSetOf<String>()

    /**
     * Registered wallpaper texture, or null when the grid background should be drawn.
     */
    private var customBackground: Identifier? = null

    /**
     * Returns the edge length used for drawing, labels and click boxes. Only clock widgets vary:
     * size is clamped to 0..2 first, so a stored 5 draws at 96 and -1 at 56. Every other item uses
     * iconSize (64).
     */
    private fun getItemDisplaySize(item: DesktopItem): Int {
        return if (item.type == DesktopItem.ItemType.WIDGET && item.widgetType == "clock") {
            // discrete clock sizes: 0=small(56), 1=medium(72), 2=large(96)
            when (item.size.coerceIn(0, 2)) {
                0 -> 56
                1 -> 72
                else -> 96
            }
        } else iconSize
    }

    /**
     * Runs on first display and again on every refreshUi, and it rebuilds all state from disk
     * before adding widgets.
     */
    override fun init() {
        super.init()
        // Loads data.json, which also imports servers and worlds. The two imports below repeat
        // this so that a missing data file still gets them; they add nothing that is already
        // tracked.
        loadDesktopData()
        importExistingServers()
        importExistingWorlds()     // pick up any worlds not tracked yet (also loads saved world icons)
        loadSavedBackground()

        // Releases every icon texture and forgets every ping, so the loop below registers icons
        // again and pings every server again on each init.
        faviconCache.values.forEach { id -> minecraft.textureManager?.release(id) }
        worldIconCache.values.forEach { id -> minecraft.textureManager?.release(id) }
        faviconCache.clear()
        worldIconCache.clear()
        pingedThisSession.clear()

        // Copies the pings stored in servers.dat onto matching items before any fresh ping
        // replaces them.
        syncPingsFromServerList()

        items.forEach { item ->
            if (item.type == DesktopItem.ItemType.SERVER) {
                val addr = item.serverAddress
                // A server whose address has not been pinged yet gets a ping, which also delivers
                // its favicon; otherwise the favicon stored in servers.dat is tried.
                if (!addr.isNullOrBlank() && !pingedThisSession.contains(addr)) {
                    pingServerForFavicon(item)
                } else {
                    getFaviconForAddress(addr ?: "")
                }
            } else if (item.type == DesktopItem.ItemType.WORLD) {
                item.worldFolder?.let { folder -> getWorldIcon(folder) }
            }
        }

        // The back button is added only inside a folder; the rebuild after entering or leaving a
        // folder adds or drops it.
        if (currentFolderId != null) {
            addRenderableWidget(
                Button.builder(Component.translatable("galtafen.back")) {
                    goToRoot()
                }.bounds(10, 3, 80, 20).build()
            )
        }

        // Quick-launch buttons along bottom taskbar
        val btnSize = 28
        val gap = 12
        val stripH = 40
        // Five 28-pixel buttons with 12-pixel gaps span 188 pixels, centred in the bottom 40-pixel
        // strip. On an 854-wide screen they start at x=333 and sit at height-34. extractBackground
        // repeats this arithmetic to place the hover labels, so the two must change together.
        val btnY = height - stripH / 2 - btnSize / 2
        val totalButtonsWidth = btnSize * 5 + gap * 4
        val startX = (width - totalButtonsWidth) / 2
        val menuX = startX
        val refreshX = startX + btnSize + gap
        val bgX = refreshX + btnSize + gap
        val clockX = bgX + btnSize + gap
        val settingsX = clockX + btnSize + gap

        // Menu button — returns to main menu
        addRenderableWidget(
            Button.builder(Component.literal("☰")) {
                minecraft.gui.setScreen(parent ?: TitleScreen(false))
            }.bounds(menuX, btnY, btnSize, btnSize).build()
        )
        // Refresh button — rescan worlds/servers
        addRenderableWidget(
            Button.builder(Component.literal("⟳")) {
                refreshServers()
            }.bounds(refreshX, btnY, btnSize, btnSize).build()
        )
        // Background gallery button
        addRenderableWidget(
            Button.builder(Component.literal("🖼")) {
                openBackgroundGallery()
            }.bounds(bgX, btnY, btnSize, btnSize).build()
        )
        // Add clock widget button
        addRenderableWidget(
            Button.builder(Component.literal("🕒")) {
                addClockWidget()
            }.bounds(clockX, btnY, btnSize, btnSize).build()
        )
        // Settings button — opens vanilla options
        addRenderableWidget(
            Button.builder(Component.literal("⚙")) {
                minecraft.gui.setScreen(OptionsScreen(this, minecraft.options, false))
            }.bounds(settingsX, btnY, btnSize, btnSize).build()
        )
    }

    /**
     * Items on the folder level being viewed; a null currentFolderId selects the root items, whose
     * parentId is null.
     */
    private fun getCurrentItems(): List<DesktopItem> {
        return items.filter { it.parentId == currentFolderId }
    }

    /**
     * Adds a SERVER item for each servers.dat entry whose ip is not already the serverAddress of a
     * desktop server, then saves. New items are laid out six per row, 85 by 95 pixels apart,
     * starting at (60,90), counting only the items added in this call: the seventh one lands at
     * (145,185). A stored ping above zero is copied; otherwise ping stays null.
     */
    private fun importExistingServers() {
        // Returns without saving when servers.dat is absent, tiny or unreadable.
        val list: ServerList = safeLoadServerList() ?: return

        val existingAddresses = items.filter { it.type == DesktopItem.ItemType.SERVER }
            .mapNotNull { it.serverAddress }
            .toSet()

        var added = 0
        for (i in 0 until list.size()) {
            val server = list.get(i)
            if (!existingAddresses.contains(server.ip)) {
                val idx = added
                val col = idx % 6
                val row = idx / 6
                items.add(
                    DesktopItem(
                        name = server.name ?: server.ip,
                        type = DesktopItem.ItemType.SERVER,
                        serverAddress = server.ip,
                        serverName = server.name,
                        posX = 60 + col * 85,
                        posY = 90 + row * 95,
                        ping = if (server.ping > 0) server.ping else null
                    )
                )
                added++
            }
        }
        saveDesktopData()
    }

    /**
     * Adds a WORLD item for each save folder that is neither tracked yet nor listed in
     * removedWorlds, using the same six-per-row layout as the server import, and registers the
     * world's icon. A failure while listing or summarizing saves counts as no worlds. It saves
     * only when something was added.
     */
    private fun importExistingWorlds() {
        val existingFolders = items.filter { it.type == DesktopItem.ItemType.WORLD }
            .mapNotNull { it.worldFolder }
            .toSet()

        val storage = minecraft.levelSource
        val summaries = try {
            val candidates = storage.findLevelCandidates()
            // get() blocks until the level summaries have loaded.
            storage.loadLevelSummaries(candidates).get()
        } catch (e: Exception) {
            emptyList<LevelSummary>()
        }

        var added = 0
        for (summary in summaries) {
            val folder = summary.levelId
            if (folder !in existingFolders && folder !in removedWorlds) {
                val idx = added
                val col = idx % 6
                val row = idx / 6

                val item = DesktopItem(
                    name = summary.levelName ?: folder,
                    type = DesktopItem.ItemType.WORLD,
                    posX = 60 + col * 85,
                    posY = 90 + row * 95,
                    worldFolder = folder
                )

                // A position saved to disk by createNewWorld wins over the in-memory one. Reading
                // the file deletes it, so only the first world found in this pass can take it. The
                // in-memory fields are used only when the file yields nothing, and they are
                // cleared once used.
                val pending = loadAndConsumePendingWorldPos()
                if (pending != null) {
                    item.posX = pending.first
                    item.posY = pending.second
                    pending.third?.let { item.parentId = it }
                } else if (pendingWorldCreationX != null && pendingWorldCreationY != null) {
                    item.posX = pendingWorldCreationX!!
                    item.posY = pendingWorldCreationY!!
                    pendingWorldCreationX = null
                    pendingWorldCreationY = null
                    if (pendingWorldParentId != null) {
                        item.parentId = pendingWorldParentId
                        pendingWorldParentId = null
                    }
                }

                items.add(item)
                getWorldIcon(folder)
                added++
            }
        }
        if (added > 0) saveDesktopData()
    }

    /**
     * Draws the whole screen in layers: wallpaper or grid, folder title bar, icons and labels,
     * taskbar, then the context menu with its text. The gallery comes last so it covers the rest.
     * It also records the cursor position for the menu's hover checks.
     */
    override fun extractBackground(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, a: Float) {
        contextMenuMouseX = mouseX.toDouble()
        contextMenuMouseY = mouseY.toDouble()

        // The grid is drawn whenever no wallpaper texture is registered. That includes a failed
        // load, where currentBackgroundFilename still names the file.
        val isDefault = (currentBackgroundFilename == "default" || currentBackgroundFilename == null) && customBackground == null
        if (isDefault || customBackground == null) {
            graphics.fill(0, 0, width, height, 0xFF162A3E.toInt())
            val gridColor = 0xFF2A4A6E.toInt()
            // A grid of one-pixel lines every 16 pixels.
            for (gx in 0 until width step 16) {
                graphics.fill(gx, 0, gx + 1, height, gridColor)
            }
            for (gy in 0 until height step 16) {
                graphics.fill(0, gy, width, gy + 1, gridColor)
            }
        } else {
            drawStretchedTexture(graphics, customBackground!!, 0, 0, width, height)
            if (currentFolderId != null) {
                // Translucent tint over the wallpaper while a folder is open.
                graphics.fill(0, 0, width, height, 0x22162A3E)
            }
        }

        if (currentFolderId != null && !isBackgroundGalleryOpen) {
            val folder = items.firstOrNull { it.id == currentFolderId }
            val folderName = folder?.name ?: Component.translatable("galtafen.default_folder").string

            graphics.fill(0, 0, width, 26, 0xAA2A4A6E.toInt())
            val title = "📁 $folderName"
            val tw = font.width(title)
            val tx = (width - tw) / 2
            drawTextWithShadow(graphics, font, Component.literal(title), tx, 6, 0xFFCCDDFF.toInt())

            drawStrokedRectangle(graphics, 4, 30, width - 8, height - 38, 0x442A4A6E)
        }

        if (!isBackgroundGalleryOpen) {
            val currentItems = getCurrentItems()
            for (item in currentItems) {
                val x = item.posX
                val y = item.posY
                drawItemIcon(graphics, item, x, y, mouseX, mouseY)
                // Clocks draw their own time text below the face instead of a name label.
                if (item.type != DesktopItem.ItemType.WIDGET || item.widgetType != "clock") {
                    drawItemLabel(graphics, item, x, y)
                }
            }
        }

        if (!isBackgroundGalleryOpen) {
            val stripH = 40
            val stripY = height - stripH
            graphics.fill(0, stripY, width, height, 0xFF0F1626.toInt())
            graphics.fill(0, stripY, width, stripY + 2, 0xFF2A3F5E.toInt())

            val btnSize = 28
            val gap = 12
            val btnY = stripY + (stripH - btnSize) / 2
            val totalButtonsWidth = btnSize * 5 + gap * 4
            val startX = (width - totalButtonsWidth) / 2
            val menuX = startX
            val refreshX = startX + btnSize + gap
            val bgX = refreshX + btnSize + gap
            val clockX = bgX + btnSize + gap
            val settingsX = clockX + btnSize + gap

            val hoverLabels = listOf(
                menuX to "galtafen.bottom.menu",
                refreshX to "galtafen.bottom.refresh",
                bgX to "galtafen.bottom.gallery",
                clockX to "galtafen.bottom.clock",
                settingsX to "galtafen.bottom.settings"
            )
            for ((bx, key) in hoverLabels) {
                // The hover range is inclusive at both ends, so it reaches one pixel past the
                // button's 28-pixel edge.
                if (mouseX in bx..(bx + btnSize) && mouseY in btnY..(btnY + btnSize)) {
                    val label = Component.translatable(key)
                    val tw = font.width(label)
                    val tx = bx + (btnSize - tw) / 2
                    drawTextWithShadow(graphics, font, label, tx, btnY - 12, 0xFFCCDDFF.toInt())
                }
            }
        }

        // ContextMenu.render draws only the panel and the hover bars. The title and option labels
        // are drawn here on top, each label at its row's y plus 4 pixels.
        contextMenu?.render(graphics, font, contextMenuMouseX, contextMenuMouseY)

        contextMenu?.let { menu ->
            val title = if (contextMenuTitle.isNotBlank()) contextMenuTitle
                        else Component.translatable("galtafen.desktop").string
            // The title sits 12 pixels above the menu panel.
            drawSimpleText(graphics, title, menu.menuX + 8, menu.menuY - 12, 0xFFFFFF)

            menu.menuOptions.forEachIndexed { i, opt ->
                val oy = menu.menuY + menu.menuPadding + i * menu.menuOptionHeight + 4
                drawSimpleText(graphics, opt.label, menu.menuX + 10, oy, 0xFFFFFF)
            }
        }

        if (isBackgroundGalleryOpen) {
            drawBackgroundGallery(graphics)
        }


    }

    /**
     * Draws the selection or hover box, four pixels larger than the item on every side, then hands
     * off to the drawer for the item's type. Only the box uses the display size; the server,
     * folder and world drawers always use iconSize. A WIDGET that is not a clock gets only the
     * box.
     */
    private fun drawItemIcon(graphics: GuiGraphicsExtractor, item: DesktopItem, x: Int, y: Int, mouseX: Int, mouseY: Int) {
        val size = getItemDisplaySize(item)
        val selected = item.id == selectedId
        val hover = mouseX in x..(x + size) && mouseY in y..(y + size)

        // Background box behind the icon, sized to the item
        val bgColor = when {
            selected -> 0x80FFFFFF.toInt()     // bright white when selected
            hover -> 0x40FFFFFF                // subtle white when hover
            else -> 0x20000000                 // faint background to emphasize outline
        }
        graphics.fill(x - 4, y - 4, x + size + 4, y + size + 4, bgColor)

        // Highlight outline around the selected item
        if (selected) {
            drawStrokedRectangle(graphics, x - 5, y - 5, size + 10, size + 10, 0xFFFFAA00.toInt())
        }

        when (item.type) {
            DesktopItem.ItemType.SERVER -> drawServerIcon(graphics, item, x, y)
            DesktopItem.ItemType.FOLDER -> drawFolderIcon(graphics, item, x, y)
            DesktopItem.ItemType.WIDGET -> {
                if (item.widgetType == "clock") {
                    drawClockWidget(graphics, item, x, y)
                }
            }
            DesktopItem.ItemType.WORLD -> {
                drawWorldIcon(graphics, item, x, y)
            }
        }
    }

    /**
     * Draws the cached or servers.dat favicon across the full 64-pixel square. When there is none,
     * or drawing it throws, the icon shows the first letter of the name in upper case, or S for an
     * empty name. The two outlines are drawn last so they frame either face.
     */
    private fun drawServerIcon(graphics: GuiGraphicsExtractor, item: DesktopItem, x: Int, y: Int) {
        val address = item.serverAddress ?: ""
        val texture = getFaviconForAddress(address)

        graphics.fill(x + 2, y + 2, x + iconSize - 2, y + iconSize - 2, 0xFF0F1626.toInt())

        var drewCustom = false
        if (texture != null) {
            try {
                val texW = 64
                val texH = 64
                drawTextureRegion(graphics, texture, x, y, 0f, 0f, iconSize, iconSize, texW, texH)
                drewCustom = true
            } catch (_: Exception) {
                // Render failed, fall back to the letter icon
            }
        }
        if (!drewCustom) {
            graphics.fill(x + 4, y + 4, x + iconSize - 4, y + iconSize - 4, 0xFF1E2A44.toInt())

            val letter = item.name.firstOrNull()?.uppercase() ?: "S"
            val tw = font.width(letter)
            val tx = x + (iconSize - tw) / 2
            val ty = y + (iconSize - 8) / 2 - 2
            drawTextWithShadow(graphics, font, Component.literal(letter), tx, ty, 0xFF9EC1FF.toInt())
        }

        drawStrokedRectangle(graphics, x + 1, y + 1, iconSize - 2, iconSize - 2, 0xFF4A6A9E.toInt())
        drawStrokedRectangle(graphics, x + 3, y + 3, iconSize - 6, iconSize - 6, 0xFF2A3F5E.toInt())
    }

    /**
     * Draws a folder holding a sheet of paper, built from filled rectangles: drop shadow, body,
     * tab, a white sheet with three grey lines, highlights and a dark edge. folderStyle % 4 picks
     * the palette; Kotlin keeps the sign, so a negative style such as -1 falls to the else branch
     * and draws purple.
     */
    private fun drawFolderIcon(graphics: GuiGraphicsExtractor, item: DesktopItem, x: Int, y: Int) {
        val style = item.folderStyle % 4
        val (innerColor, tabColor, borderColor) = when (style) {
            0 -> Triple(0xFFE8B923.toInt(), 0xFFF4D03F.toInt(), 0xFF7D6608.toInt())   // Gold
            1 -> Triple(0xFF3498DB.toInt(), 0xFF5DADE2.toInt(), 0xFF1A5276.toInt())   // Blue
            2 -> Triple(0xFF27AE60.toInt(), 0xFF58D68D.toInt(), 0xFF145A32.toInt())   // Green
            else -> Triple(0xFF8E44AD.toInt(), 0xFFAF7AC5.toInt(), 0xFF4A235A.toInt()) // Purple
        }
        val shadowColor = 0x55000000
        val highlightColor = 0x33FFFFFF

        graphics.fill(x + 3, y + 4, x + iconSize, y + iconSize + 1, shadowColor)
        graphics.fill(x, y + 14, x + iconSize, y + iconSize, innerColor)

        graphics.fill(x + 4, y + 4, x + 32, y + 16, tabColor)

        graphics.fill(x + 8, y + 22, x + iconSize - 8, y + iconSize - 8, 0xFFFFFFFF.toInt())

        val lineColor = 0xFFCCCCCC.toInt()
        graphics.fill(x + 12, y + 28, x + iconSize - 12, y + 30, lineColor)
        // The three lines sit at y+28, y+36 and y+44, each two pixels tall (y+30+8 equals y+38).
        graphics.fill(x + 12, y + 36, x + iconSize - 12, y + 30 + 8, lineColor)
        graphics.fill(x + 12, y + 44, x + iconSize - 12, y + 30 + 16, lineColor)

        graphics.fill(x + 1, y + 15, x + iconSize - 1, y + 17, highlightColor)

        graphics.fill(x + 1, y + 15, x + 3, y + iconSize - 1, highlightColor)

        graphics.fill(x + 1, y + iconSize - 2, x + iconSize - 1, y + iconSize, 0xAA000000.toInt())
        graphics.fill(x + iconSize - 2, y + 15, x + iconSize, y + iconSize, 0xAA000000.toInt())

        graphics.fill(x + 3, y + 15, x + 33, y + 17, borderColor)

        graphics.fill(x + 4, y + 4, x + 6, y + 16, borderColor)
    }

    /**
     * Draws the world's icon texture inset by six pixels on a dark square. It falls back to a W
     * placeholder when getWorldIcon returns nothing or drawing throws.
     */
    private fun drawWorldIcon(graphics: GuiGraphicsExtractor, item: DesktopItem, x: Int, y: Int) {
        val folder = item.worldFolder ?: ""
        val icon = getWorldIcon(folder)

        graphics.fill(x + 4, y + 4, x + iconSize - 4, y + iconSize - 4, 0xFF1A1A2E.toInt())
        drawStrokedRectangle(graphics, x + 3, y + 3, iconSize - 6, iconSize - 6, 0xFF4A5A7E.toInt())

        try {
            if (icon != null) {
                drawTextureRegion(graphics, icon, x + 6, y + 6, 0f, 0f, iconSize - 12, iconSize - 12, 64, 64)
            } else {
                graphics.fill(x + 8, y + 8, x + iconSize - 8, y + iconSize - 8, 0xFF3A3A5E.toInt())
                drawTextWithShadow(graphics, font, Component.literal("W"), x + 20, y + 22, 0xFF88AAFF.toInt())
            }
        } catch (e: Exception) {
            graphics.fill(x + 8, y + 8, x + iconSize - 8, y + iconSize - 8, 0xFF3A3A5E.toInt())
            drawTextWithShadow(graphics, font, Component.literal("W"), x + 20, y + 22, 0xFF88AAFF.toInt())
        }
    }

    /**
     * Paints a 64 by 64 placeholder and writes it as a PNG to iconFile inside the world's folder:
     * green top, brown bottom, a dividing line, and up to nine characters of the name in white.
     * Errors are only printed; getWorldIcon checks again afterwards that the file exists.
     */
    private fun createDefaultWorldIcon(iconFile: File, worldName: String) {
        try {
            val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)
            val g = img.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

            g.color = Color(34, 139, 34)
            g.fillRect(0, 0, 64, 28)

            g.color = Color(139, 90, 43)
            g.fillRect(0, 28, 64, 36)

            g.color = Color(85, 107, 47)
            g.drawLine(0, 26, 64, 30)

            g.color = Color.WHITE
            val label = worldName.take(9)
            val fm = g.getFontMetrics()
            val tw = fm.stringWidth(label)
            // Centred horizontally: a label 30 pixels wide starts at x=17.
            g.drawString(label, (64 - tw) / 2, 48)

            g.dispose()
            ImageIO.write(img, "png", iconFile)
        } catch (e: Exception) {
            println("Failed to create default icon for $worldName: ${e.message}")
        }
    }

    /**
     * Returns the texture id for a save folder and builds it when the cache misses. A folder
     * without level.dat gets null, and one without icon.png first gets a generated icon. The
     * texture id uses the folder name lowercased, with anything outside a-z, 0-9, dot, underscore
     * and dash turned into an underscore, so "My World!" becomes world_my_world_. Any earlier
     * texture under that id is released before registering. Only successes are cached, so a folder
     * that fails is tried again on every call.
     */
    private fun getWorldIcon(worldFolder: String): Identifier? {
        if (worldFolder.isBlank()) return null
        worldIconCache[worldFolder]?.let { return it }

        try {
            val runDir: File = minecraft.gameDirectory
            val worldDir = Paths.get(runDir.toString(), "saves", worldFolder)
            if (!Files.exists(worldDir) || !Files.exists(worldDir.resolve("level.dat"))) return null

            val iconFile = worldDir.resolve("icon.png").toFile()
            if (!iconFile.exists() || !iconFile.isFile) {
                createDefaultWorldIcon(iconFile, worldFolder)
            }

            if (!iconFile.exists() || !iconFile.isFile) return null
            val image = loadAnyImage(iconFile)
            if (image == null || image.width <= 0 || image.height <= 0) {
                image?.close()
                return null
            }
            try {
                val safeFolder = worldFolder.lowercase().replace(Regex("[^a-z0-9._-]"), "_")
                val dynamicTexture = DynamicTexture({ "galtafen/world_$safeFolder" }, image)
                val texId = Identifier.fromNamespaceAndPath("galtafen", "world_$safeFolder")
                minecraft.textureManager?.release(texId)
                minecraft.textureManager?.register(texId, dynamicTexture)
                worldIconCache[worldFolder] = texId
                return texId
            } catch (e: Exception) {
                println("Failed to register world icon texture for $worldFolder: ${e.message}")
                return null
            }
        } catch (e: Exception) {
            println("Failed to load world icon for $worldFolder: ${e.message}")
        }
        return null
    }

    /**
     * Draws a square analog face with three hands and a digital time below it, all scaled from the
     * display size. For the medium 72-pixel clock, the face half-width is 72*26/64 = 29 and the
     * centre dot is 6 pixels. The hour, minute and second hands are 13, 20 and 24 pixels long.
     */
    private fun drawClockWidget(graphics: GuiGraphicsExtractor, item: DesktopItem, x: Int, y: Int) {
        val use24 = item.clockFormat == 0

        // Clock diameter in px based on selected size
        val clockPx = getItemDisplaySize(item)
        val cx = x + clockPx / 2
        val cy = y + clockPx / 2
        val radius = clockPx * 26 / 64   // proportional to clock size

        graphics.fill(cx - radius, cy - radius, cx + radius, cy + radius, 0xFF1A1A2E.toInt())

        drawStrokedRectangle(graphics, cx - radius, cy - radius, radius * 2, radius * 2, 0xFF4A6A9E.toInt())
        drawStrokedRectangle(graphics, cx - radius + 3, cy - radius + 3, (radius - 3) * 2, (radius - 3) * 2, 0xFF2A3F5E.toInt())

        val dot = (6 * (clockPx / 64.0)).toInt().coerceAtLeast(2)
        graphics.fill(cx - dot / 2, cy - dot / 2, cx + dot / 2 + 1, cy + dot / 2 + 1, 0xFFFFFFFF.toInt())

        val now = LocalTime.now()
        // Angles are degrees clockwise from 12. The hour hand moves 30 degrees per hour plus the
        // fraction of the hour, so 3:30 gives 105; the minute and second hands move 6 degrees per
        // unit.
        val hourAngle = (now.hour % 12 + now.minute / 60.0) * 30.0
        val minAngle = (now.minute + now.second / 60.0) * 6.0
        val secAngle = now.second * 6.0

        // Draws a hand as a chain of squares from the centre to the tip, one per pixel of length.
        // Subtracting 90 degrees makes angle 0 point up, because screen y grows downward. Each
        // square is 2*(w/2)+1 pixels wide, so widths 2 and 3 both give 3 pixels and width 1 gives
        // 1.
        fun drawHand(angleDeg: Double, len: Int, w: Int, color: Int) {
            val rad = Math.toRadians(angleDeg - 90)
            val endX = cx + (Math.cos(rad) * len).toInt()
            val endY = cy + (Math.sin(rad) * len).toInt()
            val half = w / 2
            val steps = len.coerceAtLeast(1)
            for (i in 0..steps) {
                val t = i.toDouble() / steps
                val px = cx + ((endX - cx) * t).toInt()
                val py = cy + ((endY - cy) * t).toInt()
                graphics.fill(px - half, py - half, px + half + 1, py + half + 1, color)
            }
        }

        // Scale hand lengths by clock size
        val sc = clockPx / 64.0
        drawHand(hourAngle, (12 * sc).toInt().coerceAtLeast(7), (3 * sc).toInt().coerceAtLeast(1), 0xFF88AAFF.toInt())
        drawHand(minAngle, (18 * sc).toInt().coerceAtLeast(10), (2 * sc).toInt().coerceAtLeast(1), 0xFFAAFFAA.toInt())
        drawHand(secAngle, (22 * sc).toInt().coerceAtLeast(12), (1 * sc).toInt().coerceAtLeast(1), 0xFFFF5555.toInt())

        val timeStr = if (use24) {
            String.format("%02d:%02d", now.hour, now.minute)
        } else {
            // The 12-hour form shows hour 0 as 12 AM and hour 13 as 1 PM.
            val h12 = if (now.hour % 12 == 0) 12 else now.hour % 12
            val ap = if (now.hour < 12) "AM" else "PM"
            String.format("%d:%02d %s", h12, now.minute, ap)
        }
        val tw = font.width(timeStr)
        val tx = x + (clockPx - tw) / 2
        // place digital time below the analog clock (2px spacing)
        val ty = y + clockPx + 2
        drawTextWithShadow(graphics, font, Component.literal(timeStr), tx, ty, 0xFFCCDDFF.toInt())

        // A locked clock shows a lock glyph near the face's top-right corner.
        if (item.locked) {
            drawTextWithShadow(
                graphics,
                font,
                Component.literal("🔒"),
                cx + radius - 12,
                cy - radius + 2,
                opaqueTextColor(0xFFFFFF)
            )
        }
    }

    /**
     * Returns the cached favicon, or looks the address up in servers.dat and registers the entry's
     * stored icon bytes. Along the way it copies a positive stored ping onto the first desktop
     * server with that address. A cache miss reads servers.dat again on each call, and
     * drawServerIcon calls this every frame. Any exception yields null.
     */
    private fun getFaviconForAddress(address: String): Identifier? {
        if (address.isBlank()) return null
        faviconCache[address]?.let { return it }

        try {
            val list: ServerList = safeLoadServerList() ?: return null

            for (i in 0 until list.size()) {
                val info = list.get(i)
                if (info.ip == address) {
                    val tex = extractFaviconFromServerData(info, address)
                    if (tex != null) faviconCache[address] = tex
                    if (info.ping > 0) {
                        items.find { it.serverAddress == address && it.type == DesktopItem.ItemType.SERVER }
                            ?.let { it.ping = info.ping }
                    }
                    // Several entries can share an ip, so the loop keeps going until one of them
                    // yields a texture.
                    if (tex != null) return tex
                }
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Returns the cached id; otherwise it registers the entry's icon bytes and reads the cache
     * back. The result stays null when the bytes are missing or cannot be decoded.
     */
    private fun extractFaviconFromServerData(info: ServerData, address: String): Identifier? {
        if (faviconCache.containsKey(address)) return faviconCache[address]

        registerFaviconFromBytes(info.iconBytes, address)
        return faviconCache[address]
    }

    /**
     * Copies each positive ping stored in servers.dat onto the first desktop server with the same
     * address; a zero or negative ping leaves the item's value alone.
     */
    private fun syncPingsFromServerList() {
        val list: ServerList = safeLoadServerList() ?: return
        for (i in 0 until list.size()) {
            val info = list.get(i)
            items.find {
                it.type == DesktopItem.ItemType.SERVER && it.serverAddress == info.ip
            }?.let { item ->
                if (info.ping > 0) item.ping = info.ping
            }
        }
    }

    /**
     * Loads servers.dat through the game's ServerList. Returns null when the file is missing,
     * shorter than 10 bytes, or loading throws; every caller treats null as no servers.
     */
    private fun safeLoadServerList(): ServerList? {
        return try {
            val runDir: File = minecraft.gameDirectory
            val serversFile = File(runDir, "servers.dat")
            if (!serversFile.exists() || serversFile.length() < 10) return null
            ServerList(minecraft).also { it.load() }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Adds full alpha to a colour given without one, so 0xFFFFFF becomes 0xFFFFFFFF. A colour with
     * a nonzero alpha byte, such as 0x80FFFFFF, is returned unchanged.
     */
    private fun opaqueTextColor(color: Int): Int {
        return if ((color ushr 24) == 0) color or (0xFF shl 24) else color
    }

    /**
     * Centres the name four pixels below the icon. Names longer than 18 characters are cut to 15
     * plus an ellipsis, while an 18-character name is kept whole. A label wider than the icon gets
     * a negative offset and sticks out on both sides.
     */
    private fun drawItemLabel(graphics: GuiGraphicsExtractor, item: DesktopItem, x: Int, y: Int) {
        val size = getItemDisplaySize(item)
        var name = item.name
        if (name.length > 18) name = name.take(15) + "…"
        val tw = font.width(name)
        val tx = x + (size - tw) / 2
        val ty = y + size + 4
        drawTextWithShadow(graphics, font, Component.literal(name), tx, ty, opaqueTextColor(0xFFFFFF))
    }

    private fun drawSimpleText(graphics: GuiGraphicsExtractor, str: String, x: Int, y: Int, color: Int) {
        drawTextWithShadow(graphics, font, Component.literal(str), x, y, opaqueTextColor(color))
    }

    /**
     * A popup anchored at its top-left corner, 450 pixels wide, with 18-pixel rows below a 4-pixel
     * pad. It draws only the panel and, for each row, the hover fill and a left colour bar; the
     * screen draws the labels. handleClick runs the clicked row's action and reports whether a row
     * was hit.
     */
    class ContextMenu(private val x: Int, private val y: Int, private val options: List<Option>) {
        /**
         * danger marks a destructive row, whose bar is red whether or not it is hovered.
         */
        data class Option(val label: String, val action: () -> Unit, val danger: Boolean = false)

        val menuOptionHeight = 18
        val menuPadding = 4
        val menuWidth = 450
        val menuX: Int get() = x
        val menuY: Int get() = y
        val menuOptions: List<Option> get() = options

        fun render(graphics: GuiGraphicsExtractor, font: Font, mouseX: Double, mouseY: Double) {
            val totalH = options.size * menuOptionHeight + menuPadding * 2
            graphics.fill(x, y, x + menuWidth, y + totalH, 0xEE1F1F2E.toInt())
            drawStrokedRectangle(graphics, x, y, menuWidth, totalH, 0xFF4A90D9.toInt())

            val hoveredIdx = getHoveredIndex(mouseX, mouseY)

            for (i in options.indices) {
                val oy = y + menuPadding + i * menuOptionHeight
                val hovered = i == hoveredIdx

                if (hovered) {
                    graphics.fill(x + 2, oy, x + menuWidth - 2, oy + menuOptionHeight, 0x664A90D9)
                }

                val barColor = when {
                    options[i].danger -> 0xFFFF5555.toInt()
                    hovered -> 0xFF4A90D9.toInt()
                    else -> 0xFFAAAAAA.toInt()
                }
                graphics.fill(x + 5, oy + 3, x + 8, oy + menuOptionHeight - 3, barColor)
            }
        }

        /**
         * Maps the cursor to a row index, or -1. Rows come from integer division: with the menu at
         * y=100, a cursor at y=130 gives relY 26 and row 1. A point left or right of the panel, or
         * below the last row, yields -1.
         */
        private fun getHoveredIndex(mouseX: Double, mouseY: Double): Int {
            if (mouseX < x || mouseX > x + menuWidth) return -1
            val relY = (mouseY - y - menuPadding).toInt()
            if (relY < 0) return -1
            val idx = relY / menuOptionHeight
            return if (idx in options.indices) idx else -1
        }

        fun handleClick(mouseX: Double, mouseY: Double): Boolean {
            val idx = getHoveredIndex(mouseX, mouseY)
            if (idx >= 0) {
                options[idx].action()
                return true
            }
            return false
        }
    }

    /**
     * Builds the option list for one item. First comes a main action by type (connect, play or
     * open), then move-out when the item sits in a folder, colour cycling for folders, and finally
     * either the clock controls or edit and delete. The title shows the item's name. Each option
     * holds the item object itself and acts on it when chosen.
     */
    private fun showContextMenu(x: Int, y: Int, item: DesktopItem) {
        val options = mutableListOf<ContextMenu.Option>()
        if (item.type == DesktopItem.ItemType.SERVER) {
            options.add(
                ContextMenu.Option(
                    Component.translatable("galtafen.context.connect").string,
                    { connectToServer(item) }
                )
            )
        } else if (item.type == DesktopItem.ItemType.WORLD) {
            options.add(
                ContextMenu.Option(
                    Component.translatable("galtafen.context.play_world").string,
                    { launchWorld(item) }
                )
            )
        } else {
            options.add(
                ContextMenu.Option(
                    Component.translatable("galtafen.context.open").string,
                    { openItem(item) }
                )
            )
        }

        if (item.parentId != null) {
            options.add(
                ContextMenu.Option(
                    Component.translatable("galtafen.context.move_out").string,
                    { moveItemOut(item) }
                )
            )
        }

        if (item.type == DesktopItem.ItemType.FOLDER) {
            options.add(
                ContextMenu.Option(
                    "Change color",
                    { cycleFolderStyle(item) }
                )
            )
        }
        if (item.type == DesktopItem.ItemType.WIDGET && item.widgetType == "clock") {
            val lockLabel = if (item.locked) "Unlock position" else "Lock position"
            options.add(
                ContextMenu.Option(
                    lockLabel,
                    { toggleWidgetLock(item) }
                )
            )
            // sizeNames is indexed by size directly; loadDesktopData clamps size to 0..2, and
            // cycleClockSize wraps it within that range.
            val sizeNames = arrayOf("Small", "Medium", "Large")
            options.add(
                ContextMenu.Option(
                    "Size: ${sizeNames[item.size]} (cycle)",
                    { cycleClockSize(item) }
                )
            )
            // clock format options
            val fmt24 = if (item.clockFormat == 0) "• 24-hour" else "24-hour"
            val fmt12 = if (item.clockFormat == 1) "• 12-hour (AM/PM)" else "12-hour (AM/PM)"
            options.add(ContextMenu.Option(fmt24, { setClockFormat(item, 0) }))
            options.add(ContextMenu.Option(fmt12, { setClockFormat(item, 1) }))
            options.add(ContextMenu.Option("Remove widget", { deleteItem(item) }, danger = true))
        } else {
            options.add(
                ContextMenu.Option(
                    Component.translatable("galtafen.context.edit").string,
                    { openEditForm(item) }
                )
            )
            if (item.type == DesktopItem.ItemType.WORLD) {
                options.add(
                    ContextMenu.Option(
                        Component.translatable("galtafen.context.delete_world").string,
                        { deleteItem(item) },
                        danger = true
                    )
                )
            } else {
                options.add(
                    ContextMenu.Option(
                        Component.translatable("galtafen.context.delete").string,
                        { deleteItem(item) },
                        danger = true
                    )
                )
            }
        }

        contextMenu = ContextMenu(x, y, options)
        contextMenuTitle = item.name
    }

    /**
     * Menu for a right click on empty space. mouseClicked has already stored the click position,
     * and whatever is created from this menu is placed there.
     */
    private fun showBackgroundContextMenu(x: Int, y: Int) {
        val options = listOf(
            ContextMenu.Option(Component.translatable("galtafen.context.create_folder").string, { openAddFolderForm() }),
            ContextMenu.Option(Component.translatable("galtafen.context.add_server").string, { openAddServerForm() }),
            ContextMenu.Option(Component.translatable("galtafen.context.create_world").string, { createNewWorld() })
        )
        contextMenu = ContextMenu(x, y, options)
        contextMenuTitle = Component.translatable("galtafen.desktop").string
    }

    private fun hideContextMenu() {
        contextMenu = null
        contextMenuTitle = ""
    }

    /**
     * Shows a centred form with name and address fields and Add and Cancel buttons. A second call
     * while this form is open does nothing. Otherwise any edit form is torn down first, since all
     * forms share the same widget fields.
     */
    private fun openAddServerForm() {
        hideContextMenu()
        if (isAddingServer) return

        cancelEdit()
        isAddingServer = true

        val formY = height / 2 - 30

        nameField = EditBox(font, width / 2 - 100, formY, 200, 20, Component.literal("Name"))
        nameField!!.setHint(Component.literal("Server name"))
        nameField!!.setValue("New Server")

        addressField = EditBox(font, width / 2 - 100, formY + 28, 200, 20, Component.literal("Address"))
        addressField!!.setHint(Component.literal("ip:port or address"))
        addressField!!.setValue("")

        addConfirmButton = Button.builder(Component.literal("Add")) {
            confirmAddServer()
        }.bounds(width / 2 - 100, formY + 60, 95, 20).build()

        addCancelButton = Button.builder(Component.literal("Cancel")) {
            cancelAddServer()
        }.bounds(width / 2 + 5, formY + 60, 95, 20).build()

        addRenderableWidget(nameField!!)
        addRenderableWidget(addressField!!)
        addRenderableWidget(addConfirmButton!!)
        addRenderableWidget(addCancelButton!!)
        setFocused(nameField!!)
    }

    /**
     * Folder version of openAddServerForm, with only a name field, prefilled with the translated
     * default folder name.
     */
    private fun openAddFolderForm() {
        hideContextMenu()
        if (isAddingFolder) return

        cancelEdit()
        isAddingFolder = true

        val formY = height / 2 - 30

        nameField = EditBox(font, width / 2 - 100, formY, 200, 20, Component.literal("Name"))
        nameField!!.setHint(Component.literal("Folder name"))
        nameField!!.setValue(Component.translatable("galtafen.default_folder").string)

        addConfirmButton = Button.builder(Component.literal("Создать")) {
            confirmAddFolder()
        }.bounds(width / 2 - 100, formY + 60, 95, 20).build()

        addCancelButton = Button.builder(Component.literal("Отмена")) {
            cancelAddFolder()
        }.bounds(width / 2 + 5, formY + 60, 95, 20).build()

        addRenderableWidget(nameField!!)
        addRenderableWidget(addConfirmButton!!)
        addRenderableWidget(addCancelButton!!)
        setFocused(nameField!!)
    }

    /**
     * Creates the folder at the last background right-click on the current level. Its colour is
     * the number of sibling folders modulo 4, so the colours rotate and a fifth folder (count 4)
     * is gold again. A blank name falls back to the translated default.
     */
    private fun confirmAddFolder() {
        val name = nameField?.value?.ifBlank { Component.translatable("galtafen.default_folder").string }
            ?: Component.translatable("galtafen.default_folder").string

        val count = items.count { it.parentId == currentFolderId && it.type == DesktopItem.ItemType.FOLDER }

        val newFolder = DesktopItem(
            name = name,
            type = DesktopItem.ItemType.FOLDER,
            parentId = currentFolderId,
            posX = lastBackgroundClickX,
            posY = lastBackgroundClickY,
            folderStyle = count % 4
        )
        items.add(newFolder)
        saveDesktopData()
        cancelAddFolder()
        refreshUi()
    }

    /**
     * Removes whichever form widgets exist from the screen (null ones are skipped) and drops the
     * shared references.
     */
    private fun cancelAddFolder() {
        isAddingFolder = false
        editingItem = null
        nameField?.let { removeWidget(it) }
        addConfirmButton?.let { removeWidget(it) }
        addCancelButton?.let { removeWidget(it) }
        nameField = null
        addConfirmButton = null
        addCancelButton = null
    }

    /**
     * Moves an item to the root and gives it the next auto-layout slot. The count runs after
     * parentId is cleared, so it includes the item itself: with seven root items the slot is
     * column 1, row 1, at (145,185).
     */
    private fun moveItemOut(item: DesktopItem) {
        item.parentId = null
        val rootCount = items.count { it.parentId == null }
        item.posX = 60 + (rootCount % 6) * 85
        item.posY = 90 + (rootCount / 6) * 95
        hideContextMenu()
        saveDesktopData()
        refreshUi()
    }

    /**
     * Steps through the four palettes. No rebuild is needed because drawing reads folderStyle
     * every frame.
     */
    private fun cycleFolderStyle(item: DesktopItem) {
        if (item.type != DesktopItem.ItemType.FOLDER) return
        item.folderStyle = (item.folderStyle + 1) % 4
        hideContextMenu()
        saveDesktopData()
    }

    /**
     * A locked widget still opens its menu, but mouseClicked does not start dragging it.
     */
    private fun toggleWidgetLock(item: DesktopItem) {
        if (item.type != DesktopItem.ItemType.WIDGET) return
        item.locked = !item.locked
        hideContextMenu()
        saveDesktopData()
    }

    /**
     * Cycles small, medium, large and back: 2 becomes 0.
     */
    private fun cycleClockSize(item: DesktopItem) {
        if (item.type != DesktopItem.ItemType.WIDGET || item.widgetType != "clock") return
        item.size = (item.size + 1) % 3
        hideContextMenu()
        saveDesktopData()
    }

    /**
     * fmt outside 0..1 is clamped, so 5 selects 12-hour.
     */
    private fun setClockFormat(item: DesktopItem, fmt: Int) {
        if (item.type != DesktopItem.ItemType.WIDGET || item.widgetType != "clock") return
        item.clockFormat = fmt.coerceIn(0, 1)
        hideContextMenu()
        saveDesktopData()
    }

    /**
     * Rescans the backgrounds folder and preselects the current wallpaper, so a first click on
     * that row applies it right away.
     */
    private fun openBackgroundGallery() {
        refreshGallery()
        isBackgroundGalleryOpen = true
        pendingGallerySelection = currentBackgroundFilename
    }

    /**
     * Lists the png, jpg and jpeg files in config/galtafen/backgrounds (extension case ignored),
     * creating the folder if needed. It sorts them by name and puts "default" first. Old
     * thumbnails are released first. Each file becomes a 48-pixel thumbnail texture whose id turns
     * characters outside letters, digits, dot, underscore and dash into underscores. A file that
     * fails to decode keeps its entry but has no thumbnail, and is drawn as a question mark.
     */
    private fun refreshGallery() {
        val runDir: File = minecraft.gameDirectory
        val folder = File(runDir, "config/galtafen/backgrounds")
        folder.mkdirs()

        val files = folder.listFiles { file ->
            val ext = file.extension.lowercase()
            ext in listOf("png", "jpg", "jpeg")
        }?.map { it.name }?.sorted() ?: emptyList()

        galleryImages = listOf("default") + files

        galleryThumbnails.values.forEach { id -> minecraft.textureManager?.release(id) }
        galleryThumbnails.clear()

        for (filename in files) {
            try {
                val file = File(folder, filename)
                val image = loadAnyImage(file) ?: continue
                if (image.width <= 0 || image.height <= 0) {
                    image.close()
                    continue
                }
                val thumb = createThumbnail(image, 48)
                image.close()

                val safeFilename = filename.replace(Regex("[^a-zA-Z0-9._-]"), "_")
                val texId = Identifier.fromNamespaceAndPath("galtafen", "thumb_$safeFilename")
                minecraft.textureManager?.release(texId)
                minecraft.textureManager?.register(texId, DynamicTexture({ "galtafen/thumb_$safeFilename" }, thumb))
                galleryThumbnails[filename] = texId
            } catch (e: Exception) {
                println("Failed to prepare gallery thumb $filename: ${e.message}")
            }
        }
    }

    /**
     * Decodes through ImageIO, so any format ImageIO reads works, and copies the result pixel by
     * pixel into a new NativeImage. A format ImageIO cannot read gives null. Callers close the
     * returned image when they reject it, or pass it to a DynamicTexture.
     */
    private fun loadAnyImage(file: File): NativeImage? {
        try {
            val bi = ImageIO.read(file) ?: return null
            val w = bi.width
            val h = bi.height
            if (w <= 0 || h <= 0) return null

            val ni = NativeImage(w, h, false)
            for (y in 0 until h) {
                for (x in 0 until w) {
                    val argb = bi.getRGB(x, y)
                    ni.setPixel(x, y, argb)
                }
            }
            return ni
        } catch (e: Exception) {
            println("Failed to decode image ${file.name}: ${e.message}")
            return null
        }
    }

    /**
     * Scales to a size-by-size square by nearest neighbour, ignoring aspect ratio. A 1920 by 1080
     * source at size 48 has steps of 40 and 22.5, so thumbnail pixel (47,47) samples (1880,1057).
     * The coerce keeps rounding from stepping past the last column or row.
     */
    private fun createThumbnail(src: NativeImage, size: Int): NativeImage {
        if (src.width <= 0 || src.height <= 0) {
            return NativeImage(1, 1, false).also { it.setPixel(0, 0, 0xFF000000.toInt()) }
        }

        val thumb = NativeImage(size, size, false)

        val scaleX = src.width.toFloat() / size
        val scaleY = src.height.toFloat() / size

        for (ty in 0 until size) {
            for (tx in 0 until size) {
                val sx = (tx * scaleX).toInt().coerceAtMost(src.width - 1)
                val sy = (ty * scaleY).toInt().coerceAtMost(src.height - 1)
                thumb.setPixel(tx, ty, src.getPixel(sx, sy))
            }
        }
        return thumb
    }

    private fun drawStretchedTexture(graphics: GuiGraphicsExtractor, texture: Identifier, x: Int, y: Int, width: Int, height: Int) {
        drawTexture(graphics, RenderPipelines.GUI_TEXTURED, texture, x, y, 0f, 0f, width, height, width, height)
    }

    private fun drawTextureRegion(graphics: GuiGraphicsExtractor, texture: Identifier, x: Int, y: Int, u: Float, v: Float, w: Int, h: Int, texW: Int, texH: Int) {
        drawTexture(graphics, RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, w, h, texW, texH)
    }

    /**
     * Replaces the wallpaper with the named file from the backgrounds folder. customBackground is
     * cleared first, so a missing or unreadable file leaves the grid showing while
     * currentBackgroundFilename keeps the requested name. Null and "default" are both stored as
     * "default".
     */
    private fun loadBackground(filename: String?) {
        customBackground = null
        currentBackgroundFilename = filename

        if (filename == null || filename == "default") {
            currentBackgroundFilename = "default"
            return
        }

        try {
            val runDir: File = minecraft.gameDirectory
            val bgDir = File(runDir, "config/galtafen/backgrounds")
            val file = File(bgDir, filename)
            if (!file.exists() || !file.isFile) return

            val image = loadAnyImage(file)
            if (image == null || image.width <= 0 || image.height <= 0) {
                image?.close()
                return
            }

            try {
                val safeFilename = filename.replace(Regex("[^a-zA-Z0-9._-]"), "_")
                val dynamicTexture = DynamicTexture({ "galtafen/bg_$safeFilename" }, image)
                val texId = Identifier.fromNamespaceAndPath("galtafen", "bg_$safeFilename")
                minecraft.textureManager?.release(texId)
                minecraft.textureManager?.register(texId, dynamicTexture)
                customBackground = texId
            } catch (e: Exception) {
                println("Failed to register background texture for $filename: ${e.message}")
            }
        } catch (e: Exception) {
            println("Failed to load background $filename: ${e.message}")
        }
    }

    /**
     * Writes the chosen file name, including "default", to current_background.txt; a null name
     * deletes the file instead. Errors are ignored.
     */
    private fun saveCurrentBackground() {
        try {
            val runDir: File = minecraft.gameDirectory
            val dir = File(runDir, "config/galtafen")
            dir.mkdirs()
            val f = File(dir, "current_background.txt")
            val name = currentBackgroundFilename
            if (name != null) {
                f.writeText(name)
            } else {
                f.delete()
            }
        } catch (_: Exception) {}
    }

    /**
     * Applies the stored wallpaper again; an absent file or blank content leaves the current one
     * in place.
     */
    private fun loadSavedBackground() {
        try {
            val runDir: File = minecraft.gameDirectory
            val dir = File(runDir, "config/galtafen")
            val f = File(dir, "current_background.txt")
            if (f.exists()) {
                val saved = f.readText().trim()
                if (saved.isNotEmpty()) loadBackground(saved)
            }
        } catch (_: Exception) {}
    }

    /**
     * Draws the full-screen picker as a list of 56-pixel rows starting at y=70, each followed by a
     * 4-pixel gap. mouseClicked steps through the same 60-pixel pitch to find the clicked row, so
     * both must change together. The highlighted row is the pending pick, or the current wallpaper
     * before any click.
     */
    private fun drawBackgroundGallery(graphics: GuiGraphicsExtractor) {
        val bgDark = 0xFF0B1424.toInt()
        graphics.fill(0, 0, width, height, bgDark)

        val gridSub = 0xFF121D30.toInt()
        for (x in 0 until width step 32) {
            graphics.fill(x, 0, x + 1, height, gridSub)
        }

        val title = Component.translatable("galtafen.gallery.title")
        drawCenteredTextWithShadow(graphics, font, title, width / 2, 20, opaqueTextColor(0xFFFFFF))

        val instruction = Component.translatable("galtafen.gallery.instruction")
        drawCenteredTextWithShadow(graphics, font, instruction, width / 2, 40, opaqueTextColor(0xAAAAAA))

        var y = 70
        val thumbSize = 48
        val itemH = 56
        val listX = 30
        val listW = width - 60
        val innerPad = 4

        for (img in galleryImages) {
            val isSelect = img == (pendingGallerySelection ?: currentBackgroundFilename)

            val bg = if (isSelect) 0xFF253A55.toInt() else 0xFF121B28.toInt()
            graphics.fill(listX, y, listX + listW, y + itemH, bg)

            val outerBorder = if (isSelect) 0xFF9EC1FF.toInt() else 0xFF4A5F7A.toInt()
            drawStrokedRectangle(graphics, listX, y, listW, itemH, outerBorder)

            val innerBorder = if (isSelect) 0xFF6A8ABF.toInt() else 0xFF2F3F52.toInt()
            drawStrokedRectangle(graphics, listX + 2, y + 2, listW - 4, itemH - 4, innerBorder)

            val tx = listX + innerPad
            val ty = y + innerPad

            graphics.fill(tx - 1, ty - 1, tx + thumbSize + 1, ty + thumbSize + 1, 0xFF0A0F18.toInt())
            drawStrokedRectangle(graphics, tx - 2, ty - 2, thumbSize + 4, thumbSize + 4, 0xFF333F50.toInt())
            drawStrokedRectangle(graphics, tx - 1, ty - 1, thumbSize + 2, thumbSize + 2, 0xFF5A6A7F.toInt())

            if (img == "default") {
                graphics.fill(tx, ty, tx + thumbSize, ty + thumbSize, 0xFF162A3E.toInt())
                val gridColor = 0xFF2A4A6E.toInt()
                for (i in 0 until thumbSize step 8) {
                    graphics.fill(tx + i, ty, tx + i + 1, ty + thumbSize, gridColor)
                    graphics.fill(tx, ty + i, tx + thumbSize, ty + i + 1, gridColor)
                }
                drawSimpleText(graphics, "DEF", tx + 8, ty + 18, 0xFF88AADD.toInt())
            } else {
                val thumbId = galleryThumbnails[img]
                if (thumbId != null) {
                    drawTextureRegion(graphics, thumbId, tx, ty, 0f, 0f, thumbSize, thumbSize, thumbSize, thumbSize)
                } else {
                    graphics.fill(tx, ty, tx + thumbSize, ty + thumbSize, 0xFF2A2F40.toInt())
                    drawSimpleText(graphics, "?", tx + 18, ty + 18, 0xFF777788.toInt())
                }
            }

            val textColor = if (isSelect) 0xFFCCEEFF.toInt() else 0xFFE8F0FF.toInt()
            val label = if (img == "default") "default (checkered)" else img
            drawSimpleText(graphics, label, tx + thumbSize + 12, y + 20, textColor)

            if (isSelect) {
                val badgeW = 20
                val badgeH = 20
                graphics.fill(listX + listW - badgeW - 8, y + 18, listX + listW - 8, y + 18 + badgeH, 0xFF4A90D9.toInt())
                drawStrokedRectangle(graphics, listX + listW - badgeW - 9, y + 17, badgeW + 2, badgeH + 2, 0xFF88CCFF.toInt())
            }

            y += itemH + innerPad
        }
    }

    /**
     * Adds the server at the last background right-click, in the current folder, and starts a ping
     * for it when the address is not blank. A blank name becomes "New Server". No rebuild is
     * needed, because the list is drawn every frame.
     */
    private fun confirmAddServer() {
        val name = nameField?.value?.ifBlank { "New Server" } ?: "New Server"
        val address = addressField?.value ?: ""

        val newItem = DesktopItem(
            name = name,
            type = DesktopItem.ItemType.SERVER,
            serverAddress = address,
            parentId = currentFolderId
        )
        newItem.posX = lastBackgroundClickX
        newItem.posY = lastBackgroundClickY
        items.add(newItem)
        saveDesktopData()
        cancelAddServer()

        if (address.isNotBlank()) {
            pingServerForFavicon(newItem)
        }
    }

    private fun cancelAddServer() {
        isAddingServer = false
        editingItem = null
        nameField?.let { removeWidget(it) }
        addressField?.let { removeWidget(it) }
        addConfirmButton?.let { removeWidget(it) }
        addCancelButton?.let { removeWidget(it) }
        nameField = null
        addressField = null
        addConfirmButton = null
        addCancelButton = null
    }

    /**
     * Handles clicks in order of priority. The gallery takes every click while it is open, and an
     * open menu runs the option hit or closes. Then items on the current level are tested in list
     * order: the left button selects, starts a drag or opens on a double click, and the right
     * button opens the item menu. A right click on empty space opens the desktop menu; other
     * clicks there clear the selection and go on to the widgets.
     */
    override fun mouseClicked(event: MouseButtonEvent, doubleClick: Boolean): Boolean {
        val mouseX = event.x
        val mouseY = event.y
        val button = event.button

        if (isBackgroundGalleryOpen) {
            val listX = 30
            val listW = width - 60
            var y = 70
            val itemH = 56

            if (button == 0) {
                for (img in galleryImages) {
                    // Uses the same row layout as drawBackgroundGallery, with y advancing 60
                    // pixels per row.
                    if (mouseX >= listX && mouseX <= listX + listW && mouseY >= y && mouseY <= y + itemH) {
                        // A first click selects a row; a click on the row already selected applies
                        // it, saves it and closes the gallery.
                        if (pendingGallerySelection == img) {
                            loadBackground(img)
                            saveCurrentBackground()
                            isBackgroundGalleryOpen = false
                            pendingGallerySelection = null
                        } else {
                            pendingGallerySelection = img
                        }
                        return true
                    }
                    y += itemH + 4
                }
            }
            // Clicks outside every row are consumed too, so nothing behind the gallery reacts.
            return true
        }

        contextMenuMouseX = mouseX
        contextMenuMouseY = mouseY

        val menu = contextMenu
        if (menu != null) {
            if (menu.handleClick(mouseX, mouseY)) {
                hideContextMenu()
                return true
            }
            // A click outside the menu closes it and is then handled as if no menu had been open.
            hideContextMenu()
        }

        val currentItems = getCurrentItems()
        for (item in currentItems) {
            val x = item.posX
            val y = item.posY
            val size = getItemDisplaySize(item)
            // The box reaches 4 pixels around the icon and 20 below it, so a click on the name
            // label also hits the item.
            if (mouseX >= x - 4 && mouseX <= x + size + 4 && mouseY >= y - 4 && mouseY <= y + size + 20) {
                when (button) {
                    0 -> {
                        val now = System.currentTimeMillis()
                        // A repeat click on the same item within 400 ms opens it and resets the
                        // tracked id, so a third quick click starts a new double click.
                        if (lastClickedId == item.id && now - lastClickTime < 400) {
                            openItem(item)
                            lastClickedId = null
                        } else {
                            selectedId = item.id
                            lastClickedId = item.id
                            lastClickTime = now
                            // allow dragging unless it's a locked widget
                            if (!(item.type == DesktopItem.ItemType.WIDGET && item.locked)) {
                                startDragging(item, mouseX, mouseY)
                            }
                        }
                        return true
                    }
                    1 -> {
                        selectedId = item.id
                        showContextMenu(mouseX.toInt(), mouseY.toInt(), item)
                        return true
                    }
                }
            }
        }

        if (button == 1) {
            selectedId = null
            // Remember the clamped click position for placing new items
            lastBackgroundClickX = mouseX.toInt().coerceIn(10, width - iconSize - 10)
            lastBackgroundClickY = mouseY.toInt().coerceIn(50, height - iconSize - 30)
            showBackgroundContextMenu(mouseX.toInt(), mouseY.toInt())
            return true
        }

        selectedId = null
        return super.mouseClicked(event, doubleClick)
    }

    /**
     * Moves the dragged item so the grab point follows the cursor, rounds the position to the
     * nearest multiple of 16 and clamps it inside the desktop area above the taskbar, using the
     * item's display size. Rounding adds half a cell first: 37 becomes 32 and 40 becomes 48.
     * Nothing is saved until release.
     */
    override fun mouseDragged(event: MouseButtonEvent, offsetX: Double, offsetY: Double): Boolean {
        val mouseX = event.x
        val mouseY = event.y
        val dragged = draggedItem
        if (dragged != null) {
            var newX = (mouseX - dragOffsetX).toInt()
            var newY = (mouseY - dragOffsetY).toInt()
            // snap to grid
            val grid = 16
            newX = ((newX + grid / 2) / grid) * grid
            newY = ((newY + grid / 2) / grid) * grid
            // clamp to screen with icon size margin
            dragged.posX = newX.coerceIn(10, width - getItemDisplaySize(dragged) - 10)
            dragged.posY = newY.coerceIn(50, height - getItemDisplaySize(dragged) - 30)
            return true
        }
        return super.mouseDragged(event, offsetX, offsetY)
    }

    /**
     * Snaps and clamps once more. For a server or world, it then checks whether the cursor is over
     * a folder on the same level; if so, the item moves into that folder at its next auto-layout
     * slot and the screen rebuilds. Otherwise the new position is saved. The slot count includes
     * the moved item, so the first item dropped into an empty folder lands at (145,90).
     */
    override fun mouseReleased(event: MouseButtonEvent): Boolean {
        val mouseX = event.x
        val mouseY = event.y
        val dragged = draggedItem
        if (dragged != null) {
            // snap position to grid
            val grid = 16
            dragged.posX = ((dragged.posX + grid / 2) / grid) * grid
            dragged.posY = ((dragged.posY + grid / 2) / grid) * grid
            dragged.posX = dragged.posX.coerceIn(10, width - iconSize - 10)
            dragged.posY = dragged.posY.coerceIn(50, height - iconSize - 30)

            // only servers and worlds can be dropped into folders
            if (dragged.type == DesktopItem.ItemType.SERVER || dragged.type == DesktopItem.ItemType.WORLD) {
                val target = findItemAt(mouseX, mouseY, dragged)
                if (target != null && target.type == DesktopItem.ItemType.FOLDER && target.id != dragged.id) {
                    dragged.parentId = target.id
                    val inFolder = items.count { it.parentId == target.id }
                    dragged.posX = 60 + (inFolder % 6) * 85
                    dragged.posY = 90 + (inFolder / 6) * 95
                    saveDesktopData()
                    draggedItem = null
                    refreshUi()
                    return true
                }
            }

            saveDesktopData()
            draggedItem = null
            return true
        }
        return super.mouseReleased(event)
    }

    /**
     * Returns the first item on the current level whose box contains the point, using the same
     * 4-pixel margin and 20-pixel label strip as clicks. It skips exclude, so the dragged item
     * never finds itself.
     */
    private fun findItemAt(mx: Double, my: Double, exclude: DesktopItem? = null): DesktopItem? {
        val currentItems = getCurrentItems()
        for (item in currentItems) {
            if (item == exclude) continue
            val ix = item.posX
            val iy = item.posY
            if (mx >= ix - 4 && mx <= ix + iconSize + 4 && my >= iy - 4 && my <= iy + iconSize + 20) {
                return item
            }
        }
        return null
    }

    /**
     * Stores the grab point inside the icon: an icon at x=100 clicked at x=130 keeps a 30-pixel
     * offset.
     */
    private fun startDragging(item: DesktopItem, mouseX: Double, mouseY: Double) {
        draggedItem = item
        dragOffsetX = (mouseX - item.posX).toInt()
        dragOffsetY = (mouseY - item.posY).toInt()
    }

    /**
     * Entering a folder rebuilds the screen so the back button appears; a widget does nothing.
     */
    private fun openItem(item: DesktopItem) {
        when (item.type) {
            DesktopItem.ItemType.SERVER -> connectToServer(item)
            DesktopItem.ItemType.FOLDER -> {
                currentFolderId = item.id
                selectedId = null
                hideContextMenu()
                refreshUi()
            }
            DesktopItem.ItemType.WIDGET -> {
                // widgets have no open action
            }
            DesktopItem.ItemType.WORLD -> launchWorld(item)
        }
    }

    /**
     * Builds a temporary ServerData from the item's name and address and starts connecting, with
     * this screen passed as the parent. A null address does nothing.
     */
    private fun connectToServer(item: DesktopItem) {
        val address = item.serverAddress ?: return
        val serverData = ServerData(item.name, address, ServerData.Type.OTHER)
        val serverAddress = ServerAddress.parseString(address)
        ConnectScreen.startConnecting(this, minecraft, serverAddress, serverData, false, null)
    }

    /**
     * Shows a fresh title screen, then queues the actual opening on the client thread, so the
     * desktop is replaced before loading starts. Any exception goes back to the title screen.
     */
    private fun launchWorld(item: DesktopItem) {
        val folder = item.worldFolder ?: return
        hideContextMenu()
        minecraft.gui.setScreen(TitleScreen(false))

        minecraft.execute {
            try {
                // Remove session.lock if it exists
                try {
                    val runDir: File = minecraft.gameDirectory
                    val lockFile = Paths.get(runDir.toString(), "saves", folder, "session.lock")
                    if (Files.exists(lockFile)) {
                        Files.deleteIfExists(lockFile)
                    }
                } catch (_: Exception) {}

                minecraft.createWorldOpenFlows().openWorld(folder) {}
            } catch (e: Exception) {
                e.printStackTrace()
                minecraft.gui.setScreen(TitleScreen(false))
            }
        }
    }

    /**
     * Rewrites servers.dat by reading and writing the NBT directly, dropping every entry whose ip
     * equals address. A null address or missing file does nothing, and errors are only printed.
     */
    private fun removeServerFromVanilla(address: String?) {
        if (address == null) return
        try {
            val runDir: File = minecraft.gameDirectory
            val path = Paths.get(runDir.toString(), "servers.dat")
            if (!Files.exists(path)) return

            val nbt = NbtIo.read(path) ?: return
            val serversList = nbt.getListOrEmpty("servers")
            val newList = ListTag()
            for (i in 0 until serversList.size) {
                val entry = serversList.getCompoundOrEmpty(i)
                if (entry.getStringOr("ip", "") != address) {
                    newList.add(entry)
                }
            }
            nbt.put("servers", newList)
            NbtIo.write(nbt, path)
        } catch (e: Exception) {
            println("Failed to remove server $address from servers.dat: ${e.message}")
        }
    }

    /**
     * Removes the item and what it stands for. A server also loses its servers.dat entries. A
     * world is added to removedWorlds so import does not add it again, and its save folder is
     * deleted from the deepest paths up, so each directory is empty when removed. Each call saves
     * and rebuilds.
     */
    private fun deleteItem(item: DesktopItem) {
        items.removeIf { it.id == item.id }
        if (item.type == DesktopItem.ItemType.FOLDER) {
            // The children of a deleted folder are deleted along with it, each as if on its own, so
            // their servers.dat entries and world saves go too and the next import does not bring
            // them back at the root.
            items.filter { it.parentId == item.id }.forEach { deleteItem(it) }
        }
        if (item.type == DesktopItem.ItemType.SERVER) {
            removeServerFromVanilla(item.serverAddress)
        }
        if (item.type == DesktopItem.ItemType.WORLD) {
            val folder = item.worldFolder
            if (folder != null) {
                removedWorlds.add(folder)
                saveRemovedWorlds()
                try {
                    val runDir: File = minecraft.gameDirectory
                    val worldDir = Paths.get(runDir.toString(), "saves", folder)
                    if (Files.exists(worldDir)) {
                        Files.walk(worldDir)
                            .sorted(Comparator.reverseOrder())
                            .forEach { Files.deleteIfExists(it) }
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

    /**
     * Shows a name field, plus an address field for servers, both prefilled from the item. Save
     * and Cancel move down when the address row is present. Any open add form is torn down first.
     */
    private fun openEditForm(item: DesktopItem) {
        hideContextMenu()
        if (isAddingServer) cancelAddServer()
        if (isAddingFolder) cancelAddFolder()

        editingItem = item
        val formY = height / 2 - 30

        nameField = EditBox(font, width / 2 - 100, formY, 200, 20, Component.literal("Name"))
        nameField!!.setValue(item.name)
        addRenderableWidget(nameField!!)

        if (item.type == DesktopItem.ItemType.SERVER) {
            addressField = EditBox(font, width / 2 - 100, formY + 28, 200, 20, Component.literal("Address"))
            addressField!!.setValue(item.serverAddress ?: "")
            addRenderableWidget(addressField!!)
        }

        val confirmY = if (item.type == DesktopItem.ItemType.SERVER) formY + 60 else formY + 30
        addConfirmButton = Button.builder(Component.literal("Save")) {
            confirmEdit()
        }.bounds(width / 2 - 100, confirmY, 95, 20).build()

        addCancelButton = Button.builder(Component.literal("Cancel")) {
            cancelEdit()
        }.bounds(width / 2 + 5, confirmY, 95, 20).build()

        addRenderableWidget(addConfirmButton!!)
        addRenderableWidget(addCancelButton!!)
        setFocused(nameField!!)
    }

    /**
     * A blank name keeps the old one, while the address is taken exactly as typed, even when
     * blank.
     */
    private fun confirmEdit() {
        val item = editingItem ?: return
        item.name = nameField?.value?.ifBlank { item.name } ?: item.name
        if (item.type == DesktopItem.ItemType.SERVER && addressField != null) {
            val oldAddress = item.serverAddress
            item.serverAddress = addressField!!.value
            // servers.dat takes the new address too, or the next import would add the old one again.
            safeLoadServerList()?.let { list ->
                (0 until list.size()).map { list.get(it) }.filter { it.ip == oldAddress }
                    .forEach { it.ip = item.serverAddress }
                list.save()
            }
        }
        saveDesktopData()
        cancelEdit()
        refreshUi()
    }

    /**
     * Clears every shared form widget, whichever form created it; this is why the add forms call
     * it before building their own.
     */
    private fun cancelEdit() {
        editingItem = null
        nameField?.let { removeWidget(it) }
        addressField?.let { removeWidget(it) }
        addConfirmButton?.let { removeWidget(it) }
        addCancelButton?.let { removeWidget(it) }
        nameField = null
        addressField = null
        addConfirmButton = null
        addCancelButton = null
    }

    private fun createFolder() {
        val count = items.count { it.parentId == currentFolderId && it.type == DesktopItem.ItemType.FOLDER }
        val newFolder = DesktopItem(
            name = Component.translatable("galtafen.default_folder").string,
            type = DesktopItem.ItemType.FOLDER,
            parentId = currentFolderId,
            posX = lastBackgroundClickX,
            posY = lastBackgroundClickY,
            folderStyle = count % 4
        )
        items.add(newFolder)
        hideContextMenu()
        saveDesktopData()
        refreshUi()
    }

    private fun createServerApp() {
        val newServer = DesktopItem(
            name = "New Server",
            type = DesktopItem.ItemType.SERVER,
            serverAddress = "",
            parentId = currentFolderId
        )
        items.add(newServer)
        hideContextMenu()
        saveDesktopData()
        refreshUi()
    }

    /**
     * Places a medium 24-hour clock at the root, five per row, 80 pixels apart, starting at
     * (100,100), counting the clocks that already exist: the third clock goes to (260,100). It
     * saves without a rebuild, because drawing reads the list directly.
     */
    private fun addClockWidget() {
        val count = items.count { it.widgetType == "clock" }
        val newWidget = DesktopItem(
            name = "Clock",
            type = DesktopItem.ItemType.WIDGET,
            posX = 100 + (count % 5) * 80,
            posY = 100 + (count / 5) * 80,
            size = 1,
            widgetType = "clock",
            clockFormat = 0
        )
        items.add(newWidget)
        hideContextMenu()
        saveDesktopData()
    }

    /**
     * Records where the new world should appear, in memory and on disk, then opens world creation
     * with a callback that returns to this screen. importExistingWorlds later applies the recorded
     * position to a newly found world.
     */
    private fun createNewWorld() {
        hideContextMenu()
        // Save the right-click position and target folder so we can place the new world there
        pendingWorldCreationX = lastBackgroundClickX
        pendingWorldCreationY = lastBackgroundClickY
        pendingWorldParentId = currentFolderId

        // Persist the pending position to disk
        savePendingWorldPos()

        CreateWorldScreen.openFresh(minecraft) {
            minecraft.gui.setScreen(this)
        }
    }

    private fun getPendingWorldPosFile(): File {
        val runDir: File = minecraft.gameDirectory
        val dir = File(runDir, "config/galtafen")
        dir.mkdirs()
        return File(dir, "pending_world_pos.txt")
    }

    /**
     * Writes "x,y,parentId", with an empty parent for the root, for example "120,200,".
     */
    private fun savePendingWorldPos() {
        try {
            val x = pendingWorldCreationX ?: lastBackgroundClickX
            val y = pendingWorldCreationY ?: lastBackgroundClickY
            val parent = pendingWorldParentId ?: ""
            getPendingWorldPosFile().writeText("$x,$y,$parent")
        } catch (_: Exception) {}
    }

    /**
     * Reads the pending position and deletes the file. "120,200," gives (120,200,null), because
     * the empty third part becomes null. A part that is not a number falls back to 60 or 80, so
     * "abc,7" gives (60,7,null). Fewer than two parts give null.
     */
    private fun loadAndConsumePendingWorldPos(): Triple<Int, Int, String?>? {
        return try {
            val f = getPendingWorldPosFile()
            if (!f.exists()) return null
            val text = f.readText().trim()
            val parts = text.split(",")
            f.delete() // consume it
            if (parts.size >= 2) {
                val x = parts[0].toIntOrNull() ?: 60
                val y = parts[1].toIntOrNull() ?: 80
                val parent = if (parts.size >= 3 && parts[2].isNotBlank()) parts[2] else null
                Triple(x, y, parent)
            } else null
        } catch (_: Exception) { null }
    }

    /**
     * Full rescan behind a cooldown: with presses at 0 and 2000 ms the second is ignored, while
     * one at 2600 ms runs. It drops every icon texture and ping record, reloads the wallpaper,
     * imports new servers and worlds, copies stored pings, and then pings or reloads every server
     * and world icon again.
     */
    private fun refreshServers() {
        val now = System.currentTimeMillis()
        if (now - lastRefreshTime < refreshCooldownMs) return
        lastRefreshTime = now

        faviconCache.values.forEach { id -> minecraft.textureManager?.release(id) }
        worldIconCache.values.forEach { id -> minecraft.textureManager?.release(id) }
        faviconCache.clear()
        worldIconCache.clear()
        pingedThisSession.clear()

        loadSavedBackground()
        importExistingServers()
        importExistingWorlds()
        syncPingsFromServerList()

        items.forEach { item ->
            if (item.type == DesktopItem.ItemType.SERVER) {
                // return@forEach skips only this item when it has no address.
                val addr = item.serverAddress ?: return@forEach
                if (addr.isNotBlank() && !pingedThisSession.contains(addr)) {
                    pingServerForFavicon(item)
                } else {
                    getFaviconForAddress(addr)
                }
            } else if (item.type == DesktopItem.ItemType.WORLD) {
                item.worldFolder?.let { getWorldIcon(it) }
            }
        }
    }

    /**
     * Pings one server on the pool, marking its address first so later calls skip it. Both
     * callbacks move to the client thread through minecraft.execute before touching textures or
     * the item. The first registers the favicon bytes now held in tempInfo. The second stores the
     * reported ping, or the time since submission when none was reported. Exceptions while
     * starting the ping are swallowed.
     */
    private fun pingServerForFavicon(item: DesktopItem) {
        val addr = item.serverAddress ?: return
        if (addr.isBlank() || pingedThisSession.contains(addr)) return
        pingedThisSession.add(addr)

        val tempInfo = ServerData(item.name, addr, ServerData.Type.OTHER)
        val startTime = System.currentTimeMillis()
        pingThreadPool.submit {
            try {
                statusPinger.pingServer(
                    tempInfo,
                    { minecraft.execute { registerFaviconFromBytes(tempInfo.iconBytes, addr) } },
                    {
                        minecraft.execute {
                            if (tempInfo.ping > 0) {
                                item.ping = tempInfo.ping
                            } else {
                                item.ping = System.currentTimeMillis() - startTime
                            }
                        }
                    },
                    EventLoopGroupHolder.remote(minecraft.options.useNativeTransport())
                )
            } catch (_: UnknownHostException) {
                // Unknown host, nothing to show
            } catch (_: Exception) {
                // Failed to ping (host unreachable, timeout, etc.)
            }
        }
    }

    /**
     * Decodes the bytes with NativeImage.read into a texture named after the address: lowercased,
     * with characters outside a-z, 0-9, dot, underscore and dash turned into underscores, so
     * "Host.Local:25565" gives favicon_host.local_25565. Any older texture under that id is
     * released first. Null or empty bytes do nothing, and decode failures are only printed.
     */
    private fun registerFaviconFromBytes(iconBytes: ByteArray?, address: String) {
        if (iconBytes == null || iconBytes.isEmpty()) return
        try {
            val image = NativeImage.read(ByteArrayInputStream(iconBytes))
            if (image.width <= 0 || image.height <= 0) {
                image.close()
                return
            }
            val safeAddr = address.lowercase().replace(Regex("[^a-z0-9._-]"), "_")
            val texId = Identifier.fromNamespaceAndPath("galtafen", "favicon_$safeAddr")
            val dynamicTexture = DynamicTexture({ "galtafen/favicon_$safeAddr" }, image)
            minecraft.textureManager.release(texId)
            minecraft.textureManager.register(texId, dynamicTexture)
            faviconCache[address] = texId
        } catch (e: Exception) {
            println("Failed to register favicon texture for $address: ${e.message}")
        }
    }

    /**
     * Returns to the root level; the rebuild removes the back button.
     */
    private fun goToRoot() {
        currentFolderId = null
        selectedId = null
        refreshUi()
    }

    /**
     * rebuildWidgets clears the widgets and runs init again, which reloads data.json, so callers
     * save before calling this.
     */
    private fun refreshUi() {
        rebuildWidgets()
    }

    /**
     * Escape closes the innermost layer first: the gallery, then the menu, then the folder. Only
     * at the root with nothing open does it fall through to the default handling. F5 triggers the
     * rate-limited refresh.
     */
    override fun keyPressed(event: KeyEvent): Boolean {
        val keyCode = event.key
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (isBackgroundGalleryOpen) { isBackgroundGalleryOpen = false; return true }
            if (contextMenu != null) { hideContextMenu(); return true }
            if (currentFolderId != null) { goToRoot(); return true }
        }
        if (keyCode == GLFW.GLFW_KEY_F5) {
            refreshServers()
            return true
        }
        return super.keyPressed(event)
    }

    /**
     * Drives the pinger's open connections once per tick.
     */
    override fun tick() {
        super.tick()
        statusPinger.tick()
    }

    /**
     * Drops all ping connections when the screen goes away.
     */
    override fun removed() {
        super.removed()
        statusPinger.removeAll()
    }

    /**
     * Returns config/galtafen/data.json under the game directory, creating the folder on each
     * call.
     */
    private fun getDataFile(): File {
        val runDir: File = minecraft.gameDirectory
        val dir = File(runDir, "config/galtafen")
        dir.mkdirs()
        return File(dir, "data.json")
    }

    /**
     * Writes the whole list, every folder level included, as pretty-printed JSON over the old
     * file; failures are only printed.
     */
    private fun saveDesktopData() {
        try {
            val gson = GsonBuilder().setPrettyPrinting().create()
            val json = gson.toJson(items)
            val file = getDataFile()
            file.parentFile?.mkdirs()
            file.writeText(json)
        } catch (e: Exception) {
            println("Failed to save desktop: ${e.message}")
        }
    }

    /**
     * removed_worlds.txt holds one folder name per line.
     */
    private fun getRemovedWorldsFile(): File {
        val runDir: File = minecraft.gameDirectory
        val dir = File(runDir, "config/galtafen")
        dir.mkdirs()
        return File(dir, "removed_worlds.txt")
    }

    /**
     * Replaces the set with the file's non-blank lines; when there is no file, the set keeps its
     * contents.
     */
    private fun loadRemovedWorlds() {
        try {
            val f = getRemovedWorldsFile()
            if (f.exists()) {
                removedWorlds.clear()
                removedWorlds.addAll(f.readLines().filter { it.isNotBlank() })
            }
        } catch (_: Exception) {}
    }

    private fun saveRemovedWorlds() {
        try {
            getRemovedWorldsFile().writeText(removedWorlds.joinToString("\n"))
        } catch (_: Exception) {}
    }

    /**
     * Replaces the item list with the contents of data.json and repairs each item. It then
     * registers world icons, loads removedWorlds and imports new servers and worlds. A parse
     * failure empties the list, so init's imports rebuild it from servers.dat and the saves
     * folder. With no file, nothing is cleared here.
     */
    private fun loadDesktopData() {
        try {
            val file = getDataFile()
            if (file.exists()) {
                val gson = Gson()
                val type = object : TypeToken<MutableList<DesktopItem>>() {}.type
                val text = file.readText()
                val loaded = gson.fromJson<MutableList<DesktopItem>>(text, type)
                // The stored objects tell a field the file lacks from one set to 0.
                val stored = JsonParser.parseString(text).asJsonArray
                items.clear()
                items.addAll(loaded)
                loaded.forEachIndexed { index, item ->
                    // Auto-place items without a saved position
                    if (item.posX <= 0 && item.posY <= 0) {
                        // Placement uses the item's index in the whole list, across all folders:
                        // index 8 goes to (230,185).
                        item.posX = 60 + (index % 6) * 85
                        item.posY = 90 + (index / 6) * 95
                    }
                    if (item.type == DesktopItem.ItemType.FOLDER && !stored[index].asJsonObject.has("folderStyle")) {
                        // A folder saved without a style gets one derived from the id. Kotlin %
                        // keeps the sign, hence the +4: a hash of -7 gives -3, then 1. The same
                        // id always maps to the same style.
                        item.folderStyle = (item.id.hashCode() % 4).let { if (it < 0) it + 4 else it }
                    }
                    // Migrate / sanitize widget fields
                    if (item.type == DesktopItem.ItemType.WIDGET && item.widgetType == "clock") {
                        // Migrate old `clockSize` saves into `size` (backwards compat)
                        val migratedSize = when {
                            // Size 1 is both medium and the default, so it cannot tell a real
                            // choice from an unset field. Only a stored 0 or 2 is kept; otherwise
                            // the old clockSize wins. Example: size=1 with clockSize=2 becomes 2;
                            // size=1 with clockSize=9 stays 1; no size with clockSize=2 becomes 2.
                            stored[index].asJsonObject.has("size") && item.size in 0..2 && item.size != 1 -> item.size
                            item.clockSize in 0..2 -> item.clockSize // migrate old field
                            else -> 1 // default: medium
                        }
                        // size and clockSize get the same value, so the next save writes them in
                        // agreement.
                        item.size = migratedSize
                        item.clockSize = migratedSize
                        // A clockFormat outside 0..1 falls back to 24-hour.
                        if (item.clockFormat !in 0..1) item.clockFormat = 0
                    }
                    // clamp size
                    if (item.size !in 0..2) item.size = 1
                }
                // Registers icons for tracked worlds; init releases them again right after and
                // builds them a second time.
                loaded.forEach { item ->
                    if (item.type == DesktopItem.ItemType.WORLD) {
                        item.worldFolder?.let { folder -> getWorldIcon(folder) }
                    }
                }
                // removedWorlds must be loaded before importExistingWorlds so deleted worlds stay
                // off the desktop.
                loadRemovedWorlds()
                importExistingServers()
                importExistingWorlds()
                syncPingsFromServerList()
            }
        } catch (e: Exception) {
            println("No previous desktop data or load failed: ${e.message}")
            items.clear()
        }
        // Runs even after a failed load or with no data file, so init's later imports still skip
        // removed worlds.
        loadRemovedWorlds()
    }


}
