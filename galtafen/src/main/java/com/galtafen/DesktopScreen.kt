/*
 * Shows the desktop as a screen of server, world, folder and clock items held in one flat list,
 * saved as JSON under config/galtafen and merged on first open with servers.dat and the save
 * folders. init builds the background manager and the pinger, runs the one-time load and import,
 * and then rebuilds the right-hand dock. extractRenderState draws background, icons, overlays,
 * widgets and text in a fixed order. mouseClicked gives a click to the first open overlay, then to
 * the dock, the context menu, an open form and finally the icons. Favicon pings run on a daemon
 * pool and return through minecraft.execute; their bytes are queued per address and uploaded as
 * textures in tick.
 */
package com.galtafen

import com.galtafen.DesktopScreen.DesktopItem.ItemType
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.mojang.blaze3d.platform.NativeImage
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.time.LocalTime
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.max
import net.minecraft.SharedConstants
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.ConnectScreen
import net.minecraft.client.gui.screens.FaviconTexture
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
import net.minecraft.network.protocol.status.ServerStatus
import net.minecraft.resources.Identifier
import net.minecraft.server.network.EventLoopGroupHolder
import net.minecraft.world.level.storage.LevelSummary
import org.lwjgl.glfw.GLFW

/**
 * parent is the screen the MENU dock action returns to; when it is null, a new TitleScreen(false)
 * is opened instead.
 */
class DesktopScreen(private val parent: TitleScreen? = null) : Screen(Component.translatable("galtafen.title")) {

    /**
     * Every item in every folder lives in this one flat list. Folder membership is only the
     * parentId link, with null meaning the root, and saveDesktopData writes this list to data.json
     * in this order.
     */
    private val items = mutableListOf<DesktopItem>()
    /**
     * Id of the folder being shown, or null at the root. getCurrentItems filters on it, and a
     * non-null value adds the back button, the title bar and the folder outline.
     */
    private var currentFolderId: String? = null
    /**
     * Item drawn with the light fill and the orange outline. It is cleared when the folder
     * changes, when an item is deleted and when the empty desktop is clicked.
     */
    private var selectedId: String? = null
    /**
     * Non-null while a menu is shown. Each right-click replaces it and hideContextMenu drops it,
     * so only one menu exists at a time.
     */
    private var contextMenu: ContextMenu? = null
    /**
     * Text drawn above the menu: the item name, or the desktop label for the background menu.
     * renderText uses that label when this is blank.
     */
    private var contextMenuTitle: String = ""

    /**
     * Nominal icon size used to clamp the stored right-click position, so an item created there
     * stays on screen; drawn sizes come from DesktopItemSizes instead.
     */
    private val iconSize = 64
    private val iconSpacingX = 90
    private val iconSpacingY = 100
    private val startX = 40
    private val startY = 60
    private val iconsPerRow = 8
    /**
     * The dock is one column of square buttons at the right edge; these three values feed every
     * dock position helper below.
     */
    private val dockMarginRight = 8
    private val dockButtonSize = 24
    private val dockButtonGap = 8

    /**
     * Width kept free at the right edge: 8 + 24 + 6 = 38 px. Drag clamping and the folder outline
     * subtract it so icons stay left of the dock.
     */
    private fun dockReserveWidth(): Int = dockMarginRight + dockButtonSize + 6
    /**
     * Left edge of the dock column; at width 800 it is 800 - 8 - 24 = 768.
     */
    private fun dockButtonX(): Int = width - dockMarginRight - dockButtonSize
    /**
     * Height of count buttons with the gaps between them: 5 buttons give 5 * 24 + 4 * 8 = 152.
     * Zero or fewer gives 0, so no negative gap is counted.
     */
    private fun dockStackHeight(count: Int): Int =
        if (count <= 0) 0 else count * dockButtonSize + (count - 1) * dockButtonGap
    /**
     * Centers the stack vertically: at height 480 with 5 buttons the first button sits at (480 -
     * 152) / 2 = 164.
     */
    private fun dockStartY(count: Int): Int = (height - dockStackHeight(count)) / 2
    /**
     * Each index steps down by size plus gap, so index 2 of 5 at height 480 lands at 164 + 2 * 32
     * = 228. rebuildDockWidgets and renderTextOverlays both use this, so tooltips line up with
     * their buttons.
     */
    private fun dockButtonY(index: Int, count: Int): Int =
        dockStartY(count) + index * (dockButtonSize + dockButtonGap)

    /* ──   Taskbar customize modal state  ─────────────────── */
    private var isTaskbarCustomizeOpen = false
    /**
     * Pixel offset of the button list inside the customize panel. mouseScrolled changes it, and
     * clampTaskbarCustomizeScroll keeps it between 0 and the amount the list overflows.
     */
    private var taskbarCustomizeScroll = 0
    /**
     * Preferred row height; effectiveTaskbarCustomizeRowH shrinks it to fit short windows, but
     * never below 24.
     */
    private val taskbarCustomizeRowH = 36
    private val taskbarCustomizeRowGap = 4
    /**
     * Width of the clickable label column at the left of each row; the button name starts 10 px
     * after it.
     */
    private val taskbarCustomizeLabelW = 44
    private val taskbarCustomizePanelW = 340
    private val taskbarCustomizePanelPad = 12
    private val taskbarCustomizeHeaderH = 52
    /**
     * Height of the style option row. In GLASS style the color section below adds
     * taskbarGlassColorSectionH on top of it.
     */
    private val taskbarCustomizeStyleSectionH = 44
    private val taskbarGlassColorSectionH = 40
    private val taskbarGlassColorSwatch = 22
    private val taskbarGlassColorGap = 6
    private val taskbarCustomizeListGap = 8
    /**
     * Toggle switch size, used both in the style options and on every button row.
     */
    private val taskbarToggleW = 34
    private val taskbarToggleH = 16
    private val taskbarStyleOptionW = 140
    private val taskbarStyleOptionGap = 16

    /**
     * Double-click detection for non-server items: a second left press on the same id within 400
     * ms opens the item.
     */
    private var lastClickTime = 0L
    private var lastClickedId: String? = null
    /**
     * Server cards keep their own tap record, set on release. A press on a server always starts a
     * drag, so whether it was a tap is only known when the mouse comes up.
     */
    private var lastServerTapId: String? = null
    private var lastServerTapTime = 0L

    /**
     * Time of the last accepted refreshServers call; calls within refreshCooldownMs of it are
     * ignored.
     */
    private var lastRefreshTime = 0L

    // режим добавления/редактирования
    private var isAddingServer = false
    /**
     * openAddServerForm and openAddFolderForm call cancelEdit first, which clears these flags and
     * editingItem and removes the shared widgets.
     */
    private var isAddingFolder = false
    /**
     * Item that an open edit form writes to; confirmEdit returns without doing anything when it is
     * null.
     */
    private var editingItem: DesktopItem? = null

    /**
     * Widgets shared by the add-server, add-folder and edit forms. They are added with
     * addRenderableWidget, and each cancel path removes them and sets these fields to null.
     */
    private var nameField: EditBox? = null
    private var addressField: EditBox? = null
    private var addConfirmButton: Button? = null
    private var addCancelButton: Button? = null

    /* ──  Background gallery state  ──────────────────────────── */
    private var isBackgroundGalleryOpen = false
    /**
     * Names shown in the gallery: the literal default entry first, then the image file names
     * sorted alphabetically, filled by refreshGallery.
     */
    private var galleryImages: List<String> = emptyList()
    /**
     * Thumbnail texture id per file name. refreshGallery releases and rebuilds the entries each
     * time, and removed releases them.
     */
    private val galleryThumbnails = mutableMapOf<String, Identifier>()
    /**
     * Highlighted gallery entry. A click on a different entry moves the highlight, and a second
     * click on the same entry loads it and saves it as the background.
     */
    private var pendingGallerySelection: String? = null
    /**
     * Pixels scrolled off the top of the gallery list; clampGalleryScroll keeps it within
     * maxGalleryScroll.
     */
    private var galleryScrollOffset = 0
    /**
     * The gallery list starts at y 70 and is inset 30 px from the left. Each entry is 56 px tall,
     * with a 48 px thumbnail and 4 px padding.
     */
    private val galleryListTop = 70
    private val galleryItemHeight = 56
    private val galleryItemGap = 4
    private val galleryListX = 30
    private val galleryListPad = 4
    private val galleryThumbSize = 48
    /**
     * Created in init, which also recreates it after removed disposes it. extractRenderState uses
     * it without a check, so init must have set it first.
     */
    private lateinit var backgroundManager: BackgroundManager

    /* ──   Folder icon picker modal state  ──────────────────── */
    private var isFolderIconPickerOpen = false
    /**
     * Folder being restyled and the highlighted style; applyFolderIconSelection writes the style
     * only on a second click on the same cell.
     */
    private var folderIconPickerTarget: DesktopItem? = null
    private var pendingFolderIconStyle = 0

    /* ──   Size picker modal state  ───────────────────────────── */
    private var isSizePickerOpen = false
    /**
     * Item being resized and the highlighted level. When the picker opens, the level starts at the
     * item's own size clamped to MINI..BIG.
     */
    private var sizePickerTarget: DesktopItem? = null
    private var pendingSizeLevel = 2

    /**
     * Last known pointer position, updated by mouseMoved and mouseClicked. ContextMenu.render
     * takes hover from these fields rather than from the render call's arguments.
     */
    private var contextMenuMouseX = 0.0
    private var contextMenuMouseY = 0.0

    // Drag state
    /** Item currently being dragged; its position follows the mouse while held. */
    private var draggedItem: DesktopItem? = null
    /**
     * Pointer offset from the dragged item's top-left corner at press time, so the item keeps its
     * place under the cursor instead of jumping to it.
     */
    private var dragOffsetX = 0
    private var dragOffsetY = 0
    /**
     * A left press on a server card is recorded here. mouseReleased treats it as a tap only if
     * pendingServerDragged stayed false.
     */
    private var pendingServerPressItem: DesktopItem? = null
    private var pendingServerPressX = 0.0
    private var pendingServerPressY = 0.0
    private var pendingServerDragged = false
    /**
     * Moving farther than this many pixels turns a server press into a drag. The check compares
     * squared distances, so a move of 3 px in x and 3 px in y (18 > 16) already counts as a drag.
     */
    private val serverClickDragThreshold = 4

    // Last right-click position on the empty desktop
    private var lastBackgroundClickX = 60
    /**
     * Position for the next item created from the background menu, clamped on each right-click; it
     * is 60, 80 until the first right-click.
     */
    private var lastBackgroundClickY = 80
    // Pending world creation position — set right before opening CreateWorldScreen
    private var pendingWorldCreationX: Int? = null
    /**
     * Position and parent folder for a world about to be created. savePendingWorldPos also writes
     * them to a file; importExistingWorlds prefers that file and falls back to these fields.
     */
    private var pendingWorldCreationY: Int? = null
    private var pendingWorldParentId: String? = null

    /* ──  Persistence for removed worlds  ───────────────── */
    private val removedWorlds = mutableSetOf<String>()

    /* ──  Live server favicons  ──────────────────────── */
    private val serverIconCache = mutableMapOf<String, FaviconTexture>()
    /**
     * Last bytes uploaded per address key, so syncServerIconFromBytes can skip identical uploads.
     * A null value means the icon was cleared or the last upload failed.
     */
    private val serverIconLastBytes = mutableMapOf<String, ByteArray?>()
    /**
     * Keys whose texture currently holds an uploaded image. The draw helpers check this before
     * blitting and draw a letter otherwise.
     */
    private val uploadedServerIconKeys = mutableSetOf<String>()
    /**
     * Live favicon cache for server cards, filled via [ServerStatusPinger].
     * Key: normalized server address.
     */
    private val liveFaviconBytes = mutableMapOf<String, ByteArray?>()
    /** Pending icon syncs, at most one per key. */
    private val pendingIconSyncByKey = mutableMapOf<String, ByteArray?>()
    /**
     * World folder name to registered icon texture. Only successes are stored; a failed load
     * returns null and is tried again on the next call.
     */
    private val worldIconCache = mutableMapOf<String, Identifier>()
    /** Transient ping helper for desktop server-card favicon refresh. */
    private var serverListPinger: ServerStatusPinger? = null
    /**
     * Address keys with a favicon ping in flight. pingServerForFavicon will not start a second
     * ping for the same key; the key is removed on completion or when the submit fails.
     */
    private val pendingPingAddresses = mutableSetOf<String>()

    /**
     * State of the overlay panel for viewing a single server entry.
     */
    private var serverDetailItem: DesktopItem? = null
    /**
     * ServerData that the detail ping writes into; its players, ping and state feed the panel
     * text.
     */
    private var serverDetailInfo: ServerData? = null
    /**
     * True from the start of the detail ping until it completes or fails. While true, the panel
     * texts show the pinging label and the connect button is darker.
     */
    private var serverDetailPingPending = false
    /**
     * Fixed panel size, centered on screen by the helpers further down; the icon is drawn 18 px
     * below the panel top.
     */
    private val serverDetailPanelW = 188
    private val serverDetailPanelH = 220
    private val serverDetailIconSize = 64
    private val serverDetailConnectBtnW = 100
    private val serverDetailConnectBtnH = 22

    /**
     * init runs again on every resize, so the load and import work in bootstrapOnce is guarded by
     * this flag.
     */
    private var bootstrapped = false

    /**
     * Exists only while a folder is open; updateBackButton removes and recreates it.
     */
    private var backButton: Button? = null
    /** Vanilla buttons added to the taskbar. */
    private val taskbarButtons = mutableListOf<Button>()
    /**
     * In GLASS style the dock buttons are not widgets. These rectangles are drawn by
     * drawGlassDockButtons and clicked through findGlassDockAt.
     */
    private val dockHitAreas = mutableListOf<DockHitArea>()

    /**
     * Falls back to the working directory when there is no client instance, and creates the folder
     * when it is missing.
     */
    private fun getConfigDir(): File {
        val runDir = minecraft?.gameDirectory
        val base = runDir ?: File(".")
        return File(base, "config/galtafen").also { it.mkdirs() }
    }

    private fun getItemDisplaySize(item: DesktopItem): Int = DesktopItemSizes.displayPixels(item)

    /**
     * True while a full-screen overlay is open. Icons, labels, dock tooltips and glass buttons are
     * then hidden, and clicks go to the overlay. The server detail panel is not counted here.
     */
    private fun isDesktopOverlayOpen(): Boolean =
        isBackgroundGalleryOpen || isFolderIconPickerOpen || isSizePickerOpen || isTaskbarCustomizeOpen

    private fun isServerDetailOpen(): Boolean = serverDetailItem != null

    /**
     * Runs when the screen is first shown and again on each resize. The background manager must
     * exist before bootstrapOnce, which loads the saved background through it.
     */
    override fun init() {
        super.init()
        // Recreate the manager when missing or after its executor was shut down
        if (!::backgroundManager.isInitialized || backgroundManager.isExecutorShutdown()) {
            backgroundManager = BackgroundManager(minecraft!!)
            // Only a manager recreated after the first bootstrap loads the saved background here.
            // On the first run, bootstrapOnce does it after the desktop data has been read.
            if (bootstrapped) {
                backgroundManager.loadSaved()
            }
        }
        // removed sets the pinger to null, so reopening the screen needs a new one before any ping
        // starts.
        if (serverListPinger == null) {
            serverListPinger = ServerStatusPinger()
        }
        bootstrapOnce()
        // Rebuilt on every init because the dock and back button positions depend on the new width
        // and height.
        rebuildDockWidgets()
    }

    /**
     * Loads the desktop before importing, so the imports can skip servers and worlds that are
     * already present. TaskbarConfig must be loaded before init calls rebuildDockWidgets.
     * loadDesktopData also imports when data.json exists; these second passes match the same
     * addresses and folders and add nothing new. Without data.json, this is where the first import
     * happens.
     */
    private fun bootstrapOnce() {
        if (bootstrapped) return
        bootstrapped = true
        loadDesktopData()
        TaskbarConfig.load(getConfigDir())
        importExistingServers()
        importExistingWorlds()
        backgroundManager.loadSaved()
        syncPingsFromServerList()
        // Icons for the folder shown on open are loaded and pinged now; other folders load theirs
        // when navigated to.
        preloadIconsForCurrentFolder()
    }

    /**
     * Removes every dock widget and hit area first, so repeated calls never stack duplicates. Each
     * active entry gets an action. GLASS style records only a hit area; other styles add a vanilla
     * button, with MODS and ACCOUNT built by their integration helpers. The back button is
     * refreshed last.
     */
    private fun rebuildDockWidgets() {
        // Shadows the member of the same name and does the same two steps: it tracks the button
        // for later removal and adds it to the screen.
        fun addVanillaButton(button: Button) {
            taskbarButtons.add(button)
            addRenderableWidget(button)
        }

        backButton?.let { removeWidget(it) }
        backButton = null
        taskbarButtons.forEach { removeWidget(it) }
        taskbarButtons.clear()
        dockHitAreas.clear()

        val entries = TaskbarConfig.activeEntries()
        val n = entries.size
        val bw = dockButtonSize
        val bx = dockButtonX()
        val glassStyle = TaskbarConfig.buttonStyle() == TaskbarConfig.ButtonStyle.GLASS

        entries.forEachIndexed { index, entry ->
            val id = entry.buttonId() ?: return@forEachIndexed
            // Entries without a button id are skipped, but they still count in n and keep their
            // index, so their slot in the stack stays empty.
            val by = dockButtonY(index, n)
            val label = TaskbarConfig.displayLabel(id)
            val action: () -> Unit = when (id) {
                TaskbarConfig.ButtonId.MENU ->
                    { -> minecraft?.gui?.setScreen(parent ?: TitleScreen(false)) }
                TaskbarConfig.ButtonId.REFRESH ->
                    { -> refreshServers() }
                TaskbarConfig.ButtonId.GALLERY ->
                    { -> openBackgroundGallery() }
                TaskbarConfig.ButtonId.CLOCK ->
                    { -> addClockWidget() }
                TaskbarConfig.ButtonId.MODS ->
                    { -> if (minecraft != null) ModMenuIntegration.openModsScreen(this, minecraft!!) }
                TaskbarConfig.ButtonId.ACCOUNT ->
                    {
                        -> if (minecraft != null) {
                        // Account screen is looked up reflectively so the mod is optional
                        try {
                            // Any failure in the lookup or the construction is swallowed, and the
                            // current screen stays.
                            val cls = Class.forName("ru.vidtu.ias.screen.AccountScreen")
                            val ctor = cls.getConstructor(Screen::class.java)
                            val screen = ctor.newInstance(this) as Screen
                            minecraft!!.gui.setScreen(screen)
                        } catch (_: Exception) { }
                    }
                    }
                TaskbarConfig.ButtonId.SETTINGS ->
                    {
                        -> minecraft?.gui?.setScreen(OptionsScreen(this, minecraft!!.options, false))
                    }
                TaskbarConfig.ButtonId.CUSTOMIZE ->
                    { -> openTaskbarCustomize() }
            }

            // GLASS buttons are only hit areas. They are drawn during the background pass and
            // clicked through findGlassDockAt, so no widget is added.
            if (glassStyle) {
                dockHitAreas.add(DockHitArea(id, bx, by, action))
                return@forEachIndexed
            }

            // MODS and ACCOUNT get their buttons from the integration helpers. Every other id gets
            // a plain button labelled with its display label that runs the same action.
            val btn = when (id) {
                TaskbarConfig.ButtonId.MODS ->
                    ModMenuIntegration.createModsButton(this, minecraft!!, label, bx, by, bw)
                TaskbarConfig.ButtonId.ACCOUNT ->
                    IasIntegration.createAccountButton(this, minecraft!!, label, bx, by, bw)
                else ->
                    Button.builder(Component.literal(label)) { action() }
                        .bounds(bx, by, bw, bw)
                        .build()
            }
            // A null from an integration helper means no button, and the entry is left out of the
            // dock.
            addVanillaButton(btn ?: return@forEachIndexed)
        }
        // Called last so the back button is added again after the dock widgets were cleared.
        updateBackButton()
    }

    /**
     * Draws each glass hit area with its hover state. The bounds are inclusive on both edges, the
     * same as in findGlassDockAt.
     */
    private fun drawGlassDockButtons(context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int) {
        val bw = dockButtonSize
        dockHitAreas.forEach { area ->
            val hovered = mouseX in area.x..(area.x + bw) &&
                mouseY in area.y..(area.y + bw)
            DockButtonRenderer.drawGlass(
                context, area.x, area.y, bw, bw,
                hovered, false, TaskbarConfig.displayLabel(area.id)
            )
        }
    }

    /**
     * Returns the first area containing the point. An area spans x..x+24 inclusive, so the pixel
     * at x+24 still hits.
     */
    private fun findGlassDockAt(mouseX: Double, mouseY: Double): DockHitArea? {
        val bw = dockButtonSize
        return dockHitAreas.find {
            mouseX >= it.x && mouseX <= it.x + bw &&
                mouseY >= it.y && mouseY <= it.y + bw
        }
    }

    /**
     * Removes the old button before adding a new one, so repeated calls leave exactly one button
     * inside a folder and none at the root.
     */
    private fun updateBackButton() {
        backButton?.let { removeWidget(it) }
        backButton = null
        if (currentFolderId != null) {
            backButton = Button.builder(Component.translatable("galtafen.back")) { goToRoot() }
                .bounds(10, 3, 80, 20)
                .build()
            addRenderableWidget(backButton!!)
        }
    }

    /**
     * The selection and the context menu refer to items of the previous folder, so both are
     * cleared. Icons of the new folder are then queued and pinged.
     */
    private fun navigateToFolder(folderId: String?) {
        currentFolderId = folderId
        selectedId = null
        hideContextMenu()
        updateBackButton()
        preloadIconsForCurrentFolder()
    }

    /**
     * Shared by every DesktopScreen instance, so the thread pool and the grid constants outlive a
     * single screen.
     */
    companion object {
        // Daemon threads so pending pings never keep the game from exiting
        private val PINGER_EXECUTOR: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "GaltaFen-Pinger").apply { isDaemon = true }
        }
        /**
         * Grid for items placed automatically (imported, moved out, dropped into a folder): 6 per
         * row, 85 px apart horizontally and 95 px apart vertically.
         */
        private const val GRID_STEP_X = 85
        private const val ITEMS_PER_ROW = 6
        private const val GRID_STEP_Y = 95
    }

    // ================== 预加载当前目录图标 ==================
    private fun preloadIconsForCurrentFolder() {
        // Walks only the items of the shown folder. A server with an address queues its
        // servers.dat favicon for upload in tick and starts a ping unless one is already in
        // flight. A world loads or creates its icon texture. Folders and widgets need nothing.
        val currentItems = getCurrentItems()
        for (item in currentItems) {
            when (item.type) {
                ItemType.SERVER -> {
                    // Blank or missing addresses are skipped, because no favicon can be looked up
                    // or pinged for them.
                    val addr = item.serverAddress?.takeIf { it.isNotBlank() } ?: continue
                    val cacheKey = normalizeServerAddress(addr)
                    val staticBytes = getFaviconBytesForAddress(addr)
                    scheduleServerIconSync(addr, staticBytes)
                    // Skip addresses that are already being pinged
                    if (!pendingPingAddresses.contains(cacheKey)) {
                        pingServerForFavicon(item)
                    }
                }
                ItemType.WORLD -> {
                    val folder = item.worldFolder ?: continue
                    getWorldIcon(folder)
                }
                else -> {}
            }
        }
    }

    // ================== 当前目录项 ==================
    private fun getCurrentItems(): List<DesktopItem> {
        // Builds a new list on each call, so callers may change items while iterating the result;
        // a null folder id selects the root items.
        return items.filter { it.parentId == currentFolderId }
    }

    // ================== 导入已有服务器 ==================
    private fun importExistingServers() {
        // Returns without saving when servers.dat is missing or cannot be read.
        val serverList = safeLoadServerList() ?: return

        // Addresses are compared after trimming and lowercasing, so " Play.Example " and
        // "play.example" count as the same server.
        val existingAddresses = items
            .filter { it.type == ItemType.SERVER }
            .mapNotNull { it.serverAddress?.let { a -> normalizeServerAddress(a) } }
            .toSet()

        // Imports continue the grid after the items already on the desktop, so none covers another.
        var added = items.count { it.parentId == null }
        // Imported servers always go to the root, since no parentId is set. The file is saved
        // after the loop even when nothing was added.
        for (i in 0 until serverList.size()) {
            val info: ServerData = serverList.get(i)
            val normalizedAddr = normalizeServerAddress(info.ip)
            if (normalizedAddr !in existingAddresses) {
                // Lays imports out in a grid six columns wide: slot 7 (added = 7)
                // gets col 1, row 1, which puts it at posX 145, posY 185.
                val col = added % ITEMS_PER_ROW
                val row = added / ITEMS_PER_ROW
                val newItem = DesktopItem(
                    name = info.name ?: info.ip,
                    type = ItemType.SERVER,
                    serverAddress = info.ip,
                    serverName = info.name,
                    posX = 60 + col * GRID_STEP_X,
                    posY = 90 + row * GRID_STEP_Y,
                    ping = if (info.ping > 0) info.ping else null
                )
                items.add(newItem)
                added++
            }
        }
        saveDesktopData()
    }

    // ================== 导入已有世界 ==================
    private fun importExistingWorlds() {
        // Folder names of worlds already on the desktop; together with removedWorlds they decide
        // which saves are new.
        val existingWorlds = items
            .filter { it.type == ItemType.WORLD }
            .mapNotNull { it.worldFolder }
            .toSet()

        // 使用 Minecraft 内置 API 获取世界列表
        val mc = minecraft!!
        val levelSource = mc.levelSource
        // Candidate scanning and summary loading are waited on with get(), so the import blocks
        // until all summaries are read. Any failure yields an empty list, and nothing is imported.
        val summaries: List<LevelSummary> = try {
            levelSource.findLevelCandidates().let { levelSource.loadLevelSummaries(it).get() }
        } catch (_: Exception) {
            emptyList()
        }

        // Imports continue the grid after the items already on the desktop, so none covers another.
        var added = items.count { it.parentId == null }
        // Each new world takes the next grid slot after the root items and after the worlds added
        // so far in this pass.
        for (summary in summaries) {
            val folderName = summary.levelId
            // Skip already imported or user-deleted worlds
            if (folderName !in existingWorlds && folderName !in removedWorlds) {
                val col = added % ITEMS_PER_ROW
                val row = added / ITEMS_PER_ROW
                // A blank level name falls back to the folder name.
                val displayName = if (summary.levelName.isNullOrBlank()) folderName else summary.levelName
                val newItem = DesktopItem(
                    name = displayName,
                    type = ItemType.WORLD,
                    worldFolder = folderName,
                    posX = 60 + col * GRID_STEP_X,
                    posY = 90 + row * GRID_STEP_Y
                )
                // Check if new world was created with a specific position
                val pendingPos = loadAndConsumePendingWorldPos()
                // The first read deletes the pending file, and the fields are cleared when used.
                // Only the first new world found in a pass takes the saved position; later ones
                // keep their grid slot.
                if (pendingPos != null) {
                    newItem.posX = pendingPos.first
                    newItem.posY = pendingPos.second
                    // An empty parent in the file was read as null, so the world stays at the
                    // root.
                    if (pendingPos.third != null) {
                        newItem.parentId = pendingPos.third
                    }
                } else if (pendingWorldCreationX != null && pendingWorldCreationY != null) {
                    newItem.posX = pendingWorldCreationX!!
                    newItem.posY = pendingWorldCreationY!!
                    pendingWorldCreationX = null
                    pendingWorldCreationY = null
                    // 设置 parent 文件夹
                    if (pendingWorldParentId != null) {
                        newItem.parentId = pendingWorldParentId
                        pendingWorldParentId = null
                    }
                }
                items.add(newItem)
                // 预加载 world icon
                getWorldIcon(folderName)
                added++
            }
        }

        if (added > 0) saveDesktopData()
    }

    /**
     * Left empty so the vanilla screen background is not drawn over the image that
     * BackgroundManager renders.
     */
    override fun extractBackground(context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        // 不绘制默认背景
    }

    /**
     * Draw order sets the layering: background, icons, glass dock, context menu box, then the one
     * open overlay, then super for the vanilla widgets, then all text. The server detail panel
     * comes last so it covers everything.
     */
    override fun extractRenderState(context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        backgroundManager.advance(delta)
        // The last argument is true only inside a folder with no overlay open.
        backgroundManager.render(
            context,
            width,
            height,
            currentFolderId != null && !isDesktopOverlayOpen()
        )

        // 文件夹内部标题栏
        if (currentFolderId != null && !isDesktopOverlayOpen()) {
            // A 26 px title bar at the top, tall enough for the back button at y 3 with height 20
            // and for the folder title at y 6.
            context.fill(0, 0, width, 26, 0xAA2A4A6E.toInt())
            // Outlines the folder area from y 30, stopping dockReserveWidth plus 8 px before the
            // right edge so the dock stays outside it.
            context.outline(4, 30, width - dockReserveWidth() - 8, height - 36, 0x442A4A6E)
        }

        // 绘制图标（无文字）
        if (!isDesktopOverlayOpen()) {
            // Icons are drawn in list order, so a later item covers an earlier one where they
            // overlap.
            for (item in getCurrentItems()) {
                drawItemIcon(context, item, item.posX, item.posY, mouseX, mouseY)
            }
        }

        // 玻璃风格需要在底层矩形阶段直接绘制按钮本体；文字仍放到上层。
        if (!isDesktopOverlayOpen() && TaskbarConfig.buttonStyle() == TaskbarConfig.ButtonStyle.GLASS) {
            // Glass buttons are drawn here, before super, while their tooltips wait for the text
            // pass.
            drawGlassDockButtons(context, mouseX, mouseY)
        }

        // 右键菜单背景
        contextMenu?.render(context, font, contextMenuMouseX, contextMenuMouseY)

        // Only one overlay is drawn, checked in this order. The gallery paints a full background
        // of its own; the others first darken the desktop with drawPickerOverlayBackground.
        if (isBackgroundGalleryOpen) {
            drawBackgroundGalleryBackground(context)
        } else if (isTaskbarCustomizeOpen) {
            drawPickerOverlayBackground(context)
            drawTaskbarCustomize(context)
        } else if (isFolderIconPickerOpen) {
            drawPickerOverlayBackground(context)
            drawFolderIconPicker(context)
        } else if (isSizePickerOpen) {
            drawPickerOverlayBackground(context)
            drawSizePicker(context)
        }

        // Vanilla widgets are drawn here, above the icons and overlay panels: form fields, form
        // buttons, the back button and non-glass dock buttons.
        super.extractRenderState(context, mouseX, mouseY, delta)
        renderTextOverlays(context, mouseX, mouseY)

        // 服务器详细面板（矩形 + 文字）
        if (isServerDetailOpen()) {
            // Panel and text are drawn after everything else so the detail view covers icons,
            // labels and widgets.
            drawServerDetailPanel(context, mouseX, mouseY)
            drawServerDetailText(context, mouseX, mouseY)
        }
    }

    private fun renderTextOverlays(context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int) {
        if (currentFolderId != null && !isDesktopOverlayOpen()) {
            // The title falls back to the default folder name when the id no longer matches any
            // item.
            val folderName = items.firstOrNull { it.id == currentFolderId }?.name ?: Component.translatable("galtafen.default_folder").string
            val text = "\uD83D\uDCC1 $folderName"
            val tw = font.width(text)
            val tx = (width - tw) / 2
            drawSimpleText(context, text, tx, 6, 0xCCDDFF)
        }
        if (!isDesktopOverlayOpen()) {
            for (item in getCurrentItems()) {
                // Clock widgets get no label
                if (item.type == ItemType.WIDGET && item.widgetType == "clock") continue
                drawItemLabel(context, item, item.posX, item.posY)
            }
            // Tooltips use the same entries and positions as rebuildDockWidgets, so each label
            // lines up with its button in either style.
            val entries = TaskbarConfig.activeEntries()
            val entryCount = entries.size
            val btnSize = dockButtonSize
            val btnX = dockButtonX()
            entries.forEachIndexed { index, entry ->
                val buttonId = entry.buttonId() ?: return@forEachIndexed
                val y = dockButtonY(index, entryCount)
                val hovered = mouseX in btnX..(btnX + btnSize) && mouseY in y..(y + btnSize)
                if (!hovered) return@forEachIndexed
                val label = Component.translatable(buttonId.labelKey)
                val lw = font.width(label)
                // The label ends 8 px left of the button and is centered on its height: a 24 px
                // button at y 228 puts the text at y 236.
                drawSimpleText(context, label.string, btnX - lw - 8, y + (btnSize - 8) / 2, 0xCCDDFF)
            }
        }
        contextMenu?.renderText(context, font, contextMenuTitle)
        if (isBackgroundGalleryOpen) {
            drawBackgroundGalleryText(context)
        } else if (isTaskbarCustomizeOpen) {
            drawTaskbarCustomizeText(context)
        } else if (isFolderIconPickerOpen) {
            drawFolderIconPickerText(context)
        } else if (isSizePickerOpen) {
            drawSizePickerText(context)
        }
    }

    // ================== 绘制图标（无文字） ==================
    private fun drawItemIcon(context: GuiGraphicsExtractor, item: DesktopItem, x: Int, y: Int, mouseX: Int, mouseY: Int) {
        // The hover test uses inclusive bounds over the icon square only. The click test in
        // mouseClicked also covers a 4 px margin and the label area.
        val sz = getItemDisplaySize(item)
        val isSelected = item.id == selectedId
        val isHovered = mouseX in x..(x + sz) && mouseY in y..(y + sz)

        // 容器背景
        val bgColor = when {
            // Selection wins over hover; an item that is neither gets a faint dark plate behind
            // it.
            isSelected -> 0x80FFFFFF.toInt()
            isHovered -> 0x40FFFFFF
            else -> 0x20000000
        }
        // The plate reaches 4 px past the icon on every side, the same margin the click test uses.
        context.fill(x - 4, y - 4, x + sz + 4, y + sz + 4, bgColor)

        // 选中描边
        if (isSelected) {
            context.outline(x - 5, y - 5, sz + 10, sz + 10, 0xFFFFAA00.toInt())
        }

        // 根据类型绘制不同样式图标
        when (item.type) {
            ItemType.SERVER -> drawServerIcon(context, item, x, y)
            ItemType.WORLD -> drawWorldIcon(context, item, x, y)
            ItemType.FOLDER -> drawFolderIcon(context, item, x, y)
            // Only clock widgets are drawn; any other widget type shows just its plate.
            ItemType.WIDGET -> if (item.widgetType == "clock") {
                drawClockWidget(context, item, x, y)
            }
        }
    }

    // ================== 服务器图标 ==================
    private fun drawServerIcon(context: GuiGraphicsExtractor, item: DesktopItem, x: Int, y: Int) {
        // inset grows with size: 64 px gives 4, and anything below 48 px stays at the minimum of
        // 2.
        val sz = getItemDisplaySize(item)
        val inset = max(2, sz / 16)
        val address = item.serverAddress ?: ""

        // 深色底板
        context.fill(x, y, x + sz, y + sz, 0xFF0F1626.toInt())

        if (address.isNotBlank()) {
            // Returns false while no texture has been uploaded for the address, so the letter
            // shows until a favicon arrives.
            if (!drawDesktopServerIconTexture(context, address, x, y, sz)) {
                drawServerLetterIcon(context, item, x, y, sz, inset)  // fallback: letter
            }
        } else {
            drawServerLetterIcon(context, item, x, y, sz, inset)  // no address: letter
        }

        // 边框线
        context.outline(x - 1, y - 1, sz + 2, sz + 2, 0xFF4A6A9E.toInt())
    }

    // ================== 文件夹图标 ==================
    private fun drawFolderIcon(context: GuiGraphicsExtractor, item: DesktopItem, x: Int, y: Int) {
        FolderIcons.draw(context, item.folderStyle, x, y, getItemDisplaySize(item))
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    private fun drawWorldIcon(context: GuiGraphicsExtractor, item: DesktopItem, x: Int, y: Int) {
        // inset is at least 3: a 64 px icon gets 4, which leaves a 56 px inner frame.
        val sz = getItemDisplaySize(item)
        val iconId = getWorldIcon(item.worldFolder ?: "")
        val inset = maxOf(3, sz / 16)
        context.fill(x+inset, y+inset, x+sz-inset, y+sz-inset, 0xFF1A1A2E.toInt())
        context.outline(x+inset-1, y+inset-1, sz-inset*2+2, sz-inset*2+2, 0xFF4A5A7E.toInt())
        try {
            if (iconId != null) {
                // A 64 px icon gets an 8 px margin and is drawn 48 px wide, with the full 64x64
                // texture scaled into it.
                val inner = maxOf(4, sz / 8)
                drawTextureRegion(context, iconId, x+inner, y+inner, 0f, 0f, sz-inner*2, sz-inner*2, 64, 64, 64, 64)
            } else {
                context.fill(x+inset+2, y+inset+2, x+sz-inset-2, y+sz-inset-2, 0xFF3A3A5E.toInt())
                val letterX = x + (sz - font.width("W")) / 2
                val letterY = y + (sz - 8) / 2
                context.text(font, Component.literal("W"), letterX, letterY, 0xFF88AAFF.toInt())
            }
        } catch (_: Exception) {
            // A failed draw falls back to the same letter tile as a missing icon.
            context.fill(x+inset+2, y+inset+2, x+sz-inset-2, y+sz-inset-2, 0xFF3A3A5E.toInt())
            val letterX = x + (sz - font.width("W")) / 2
            val letterY = y + (sz - 8) / 2
            context.text(font, Component.literal("W"), letterX, letterY, 0xFF88AAFF.toInt())
        }
    }

    /**
     * Paints a 64x64 placeholder with two color bands and the first 9 characters of the name, then
     * writes it as icon.png into the save folder so later loads find a file. Failures are only
     * logged.
     */
    private fun createDefaultWorldIcon(iconFile: File, worldName: String) {
        try {
            val bi = java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_ARGB)
            val g = bi.createGraphics()
            g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
            g.color = java.awt.Color(0x22, 0x8B, 0x22)
            g.fillRect(0, 0, 64, 28)
            g.color = java.awt.Color(0x8B, 0x5A, 0x2B)
            g.fillRect(0, 28, 64, 36)
            g.color = java.awt.Color(0x55, 0x6B, 0x2F)
            g.drawLine(0, 26, 64, 30)
            g.color = java.awt.Color.WHITE
            // The name is cut to 9 characters and centered horizontally using the measured string
            // width.
            val text = worldName.take(9)
            val fm = g.fontMetrics
            val tw = fm.stringWidth(text)
            g.drawString(text, (64 - tw) / 2, 48)
            g.dispose()
            ImageIO.write(bi, "png", iconFile)
        } catch (e: Exception) {
            println("Failed to create default icon for $worldName: ${e.message}")
        }
    }

    /**
     * Returns the cached id when there is one. Otherwise the save must have a level.dat; icon.png
     * is created if missing, then decoded and registered as a DynamicTexture. Any failure returns
     * null without caching, so the next call tries again.
     */
    private fun getWorldIcon(worldFolder: String): Identifier? {
        if (worldFolder.isBlank()) return null
        val cached = worldIconCache[worldFolder]
        if (cached != null) return cached
        try {
            val runDir  = minecraft?.gameDirectory ?: return null
            val worldDir = java.nio.file.Paths.get(runDir.toString(), "saves", worldFolder)
            // A folder without level.dat is not treated as a world and gets no icon file.
            if (!Files.exists(worldDir) || !Files.exists(worldDir.resolve("level.dat"))) return null
            val iconFile = worldDir.resolve("icon.png").toFile()
            if (!iconFile.exists() || !iconFile.isFile) createDefaultWorldIcon(iconFile, worldFolder)
            if (!iconFile.exists() || !iconFile.isFile) return null
            val nativeImage = loadAnyImage(iconFile) ?: return null
            // The image is closed here because no texture has taken it over.
            if (nativeImage.width <= 0 || nativeImage.height <= 0) { nativeImage.close(); return null }
            return try {
                // Resource paths allow only lowercase letters, digits and ._-, so every other
                // character becomes _: "My World!" turns into "my_world_".
                val safe = worldFolder.lowercase().replace(Regex("[^a-z0-9._-]"), "_")
                val id   = Identifier.fromNamespaceAndPath("galtafen", "world_$safe")
                val tex  = DynamicTexture({ "galtafen/world_$safe" }, nativeImage)
                // Release old texture registration if it exists, then register
                minecraft?.textureManager?.release(id)
                minecraft?.textureManager?.register(id, tex)
                worldIconCache[worldFolder] = id
                id
            } catch (e: Exception) {
                println("Failed to register world icon texture for $worldFolder: ${e.message}")
                null
            }
        } catch (e: Exception) {
            println("Failed to load world icon for $worldFolder: ${e.message}")
            return null
        }
    }

    /**
     * Draws a square dial scaled from a 64 px design, three hands from the local time, and the
     * time text below the widget. clockFormat 0 prints 24-hour text; any other value prints
     * 12-hour text with AM or PM.
     */
    private fun drawClockWidget(context: GuiGraphicsExtractor, item: DesktopItem, x: Int, y: Int) {
        val use24 = item.clockFormat == 0
        val clockPx = getItemDisplaySize(item)
        val cx = x + clockPx / 2; val cy = y + clockPx / 2
        // Dial half-width scales with size: 64 px gives 26, and 32 px gives 13.
        val r  = clockPx * 26 / 64
        context.fill(cx-r, cy-r, cx+r, cy+r, 0xFF1A1A2E.toInt())
        context.outline(cx-r, cy-r, r*2, r*2, 0xFF4A6A9E.toInt())
        context.outline(cx-r+3, cy-r+3, (r-3)*2, (r-3)*2, 0xFF2A3F5E.toInt())
        // The center dot is 6 px at size 64 and never smaller than 2.
        val dot = (6 * (clockPx / 64.0)).toInt().coerceAtLeast(2)
        context.fill(cx-dot/2, cy-dot/2, cx+dot/2+1, cy+dot/2+1, 0xFFFFFFFF.toInt())
        val now = LocalTime.now()
        val sc = clockPx / 64.0
        // Hour hand: 30 degrees per hour plus the minute fraction, so 3:30 gives (3 + 0.5) * 30 =
        // 105 degrees. Hand lengths scale with size but keep minimums of 7, 10 and 12 px.
        drawClockHand(context, cx, cy, ((now.hour % 12) + now.minute/60.0) * 30.0, (12 * sc).toInt().coerceAtLeast(7), (3 * sc).toInt().coerceAtLeast(1), 0xFF88AAFF.toInt())
        drawClockHand(context, cx, cy, (now.minute + now.second/60.0) * 6.0, (18 * sc).toInt().coerceAtLeast(10), (2 * sc).toInt().coerceAtLeast(1), 0xFFAAFFAA.toInt())
        drawClockHand(context, cx, cy, now.second * 6.0, (22 * sc).toInt().coerceAtLeast(12), (1 * sc).toInt().coerceAtLeast(1), 0xFFFF5555.toInt())
        // Twelve-hour text maps hour 0 to 12 AM and hour 13 to 1 PM; minutes always have two
        // digits.
        val timeStr = if (use24) String.format("%02d:%02d", now.hour, now.minute)
                      else { val h = if (now.hour%12==0) 12 else now.hour%12; String.format("%d:%02d %s", h, now.minute, if (now.hour < 12) "AM" else "PM") }
        val tw = font.width(timeStr)
        context.text(font, Component.literal(timeStr), x + (clockPx - tw) / 2, y + clockPx + 2, 0xFFCCDDFF.toInt())
        // Locked clocks get a lock glyph near the top right corner of the dial.
        if (item.locked) context.text(font, Component.literal("🔒"), cx+r-12, cy-r+2, opaqueTextColor(0xFFFFFF))
    }

    /**
     * Angles run clockwise from 12 o'clock. Subtracting 90 turns them into screen angles, so 90
     * degrees gives cos 0 = 1 and the hand points right. The line is stamped as length + 1 small
     * squares of side thickness along its path.
     */
    private fun drawClockHand(context: GuiGraphicsExtractor, cx: Int, cy: Int, angleDeg: Double, length: Int, thickness: Int, color: Int) {
        val rad = Math.toRadians(angleDeg - 90)
        val ex = cx + (Math.cos(rad) * length).toInt(); val ey = cy + (Math.sin(rad) * length).toInt()
        val halfT = thickness / 2
        // length is raised to at least 1, which also keeps the divisor on the next line from being
        // zero.
        for (i in 0..length.coerceAtLeast(1)) {
            val t = i.toDouble() / length.coerceAtLeast(1)
            val px = cx + ((ex-cx)*t).toInt(); val py = cy + ((ey-cy)*t).toInt()
            context.fill(px-halfT, py-halfT, px+halfT+1, py+halfT+1, color)
        }
    }

    /** Normalize and lowercase a server address for stable icon keys/cache reuse. */
    private fun normalizeServerAddress(address: String): String {
        return address.trim().lowercase()
    }

    /**
     * All texture and favicon maps use this key, so the same server typed with different case or
     * padding shares one texture.
     */
    private fun serverIconKey(address: String): String = normalizeServerAddress(address)

    /**
     * Hands work to the client thread through execute; with no client instance the action is
     * dropped.
     */
    private fun runOnRenderThread(action: Runnable) {
        val mc = minecraft
        if (mc != null) {
            mc.execute(action)
        }
    }

    /**
     * Queues bytes for tick to upload. A copy is stored, so later changes to the caller's array
     * cannot alter it. A newer call for the same key replaces the older one, and null queues a
     * clear.
     */
    private fun scheduleServerIconSync(address: String, bytes: ByteArray?) {
        val key = serverIconKey(address)
        val snapshot = if (bytes == null) null else bytes.copyOf()
        pendingIconSyncByKey[key] = snapshot
    }

    /**
     * Takes a snapshot and clears the queue before uploading, so syncs queued during an upload
     * wait for the next tick instead of changing the map being iterated.
     */
    private fun flushPendingIconSyncs() {
        if (pendingIconSyncByKey.isEmpty()) return
        val pending = pendingIconSyncByKey.toMap()
        pendingIconSyncByKey.clear()
        for ((key, bytes) in pending) {
            syncServerIconFromBytes(key, bytes)
        }
    }

    private fun hasUploadedServerIcon(address: String): Boolean {
        return uploadedServerIconKeys.contains(serverIconKey(address))
    }

    /**
     * Created on first use per key and kept until clearServerIcons; forServer receives the trimmed
     * address.
     */
    private fun getOrCreateServerIcon(address: String): FaviconTexture? {
        val mc = minecraft ?: return null
        val key = serverIconKey(address)
        return serverIconCache.getOrPut(key) {
            FaviconTexture.forServer(mc.textureManager, address.trim())
        }
    }

    /**
     * A null input is returned as null without calling validateIcon; otherwise the result of
     * ServerData.validateIcon is passed on as it is.
     */
    private fun validateFaviconBytes(bytes: ByteArray?): ByteArray? {
        if (bytes == null) return null
        return ServerData.validateIcon(bytes)
    }

    /**
     * Validates, decodes with ImageIO and copies the pixels into a NativeImage. An image of any
     * other size is first drawn scaled into a 64x64 ARGB buffer, so a 128x128 favicon shrinks to
     * half. Decode errors return null.
     */
    private fun decodeServerIcon(bytes: ByteArray?): NativeImage? {
        val validated = validateFaviconBytes(bytes) ?: return null
        return try {
            // Use Java AWT for image decoding
            val bi = ImageIO.read(java.io.ByteArrayInputStream(validated)) ?: return null

            // Resize/convert to exactly 64x64 RGBA
            val target = if (bi.width != 64 || bi.height != 64) {
                val scaled = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)
                val g = scaled.createGraphics()
                g.drawImage(bi, 0, 0, 64, 64, null)
                g.dispose()
                scaled
            } else {
                bi
            }

            // Convert BufferedImage to NativeImage
            val nativeImage = NativeImage(target.width, target.height, false)
            for (y in 0 until target.height) {
                for (x in 0 until target.width) {
                    // getRGB returns ARGB ints, which are passed to setPixel unchanged for every
                    // pixel.
                    nativeImage.setPixel(x, y, target.getRGB(x, y))
                }
            }
            nativeImage
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Null bytes clear the texture and forget the key, which counts as success. Bytes that fail to
     * decode return false and leave state untouched. A good image is uploaded, closed by use, and
     * its key is marked as holding an image.
     */
    private fun uploadServerIcon(address: String, bytes: ByteArray?): Boolean {
        val key = serverIconKey(address)
        val icon = getOrCreateServerIcon(address) ?: return false
        if (bytes == null) {
            icon.clear()
            serverIconLastBytes[key] = null
            uploadedServerIconKeys.remove(key)
            return true
        }
        val image = decodeServerIcon(bytes) ?: return false
        return try {
            image.use { icon.upload(it) }
            uploadedServerIconKeys.add(key)
            true
        } catch (e: Throwable) {
            println("[GaltaFen] Failed to upload icon for $address: ${e.message}")
            false
        }
    }

    /**
     * Does nothing when the bytes equal the last upload or when both are null. After a failed
     * upload the last record becomes null, so the same bytes are tried again on the next call, for
     * example in the next frame.
     */
    private fun syncServerIconFromBytes(address: String, bytes: ByteArray?) {
        val key = serverIconKey(address)
        val last = serverIconLastBytes[key]
        if (bytes != null && last != null && bytes.contentEquals(last)) return
        if (bytes == null && last == null) return
        if (uploadServerIcon(address, bytes)) {
            serverIconLastBytes[key] = if (bytes == null) null else bytes.copyOf()
        } else if (bytes != null) {
            serverIconLastBytes[key] = null
        }
    }

    /**
     * Syncs the texture with the best known bytes every frame, live ping bytes first, then blits
     * it scaled from 64x64 to size. Returns false when nothing is uploaded, and the caller then
     * draws a letter.
     */
    private fun drawDesktopServerIconTexture(context: GuiGraphicsExtractor, address: String, x: Int, y: Int, size: Int): Boolean {
        syncServerIconFromBytes(address, getFaviconBytesForAddress(address))
        if (!hasUploadedServerIcon(address)) return false
        // Non-null here, because a key enters uploadedServerIconKeys only after
        // getOrCreateServerIcon returned a texture for it, and clearServerIcons empties both
        // together.
        val icon = getOrCreateServerIcon(address)!!
        val id = icon.textureLocation()
        drawTextureRegion(context, id, x, y, 0f, 0f, size, size, 64, 64, 64, 64)
        return true
    }

    /**
     * Same as the desktop version, but always drawn at the detail panel's 64 px size.
     */
    private fun drawServerDetailIconTexture(context: GuiGraphicsExtractor, address: String, x: Int, y: Int): Boolean {
        syncServerIconFromBytes(address, getFaviconBytesForAddress(address))
        if (!hasUploadedServerIcon(address)) return false
        val icon = getOrCreateServerIcon(address)!!
        val id = icon.textureLocation()
        drawTextureRegion(context, id, x, y, 0f, 0f, serverDetailIconSize, serverDetailIconSize, 64, 64, 64, 64)
        return true
    }

    /**
     * Shows the first character of the name in upper case, or S when the name is empty, centered
     * and raised by 2 px.
     */
    private fun drawServerLetterIcon(context: GuiGraphicsExtractor, item: DesktopItem, x: Int, y: Int, sz: Int, inset: Int) {
        context.fill(x+inset+2, y+inset+2, x+sz-inset-2, y+sz-inset-2, 0xFF1E2A44.toInt())
        val letter = item.name.firstOrNull()?.toString()?.uppercase() ?: "S"
        val letterW = font.width(letter)
        val lx = x + (sz - letterW) / 2
        val ly = y + (sz - 8) / 2 - 2
        context.text(font, Component.literal(letter), lx, ly, 0xFF9EC1FF.toInt())
    }

    // ── Favicon fetching ──────────────────────────────────────────────────────

    private fun getLegacyFaviconBytes(info: ServerData): ByteArray? {
        // Tries possible legacy field variants of ServerData by reflection.
        for (fname in arrayOf("icon", "iconBase64", "favicon")) {
            // Each field name is tried in turn; a missing field, a decode error or an empty value
            // moves on to the next. A string value may carry a prefix up to its first comma, and
            // only the part after the comma is decoded as Base64.
            try {
                val f = ServerData::class.java.getDeclaredField(fname)
                f.isAccessible = true
                val v = f.get(info)
                if (v is ByteArray && v.isNotEmpty()) return v
                if (v is String && v.isNotBlank()) {
                    val b64 = if (v.contains(",")) v.substringAfter(",") else v
                    return java.util.Base64.getDecoder().decode(b64)
                }
            } catch (_: Exception) {}
        }
        return null
    }

    /** Resolve servers.dat / ping favicon bytes for a server address. */
    private fun getFaviconBytesForAddress(address: String): ByteArray? {
        // Live ping bytes win. A stored null or a missing entry falls back to servers.dat, where
        // the first entry with the same key decides: its iconBytes if they validate, otherwise
        // whatever legacy field validates.
        if (address.isBlank()) return null
        val key = serverIconKey(address)
        liveFaviconBytes[key]?.let { return it }
        try {
            val list = safeLoadServerList() ?: return null
            for (i in 0 until list.size()) {
                val info = list.get(i)
                if (serverIconKey(info.ip) != key) continue
                validateFaviconBytes(info.iconBytes)?.let { return it }
                return validateFaviconBytes(getLegacyFaviconBytes(info))
            }
        } catch (_: Exception) {
        }
        return null
    }

    /**
     * Clears every texture and all favicon bookkeeping, including the in-flight ping markers, so a
     * refresh can start pings again for every address.
     */
    private fun clearServerIcons() {
        for (icon in serverIconCache.values) {
            try {
                icon.clear()
            } catch (_: Exception) {
            }
        }
        serverIconCache.clear()
        serverIconLastBytes.clear()
        uploadedServerIconKeys.clear()
        liveFaviconBytes.clear()
        pendingPingAddresses.clear()
        pendingIconSyncByKey.clear()
    }

    /**
     * The panel is centered: at 800x480 its top-left is (306, 130), and the connect button's
     * top-left is (350, 312), 16 px above the panel's bottom edge.
     */
    private fun serverDetailPanelLeft() = (width - serverDetailPanelW) / 2
    private fun serverDetailPanelTop() = (height - serverDetailPanelH) / 2
    private fun serverDetailConnectBtnLeft() = serverDetailPanelLeft() + (serverDetailPanelW - serverDetailConnectBtnW) / 2
    private fun serverDetailConnectBtnTop() = serverDetailPanelTop() + serverDetailPanelH - serverDetailConnectBtnH - 16

    /**
     * Inclusive bounds; a click outside them closes the panel.
     */
    private fun isInsideServerDetailPanel(mouseX: Double, mouseY: Double): Boolean {
        val left = serverDetailPanelLeft()
        val top = serverDetailPanelTop()
        return mouseX >= left && mouseX <= left + serverDetailPanelW &&
            mouseY >= top && mouseY <= top + serverDetailPanelH
    }

    private fun isServerDetailConnectHit(mouseX: Double, mouseY: Double): Boolean {
        val left = serverDetailConnectBtnLeft()
        val top = serverDetailConnectBtnTop()
        return mouseX >= left && mouseX <= left + serverDetailConnectBtnW &&
            mouseY >= top && mouseY <= top + serverDetailConnectBtnH
    }

    /**
     * Only servers with an address open. The detail view gets its own ServerData, filled from
     * servers.dat first; then the icon is queued and a fresh ping is started.
     */
    private fun openServerDetail(item: DesktopItem) {
        if (item.type != DesktopItem.ItemType.SERVER) return
        val addr = item.serverAddress ?: return
        hideContextMenu()
        selectedId = item.id
        serverDetailItem = item
        serverDetailInfo = ServerData(item.name, addr.trim(), ServerData.Type.OTHER)
        syncServerDetailFromServerList()
        scheduleServerIconSync(addr, getFaviconBytesForAddress(addr))
        pingServerForDetail()
    }

    private fun closeServerDetail() {
        serverDetailItem = null
        serverDetailInfo = null
        serverDetailPingPending = false
    }

    /** Merge cached ping/favicon/MOTD from servers.dat into the detail overlay. */
    private fun syncServerDetailFromServerList() {
        val info = serverDetailInfo ?: return
        val list = safeLoadServerList() ?: return
        for (i in 0 until list.size()) {
            val saved = list.get(i)
            if (serverIconKey(saved.ip) != serverIconKey(info.ip)) continue
            // Copies all cached status from the first matching entry. The saved state is taken
            // only when a positive ping shows the entry was reached before.
            info.ping = saved.ping
            info.iconBytes = saved.iconBytes
            info.players = saved.players
            info.motd = saved.motd
            info.version = saved.version
            info.protocol = saved.protocol
            if (saved.ping > 0L) {
                info.setState(saved.state())
            }
            return
        }
    }

    /**
     * Starts a status ping for the detail entry on the shared pool. Both callbacks return to the
     * render thread before touching screen state; the favicon callback copies the bytes first. On
     * completion the protocol decides between SUCCESSFUL and INCOMPATIBLE, and a thrown exception
     * marks UNREACHABLE. pendingPingAddresses is not used here, so this can run alongside a
     * favicon ping for the same address.
     */
    private fun pingServerForDetail() {
        val item = serverDetailItem ?: return
        val info = serverDetailInfo ?: return
        val address = item.serverAddress ?: return
        val mc = minecraft ?: return
        val pinger = serverListPinger ?: return
        val cacheKey = serverIconKey(address)

        // Set before the submit, so the panel shows the pinging text from the next frame on.
        serverDetailPingPending = true
        info.setState(ServerData.State.PINGING)

        val favicon = Runnable {
            val bytes = info.iconBytes?.copyOf()
            runOnRenderThread {
                liveFaviconBytes[cacheKey] = bytes?.copyOf()
                scheduleServerIconSync(address, bytes)
            }
        }
        val complete = Runnable {
            runOnRenderThread {
                serverDetailPingPending = false
                // The ping is copied back to the desktop item, so the panel can show it as the
                // fallback value the next time it opens.
                item.ping = info.ping
                info.setState(
                    if (info.protocol == SharedConstants.getCurrentVersion().protocolVersion())
                        ServerData.State.SUCCESSFUL
                    else
                        ServerData.State.INCOMPATIBLE
                )
            }
        }

        PINGER_EXECUTOR.submit {
            try {
                pinger.pingServer(
                    info,
                    favicon,
                    complete,
                    EventLoopGroupHolder.remote(
                        mc.options.useNativeTransport()
                    ),
                )
            } catch (e: Exception) {
                println("[GaltaFen] Failed to ping $address for server detail: ${e.message}")
                runOnRenderThread {
                    serverDetailPingPending = false
                    info.setState(ServerData.State.UNREACHABLE)
                }
            }
        }
    }

    /**
     * Button fill: hover first, then a darker shade while the ping is pending, otherwise the
     * normal green.
     */
    private fun drawServerDetailPanel(context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int) {
        val item = serverDetailItem ?: return
        val address = item.serverAddress ?: return
        val panelX = serverDetailPanelLeft()
        val panelY = serverDetailPanelTop()

        context.fill(panelX, panelY, panelX + serverDetailPanelW, panelY + serverDetailPanelH, 0xFF121B28.toInt())
        context.outline(panelX, panelY, serverDetailPanelW, serverDetailPanelH, 0xFF4A90D9.toInt())

        val iconX = panelX + (serverDetailPanelW - serverDetailIconSize) / 2
        val iconY = panelY + 18
        context.fill(iconX - 2, iconY - 2, iconX + serverDetailIconSize + 2, iconY + serverDetailIconSize + 2, 0xFF0F1626.toInt())

        // Falls back to a letter while no favicon texture has been uploaded.
        if (!drawServerDetailIconTexture(context, address, iconX, iconY)) {
            drawServerDetailLetterIcon(context, item, iconX, iconY)
        }
        context.outline(iconX - 1, iconY - 1, serverDetailIconSize + 2, serverDetailIconSize + 2, 0xFF4A6A9E.toInt())

        val btnX = serverDetailConnectBtnLeft()
        val btnY = serverDetailConnectBtnTop()
        val btnHover = mouseX >= btnX && mouseX <= btnX + serverDetailConnectBtnW &&
            mouseY >= btnY && mouseY <= btnY + serverDetailConnectBtnH
        val btnBg = when {
            btnHover -> 0xFF2E7D32.toInt()
            serverDetailPingPending -> 0xFF1E4A28.toInt()
            else -> 0xFF256329.toInt()
        }
        context.fill(btnX, btnY, btnX + serverDetailConnectBtnW, btnY + serverDetailConnectBtnH, btnBg)
        context.outline(btnX, btnY, serverDetailConnectBtnW, serverDetailConnectBtnH, if (btnHover) 0xFF6AD47A.toInt() else 0xFF3A8A48.toInt())
    }

    private fun drawServerDetailLetterIcon(context: GuiGraphicsExtractor, item: DesktopItem, x: Int, y: Int) {
        context.fill(x + 4, y + 4, x + serverDetailIconSize - 4, y + serverDetailIconSize - 4, 0xFF1E2A44.toInt())
        val letter = item.name.firstOrNull()?.toString()?.uppercase() ?: "S"
        val letterW = font.width(letter)
        context.text(font, Component.literal(letter), x + (serverDetailIconSize - letterW) / 2, y + (serverDetailIconSize - 8) / 2 - 2, 0xFF9EC1FF.toInt())
    }


    /**
     * Centers four lines under the icon (name, address, player count and ping), then the connect
     * label on its button.
     */
    private fun drawServerDetailText(context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int) {
        val item = serverDetailItem ?: return
        val info = serverDetailInfo
        val address = item.serverAddress ?: return
        val panelX = serverDetailPanelLeft()
        val panelY = serverDetailPanelTop()
        val centerX = panelX + serverDetailPanelW / 2

        var name = item.name
        // Names longer than 18 characters show their first 15 characters and an ellipsis, the same
        // rule as drawItemLabel.
        if (name.length > 18) name = name.take(15) + "…"
        val nameW = font.width(name)
        context.text(font, Component.literal(name), centerX - nameW / 2, panelY + 90, opaqueTextColor(0xFFFFFF))

        var ip = address
        val maxIpW = serverDetailPanelW - 16
        // Drops characters from the end until the address fits in 172 px (panel width minus 16),
        // keeping at least 3. If any were dropped, one more goes to make room for the ellipsis.
        while (ip.length > 3 && font.width(ip) > maxIpW) ip = ip.dropLast(1)
        if (ip != address) ip = ip.dropLast(1) + "…"
        val ipW = font.width(ip)
        context.text(font, Component.literal(ip), centerX - ipW / 2, panelY + 104, opaqueTextColor(0x8899BB))

        // The pinging text shows only while the ping is pending and no player data exists;
        // otherwise the player count or an unknown label is shown.
        val onlineText: Component = if (serverDetailPingPending && info?.players == null) {
            Component.translatable("galtafen.server_detail.pinging")
        } else {
            val players: ServerStatus.Players? = info?.players
            if (players != null) ServerStatusPinger.formatPlayerCount(players.online(), players.max())
            else Component.translatable("galtafen.server_detail.unknown_online")
        }
        val onlineStr = onlineText.string
        val onlineW = font.width(onlineStr)
        context.text(font, Component.literal(onlineStr), centerX - onlineW / 2, panelY + 122, opaqueTextColor(0xAABBCC))

        // Order: pending with no positive ping shows pinging, then a positive detail ping, then
        // the item's stored ping, otherwise unknown.
        val pingText: Component = when {
            serverDetailPingPending && (info == null || info.ping <= 0L) -> Component.translatable("galtafen.server_detail.pinging")
            info != null && info.ping > 0L -> Component.translatable("galtafen.server_detail.ping", info.ping)
            item.ping != null && item.ping!! > 0L -> Component.translatable("galtafen.server_detail.ping", item.ping!!)
            else -> Component.translatable("galtafen.server_detail.unknown_ping")
        }
        val pingStr = pingText.string
        val pingW = font.width(pingStr)
        context.text(font, Component.literal(pingStr), centerX - pingW / 2, panelY + 136, opaqueTextColor(0x8899AA))

        val label = Component.translatable("galtafen.context.connect").string
        val btnX = serverDetailConnectBtnLeft()
        val btnY = serverDetailConnectBtnTop()
        val labelW = font.width(label)
        context.text(font, Component.literal(label), btnX + (serverDetailConnectBtnW - labelW) / 2, btnY + (serverDetailConnectBtnH - 8) / 2, opaqueTextColor(0xFFFFFF))
    }


    /**
     * Copies each positive servers.dat ping onto the first desktop server with the same key;
     * entries without a matching item are ignored.
     */
    private fun syncPingsFromServerList() {
        val list = safeLoadServerList() ?: return
        for (i in 0 until list.size()) {
            val info = list.get(i)
            val item = items.find { it.type == DesktopItem.ItemType.SERVER &&
                it.serverAddress?.let { address -> normalizeServerAddress(address) } == normalizeServerAddress(info.ip) } ?: continue
            if (info.ping > 0L) item.ping = info.ping
        }
    }

    /**
     * Returns null when there is no client, no servers.dat, a file under 10 bytes, or any load
     * error. Each call builds a new ServerList and reads the file again.
     */
    private fun safeLoadServerList(): ServerList? {
        return try {
            val runDir = minecraft?.gameDirectory ?: return null
            val f = File(runDir, "servers.dat")
            if (!f.exists() || f.length() < 10L) return null
            ServerList(minecraft).also { it.load() }
        } catch (_: Exception) { null }
    }

    /**
     * Gives full alpha to colors written as plain RGB: 0xFFFFFF becomes 0xFFFFFFFF, while
     * 0x80FFFFFF keeps its own alpha.
     */
    private fun opaqueTextColor(color: Int): Int {
        return if (color ushr 24 != 0) color else color or 0xFF000000.toInt()
    }

    /**
     * The label is centered under the icon, 4 px below it. A 20-character name is shown as its
     * first 15 characters and an ellipsis.
     */
    private fun drawItemLabel(context: GuiGraphicsExtractor, item: DesktopItem, x: Int, y: Int) {
        val sz = getItemDisplaySize(item)

        var displayName = item.name
        if (displayName.length > 18) {
            displayName = displayName.take(15) + "…"
        }

        val textWidth = font.width(displayName)
        val labelX = x + (sz - textWidth) / 2
        val labelY = y + sz + 4

        context.text(font, Component.literal(displayName), labelX, labelY, opaqueTextColor(0xFFFFFF))
    }

    private fun drawSimpleText(context: GuiGraphicsExtractor, str: String, x: Int, y: Int, color: Int) {
        context.text(font, Component.literal(str), x, y, opaqueTextColor(color))
    }

    private fun drawStretchedTexture(context: GuiGraphicsExtractor, texture: Identifier, x: Int, y: Int, width: Int, height: Int) {
        context.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0f, 0f, width, height, width, height)
    }

    /**
     * Draws a regionW by regionH area of a texW by texH texture, scaled to displayW by displayH.
     * Icons pass 64x64, so a 64 px favicon fills an item of any size.
     */
    private fun drawTextureRegion(context: GuiGraphicsExtractor, texture: Identifier, x: Int, y: Int,
                                   u: Float, v: Float, displayW: Int, displayH: Int,
                                   regionW: Int, regionH: Int, texW: Int, texH: Int) {
        context.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, displayW, displayH, regionW, regionH, texW, texH)
    }

    /**
     * A click goes to the first handler that takes it, in this order: taskbar customize, folder
     * icon picker, size picker, gallery, server detail, glass dock, context menu, open form,
     * items, empty space. Each open overlay consumes every click, whatever the button.
     */
    override fun mouseClicked(click: MouseButtonEvent, doubleClick: Boolean): Boolean {
        val mouseX = click.x()
        val mouseY = click.y()
        val button = click.button()

        if (isTaskbarCustomizeOpen) {
            // Only left clicks act in the customize panel; clicks that miss its controls are still
            // consumed.
            if (button == 0) {
                handleTaskbarCustomizeClick(mouseX, mouseY)
                return true
            }
            return true
        }

        if (isFolderIconPickerOpen) {
            if (button == 0) {
                val style = findFolderIconPickerAt(mouseX, mouseY)
                if (style != null) {
                    // The pickers work in two steps: the first click on a cell highlights it, and
                    // a second click on the highlighted cell applies it and closes the picker.
                    if (pendingFolderIconStyle == style) {
                        applyFolderIconSelection(style)
                    } else {
                        pendingFolderIconStyle = style
                    }
                    return true
                }
                return true
            }
            return true
        }

        if (isSizePickerOpen) {
            if (button == 0) {
                val level = findSizePickerAt(mouseX, mouseY)
                if (level != null) {
                    if (pendingSizeLevel == level) {
                        applySizeSelection(level)
                    } else {
                        pendingSizeLevel = level
                    }
                    return true
                }
                return true
            }
            return true
        }

        if (isBackgroundGalleryOpen) {
            if (button == 0) {
                val img = findGalleryItemAt(mouseX, mouseY)
                if (img != null) {
                    if (pendingGallerySelection == img) {
                        // The chosen image is loaded and saved as the current background; then the
                        // gallery closes and resets its scroll.
                        backgroundManager.load(img)
                        backgroundManager.saveCurrent()
                        // Then close the menu
                        isBackgroundGalleryOpen = false
                        pendingGallerySelection = null
                        galleryScrollOffset = 0
                    } else {
                        pendingGallerySelection = img
                    }
                    return true
                }
                return true
            }
            return true
        }

        // A second tap on the shown server within 400 ms goes on to mouseReleased, which connects.
        if (isServerDetailOpen() && !(findItemAt(mouseX, mouseY) == serverDetailItem && System.currentTimeMillis() - lastServerTapTime < 400)) {
            // Inside the panel only the connect button acts. A click outside closes the panel, and
            // either way the click goes no further.
            if (button == 0) {
                if (isServerDetailConnectHit(mouseX, mouseY)) {
                    serverDetailItem?.let { connectToServer(it) }
                    closeServerDetail()
                    return true
                }
                if (!isInsideServerDetailPanel(mouseX, mouseY)) {
                    closeServerDetail()
                }
                return true
            }
            return true
        }

        if (!isDesktopOverlayOpen() &&
            TaskbarConfig.buttonStyle() == TaskbarConfig.ButtonStyle.GLASS &&
            button == 0
        ) {
            // A glass dock hit runs the button action and ends the click; a miss falls through to
            // the desktop.
            findGlassDockAt(mouseX, mouseY)?.let { hit ->
                hit.action()
                return true
            }
        }

        // Store mouse position for context menu
        contextMenuMouseX = mouseX
        contextMenuMouseY = mouseY

        // Context menu handling
        contextMenu?.let { menu ->
            if (menu.handleClick(mouseX, mouseY)) {
                // A click on a menu option runs it and closes the menu. Any other click closes the
                // menu and carries on, so the same click can select an item or open a new menu.
                hideContextMenu()
                return true
            }
            hideContextMenu()
        }

        // An open add or edit form gets clicks on its own widgets before the icons under it.
        if ((isAddingServer || isAddingFolder || editingItem != null) && super.mouseClicked(click, doubleClick)) return true

        // Check if clicked on an existing item
        val currentItems = getCurrentItems()
        // The first item in list order whose area contains the point takes the click.
        for (item in currentItems) {
            val x = item.posX
            val y = item.posY
            val sz = getItemDisplaySize(item)
            // The hit area is the icon plus 4 px on each side and 20 px below, which covers the
            // label.
            if (mouseX >= x - 4 && mouseX <= x + sz + 4 && mouseY >= y - 4 && mouseY <= y + sz + 20) {
                when (button) {
                    0 -> {
                        // Server cards always start a drag. Whether the press was a tap, and
                        // whether it was a double tap, is decided in mouseReleased.
                        if (item.type == DesktopItem.ItemType.SERVER) {
                            selectedId = item.id
                            pendingServerPressItem = item
                            pendingServerPressX = mouseX
                            pendingServerPressY = mouseY
                            pendingServerDragged = false
                            startDragging(item, mouseX, mouseY)
                            return true
                        }

                        val now = System.currentTimeMillis()
                        // A second press on the same item within 400 ms opens it and resets the
                        // record, so a third press starts a new pair.
                        if (lastClickedId == item.id && now - lastClickTime < 400) {
                            openItem(item)
                            lastClickedId = null
                            return true
                        }
                        selectedId = item.id
                        lastClickedId = item.id
                        lastClickTime = now
                        pendingServerPressItem = null
                        pendingServerDragged = false
                        // Don't start dragging locked widgets
                        if (item.type != DesktopItem.ItemType.WIDGET || !item.locked) {
                            startDragging(item, mouseX, mouseY)
                        }
                        return true
                    }
                    1 -> {
                        // A right-click selects the item and opens its menu at the pointer.
                        selectedId = item.id
                        showContextMenu(mouseX.toInt(), mouseY.toInt(), item)
                        return true
                    }
                }
            }
        }

        // Right-click empty space: store position and show background context menu
        if (button == 1) {
            selectedId = null
            // Keep the stored position inside the usable desktop area
            lastBackgroundClickX = mouseX.toInt().coerceIn(10, width - iconSize - dockReserveWidth() - 10)
            // At height 480 the stored y is kept within 50..406, and at width 800 the x line above
            // keeps x within 10..688.
            lastBackgroundClickY = mouseY.toInt().coerceIn(50, height - iconSize - 10)
            showBackgroundContextMenu(mouseX.toInt(), mouseY.toInt())
            return true
        }

        // A left click on empty space clears the selection and goes to the vanilla handler, which
        // reaches the widgets.
        selectedId = null
        return super.mouseClicked(click, doubleClick)
    }

    /**
     * A server press that moves past the threshold becomes a drag and closes the detail panel. The
     * dragged item then follows the pointer, snapped to 16 px and clamped inside the desktop area.
     */
    override fun mouseDragged(click: MouseButtonEvent, offsetX: Double, offsetY: Double): Boolean {
        val mouseX = click.x()
        val mouseY = click.y()
        pendingServerPressItem?.let { pending ->
            if (!pendingServerDragged) {
                val dx = mouseX - pendingServerPressX
                val dy = mouseY - pendingServerPressY
                if (dx * dx + dy * dy > serverClickDragThreshold * serverClickDragThreshold) {
                    pendingServerDragged = true
                    closeServerDetail()
                }
            }
        }
        draggedItem?.let { item ->
            var x = (mouseX - dragOffsetX).toInt()
            var y = (mouseY - dragOffsetY).toInt()
            
            // Snap to grid for cleaner placement
            val gridSize = 16
            // Rounds to the nearest multiple of 16: 37 becomes (37 + 8) / 16 * 16 = 32, and 40
            // becomes 48.
            x = (x + gridSize / 2) / gridSize * gridSize
            y = (y + gridSize / 2) / gridSize * gridSize
            
            val sz = getItemDisplaySize(item)
            // Clamped to 10 px from the left, to the dock reserve plus 10 px from the right, to 50
            // px from the top and to 10 px from the bottom.
            item.posX = x.coerceIn(10, width - sz - dockReserveWidth() - 10)
            item.posY = y.coerceIn(50, height - sz - 10)
            return true
        }
        return super.mouseDragged(click, offsetX, offsetY)
    }

    /**
     * Ends a drag: the position is snapped, clamped and saved. A server or world released over a
     * folder moves into it. Otherwise a server press that never moved counts as a tap; two taps
     * within 400 ms connect, and a single tap opens the detail panel.
     */
    override fun mouseReleased(click: MouseButtonEvent): Boolean {
        val mouseX = click.x()
        val mouseY = click.y()
        draggedItem?.let { item ->
            val pendingServer = pendingServerPressItem?.id == item.id && !pendingServerDragged
            val isServerTap = pendingServer && item.type == DesktopItem.ItemType.SERVER
            
            // Snap to grid on release
            val grid = 16
            item.posX = (item.posX + grid / 2) / grid * grid
            item.posY = (item.posY + grid / 2) / grid * grid
            val sz = getItemDisplaySize(item)
            item.posX = item.posX.coerceIn(10, width - sz - dockReserveWidth() - 10)
            item.posY = item.posY.coerceIn(50, height - sz - 10)

            // Check if dragged item was dropped onto a folder
            if (item.type == DesktopItem.ItemType.SERVER || item.type == DesktopItem.ItemType.WORLD) {
                // The dragged item is excluded, since it sits under the pointer and would
                // otherwise be found.
                val targetFolder = findItemAt(mouseX, mouseY, item)
                if (targetFolder != null && targetFolder.type == DesktopItem.ItemType.FOLDER && targetFolder.id != item.id) {
                    item.parentId = targetFolder.id
                    // The count includes the moved item, because its parentId was set just above:
                    // the first item dropped into an empty folder counts 1 and lands at column 1,
                    // posX 145, posY 90.
                    val idx = items.count { it.parentId == targetFolder.id }
                    item.posX = 60 + (idx % ITEMS_PER_ROW) * GRID_STEP_X
                    item.posY = 90 + (items.count { it.parentId == targetFolder.id } / ITEMS_PER_ROW) * GRID_STEP_Y
                    saveDesktopData()
                    draggedItem = null
                    refreshUi()
                    return true
                }
            }

            saveDesktopData()
            draggedItem = null
            // A second tap within 400 ms connects and closes the detail panel; otherwise the panel
            // opens and this tap is recorded.
            if (isServerTap) {
                val now = System.currentTimeMillis()
                if (lastServerTapId == item.id && now - lastServerTapTime < 400) {
                    connectToServer(item)
                    closeServerDetail()
                    lastServerTapId = null
                } else {
                    openServerDetail(item)
                    lastServerTapId = item.id
                    lastServerTapTime = now
                }
            }
            // Press state is cleared on every release that ends a drag.
            pendingServerPressItem = null
            pendingServerDragged = false
            return true
        }
        return super.mouseReleased(click)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        // One wheel notch scrolls one row plus its gap, 40 px at full row height, and the result
        // is then clamped.
        if (isTaskbarCustomizeOpen && verticalAmount != 0.0) {
            val rowH = effectiveTaskbarCustomizeRowH()
            taskbarCustomizeScroll = (taskbarCustomizeScroll - verticalAmount * (rowH + taskbarCustomizeRowGap)).toInt()
            clampTaskbarCustomizeScroll()
            return true
        }
        if (isBackgroundGalleryOpen && verticalAmount != 0.0) {
            // In the gallery, one notch moves one entry stride of 60 px.
            galleryScrollOffset = (galleryScrollOffset - verticalAmount * galleryItemStride).toInt()
            clampGalleryScroll()
            return true
        }

        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
    }

    override fun mouseMoved(mouseX: Double, mouseY: Double) {
        // Stored here because ContextMenu.render reads the pointer from these fields.
        contextMenuMouseX = mouseX
        contextMenuMouseY = mouseY
        super.mouseMoved(mouseX, mouseY)
    }

    /**
     * Uses the same area as mouseClicked: the icon plus 4 px around it and 20 px below. exclude
     * skips one item; mouseReleased passes the dragged item.
     */
    private fun findItemAt(mx: Double, my: Double, exclude: DesktopItem? = null): DesktopItem? {
        for (item in getCurrentItems()) {
            if (item == exclude) continue
            val ix = item.posX; val iy = item.posY
            val sz = getItemDisplaySize(item)
            if (mx >= ix - 4 && mx <= ix + sz + 4 && my >= iy - 4 && my <= iy + sz + 20) {
                return item
            }
        }
        return null
    }

    /**
     * Builds options by type: connect for servers, play for worlds, open for the rest. Move out
     * appears inside a folder, icon choice for folders, and size for types the size picker
     * supports. Clocks get lock, format and remove; every other type gets edit and delete.
     */
    private fun showContextMenu(x: Int, y: Int, item: DesktopItem) {
        val options = mutableListOf<ContextMenu.Option>()
        when (item.type) {
            DesktopItem.ItemType.SERVER -> {
                val connectLabel = Component.translatable("galtafen.context.connect").string
                options.add(ContextMenu.Option(connectLabel, { connectToServer(item) }))
            }
            DesktopItem.ItemType.WORLD -> {
                val playLabel = Component.translatable("galtafen.context.play_world").string
                options.add(ContextMenu.Option(playLabel, { launchWorld(item) }))
            }
            else -> {
                val openLabel = Component.translatable("galtafen.context.open").string
                options.add(ContextMenu.Option(openLabel, { openItem(item) }))
            }
        }
        if (item.parentId != null) {
            val moveOutLabel = Component.translatable("galtafen.context.move_out").string
            options.add(ContextMenu.Option(moveOutLabel, { moveItemOut(item) }))
        }
        if (item.type == DesktopItem.ItemType.FOLDER) {
            val chooseIconLabel = Component.translatable("galtafen.context.choose_icon").string
            options.add(ContextMenu.Option(chooseIconLabel, { openFolderIconPicker(item) }))
        }
        if (supportsSizePicker(item)) {
            val chooseSizeLabel = Component.translatable("galtafen.context.choose_size").string
            options.add(ContextMenu.Option(chooseSizeLabel, { openSizePicker(item) }))
        }
        if (item.type == DesktopItem.ItemType.WIDGET && item.widgetType == "clock") {
            val lockLabel = if (item.locked) {
                Component.translatable("galtafen.context.clock_unlock").string
            } else {
                Component.translatable("galtafen.context.clock_lock").string
            }
            options.add(ContextMenu.Option(lockLabel, { toggleWidgetLock(item) }))
            // The current format's label gets a bullet; these labels are fixed English text rather
            // than translation keys.
            val f24 = if (item.clockFormat == 0) "• 24-hour" else "24-hour"
            val f12 = if (item.clockFormat == 1) "• 12-hour (AM/PM)" else "12-hour (AM/PM)"
            options.add(ContextMenu.Option(f24, { setClockFormat(item, 0) }))
            options.add(ContextMenu.Option(f12, { setClockFormat(item, 1) }))
            val removeLabel = Component.translatable("galtafen.context.remove_widget").string
            options.add(ContextMenu.Option(removeLabel, { deleteItem(item) }, danger = true))
        } else {
            val editLabel = Component.translatable("galtafen.context.edit").string
            options.add(ContextMenu.Option(editLabel, { openEditForm(item) }))
            if (item.type == DesktopItem.ItemType.WORLD) {
                val deleteWorldLabel = Component.translatable("galtafen.context.delete_world").string
                options.add(ContextMenu.Option(deleteWorldLabel, { deleteItem(item) }, danger = true))
            } else {
                val deleteLabel = Component.translatable("galtafen.context.delete").string
                options.add(ContextMenu.Option(deleteLabel, { deleteItem(item) }, danger = true))
            }
        }
        contextMenu = ContextMenu(x, y, options)
        contextMenuTitle = item.name
    }

    /**
     * The create entries use the position stored by the right-click that opened this menu.
     */
    private fun showBackgroundContextMenu(x: Int, y: Int) {
        val options = listOf(
            ContextMenu.Option(Component.translatable("galtafen.context.create_folder").string, { openAddFolderForm() }),
            ContextMenu.Option(Component.translatable("galtafen.context.add_server").string, { openAddServerForm() }),
            ContextMenu.Option(Component.translatable("galtafen.context.create_world").string, { createNewWorld() }),
            ContextMenu.Option(Component.translatable("galtafen.context.customize_buttons").string, { openTaskbarCustomize() })
        )
        contextMenu = ContextMenu(x, y, options)
        contextMenuTitle = Component.translatable("galtafen.desktop").string
    }

    private fun hideContextMenu() {
        contextMenu = null
        contextMenuTitle = ""
    }

    /**
     * A second call while the form is open does nothing. cancelEdit first removes any other form's
     * widgets, and the name field then gets focus.
     */
    private fun openAddServerForm() {
        hideContextMenu()
        if (isAddingServer) return
        cancelEdit()
        isAddingServer = true
        val startY = height / 2 - 30

        nameField = EditBox(font, width / 2 - 100, startY, 200, 20, Component.literal("Name")).apply {
            setHint(Component.literal("Server name"))
            value = "New Server"
        }
        addressField = EditBox(font, width / 2 - 100, startY + 28, 200, 20, Component.literal("Address")).apply {
            setHint(Component.literal("ip:port or address"))
            value = ""
        }
        addConfirmButton = Button.builder(Component.literal("Add")) { confirmAddServer() }
            .bounds(width / 2 - 100, startY + 60, 95, 20)
            .build()
        addCancelButton = Button.builder(Component.literal("Cancel")) { cancelAddServer() }
            .bounds(width / 2 + 5, startY + 60, 95, 20)
            .build()

        addRenderableWidget(nameField!!)
        addRenderableWidget(addressField!!)
        addRenderableWidget(addConfirmButton!!)
        addRenderableWidget(addCancelButton!!)
        setFocused(nameField)
    }

    /**
     * Same layout as the server form without the address field; its button labels are literal
     * strings rather than translation keys.
     */
    private fun openAddFolderForm() {
        hideContextMenu()
        if (isAddingFolder) return
        cancelEdit()
        isAddingFolder = true
        val startY = height / 2 - 30

        nameField = EditBox(font, width / 2 - 100, startY, 200, 20, Component.literal("Name")).apply {
            setHint(Component.literal("Folder name"))
            value = Component.translatable("galtafen.default_folder").string
        }
        addConfirmButton = Button.builder(Component.literal("Создать")) { confirmAddFolder() }
            .bounds(width / 2 - 100, startY + 60, 95, 20)
            .build()
        addCancelButton = Button.builder(Component.literal("Отмена")) { cancelAddFolder() }
            .bounds(width / 2 + 5, startY + 60, 95, 20)
            .build()

        addRenderableWidget(nameField!!)
        addRenderableWidget(addConfirmButton!!)
        addRenderableWidget(addCancelButton!!)
        setFocused(nameField)
    }

    /**
     * A blank name falls back to the default folder name. The style cycles with the number of
     * folders already in the current folder, so with three there the new one gets 3 %
     * FolderIcons.COUNT. It is placed at the last right-click position.
     */
    private fun confirmAddFolder() {
        val name = nameField?.value?.takeIf { it.isNotBlank() }
            ?: Component.translatable("galtafen.default_folder").string
        val count = items.count { it.parentId == currentFolderId && it.type == DesktopItem.ItemType.FOLDER }
        val folder = DesktopItem(
            name = name,
            type = DesktopItem.ItemType.FOLDER,
            parentId = currentFolderId,
            posX = lastBackgroundClickX,
            posY = lastBackgroundClickY,
            folderStyle = count % FolderIcons.COUNT,
            size = DesktopItemSizes.MEDIUM
        )
        items.add(folder)
        saveDesktopData()
        cancelAddFolder()
        refreshUi()
    }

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
     * Moves the item to the root, into the grid slot given by the root count, which includes the
     * item itself: with 5 other root items the count is 6, which gives column 0, row 1 at (60,
     * 185).
     */
    private fun moveItemOut(item: DesktopItem) {
        item.parentId = null
        val rootCount = items.count { it.parentId == null }
        item.posX = 60 + (rootCount % ITEMS_PER_ROW * GRID_STEP_X)
        item.posY = 90 + (rootCount / ITEMS_PER_ROW * GRID_STEP_Y)
        hideContextMenu()
        saveDesktopData()
        refreshUi()
    }

    /**
     * Every type can be resized except widgets that are not clocks.
     */
    private fun supportsSizePicker(item: DesktopItem) =
        item.type == DesktopItem.ItemType.SERVER ||
            item.type == DesktopItem.ItemType.FOLDER ||
            item.type == DesktopItem.ItemType.WORLD ||
            (item.type == DesktopItem.ItemType.WIDGET && item.widgetType == "clock")

    private fun openFolderIconPicker(item: DesktopItem) {
        if (item.type != DesktopItem.ItemType.FOLDER) return
        hideContextMenu()
        folderIconPickerTarget = item
        // Normalized so that an out-of-range stored style still highlights a valid cell.
        pendingFolderIconStyle = FolderIcons.normalizeStyle(item.folderStyle)
        isFolderIconPickerOpen = true
    }

    private fun openSizePicker(item: DesktopItem) {
        if (!supportsSizePicker(item)) return
        hideContextMenu()
        sizePickerTarget = item
        pendingSizeLevel = item.size.coerceIn(DesktopItemSizes.MINI, DesktopItemSizes.BIG)
        isSizePickerOpen = true
    }

    private fun applyFolderIconSelection(style: Int) {
        val item = folderIconPickerTarget ?: return
        item.folderStyle = FolderIcons.normalizeStyle(style)
        closeFolderIconPicker()
        saveDesktopData()
    }

    private fun applySizeSelection(level: Int) {
        val item = sizePickerTarget ?: return
        // The clock keeps clockSize equal to size, as loading and migration also do.
        item.size = level.coerceIn(DesktopItemSizes.MINI, DesktopItemSizes.BIG)
        if (item.type == DesktopItem.ItemType.WIDGET && item.widgetType == "clock") {
            item.clockSize = item.size
        }
        closeSizePicker()
        saveDesktopData()
    }

    private fun closeFolderIconPicker() {
        isFolderIconPickerOpen = false
        folderIconPickerTarget = null
    }

    private fun closeSizePicker() {
        isSizePickerOpen = false
        sizePickerTarget = null
    }

    private fun openTaskbarCustomize() {
        taskbarCustomizeScroll = 0
        isTaskbarCustomizeOpen = true
    }

    /**
     * Closing saves the config and rebuilds the dock, so label and enabled changes reach the dock
     * widgets.
     */
    private fun closeTaskbarCustomize() {
        isTaskbarCustomizeOpen = false
        TaskbarConfig.save(getConfigDir())
        rebuildDockWidgets()
    }

    /**
     * Every button id gets a row, whether enabled or not.
     */
    private fun taskbarCustomizeRowCount(): Int = TaskbarConfig.ButtonId.entries.size

    /**
     * With 8 ids and 36 px rows, the list is 8 * 36 + 7 * 4 = 316 px tall.
     */
    private fun taskbarCustomizeListContentHeight(rowH: Int = effectiveTaskbarCustomizeRowH()): Int =
        taskbarCustomizeRowCount() * rowH + (taskbarCustomizeRowCount() - 1) * taskbarCustomizeRowGap

    /**
     * Space left for the list after a 16 px margin above and below, the header, the option
     * sections and the padding; never less than one full row.
     */
    private fun taskbarCustomizeMaxListHeight(): Int {
        val maxPanel = height - 32
        return (maxPanel - taskbarCustomizeHeaderH - taskbarCustomizeOptionsSectionH() -
            taskbarCustomizePanelPad * 2).coerceAtLeast(taskbarCustomizeRowH)
    }

    private fun taskbarCustomizeOptionsSectionH(): Int {
        var h = taskbarCustomizeStyleSectionH
        if (TaskbarConfig.buttonStyle() == TaskbarConfig.ButtonStyle.GLASS) {
            h += taskbarGlassColorSectionH
        }
        return h
    }

    /**
     * Rows keep full height when the list fits; otherwise they shrink to share the space, but not
     * below 24. Example: height 300 in GLASS style leaves 300 - 32 - 52 - 84 - 24 = 108 px; 8 rows
     * would get (108 - 28) / 8 = 10, so 24 is used and the list scrolls.
     */
    private fun effectiveTaskbarCustomizeRowH(): Int {
        val maxList = taskbarCustomizeMaxListHeight()
        val content = taskbarCustomizeListContentHeight(taskbarCustomizeRowH)
        if (content <= maxList) return taskbarCustomizeRowH
        val rows = taskbarCustomizeRowCount()
        val fitted = (maxList - (rows - 1) * taskbarCustomizeRowGap) / rows
        return minOf(taskbarCustomizeRowH, fitted).coerceAtLeast(24)
    }

    /**
     * Visible list height: the whole list when it fits, otherwise the maximum.
     */
    private fun taskbarCustomizeListViewportHeight(rowH: Int = effectiveTaskbarCustomizeRowH()): Int =
        minOf(taskbarCustomizeListContentHeight(rowH), taskbarCustomizeMaxListHeight())

    /**
     * How far the list can scroll; 0 when everything fits.
     */
    private fun taskbarCustomizeScrollMax(rowH: Int = effectiveTaskbarCustomizeRowH()): Int =
        maxOf(0, taskbarCustomizeListContentHeight(rowH) - taskbarCustomizeListViewportHeight(rowH))

    private fun clampTaskbarCustomizeScroll(rowH: Int = effectiveTaskbarCustomizeRowH()) {
        taskbarCustomizeScroll = taskbarCustomizeScroll.coerceIn(0, taskbarCustomizeScrollMax(rowH))
    }

    private fun taskbarCustomizePanelHeight(): Int =
        taskbarCustomizeHeaderH + taskbarCustomizeOptionsSectionH() +
            taskbarCustomizeListViewportHeight() + taskbarCustomizePanelPad * 2

    /**
     * The leftover height is floored at 16 before halving, so the panel top is never above y 8.
     */
    private fun taskbarCustomizePanelTop(): Int =
        (height - taskbarCustomizePanelHeight()).coerceAtLeast(16) / 2

    private fun taskbarCustomizePanelLeft(): Int = (width - taskbarCustomizePanelW) / 2

    /**
     * The list starts below the header, the option sections, the padding and an 8 px gap; rows
     * move up by the scroll offset.
     */
    private fun taskbarCustomizeListTop(): Int =
        taskbarCustomizePanelTop() + taskbarCustomizeHeaderH +
            taskbarCustomizeOptionsSectionH() + taskbarCustomizePanelPad + taskbarCustomizeListGap

    private fun taskbarCustomizeRowY(index: Int, rowH: Int = effectiveTaskbarCustomizeRowH()): Int =
        taskbarCustomizeListTop() - taskbarCustomizeScroll + index * (rowH + taskbarCustomizeRowGap)

    private fun taskbarStyleRowY(): Int = taskbarCustomizePanelTop() + taskbarCustomizeHeaderH + 6

    /**
     * Style options are centered as a group: with two styles the group is 2 * 140 + 16 = 296 px
     * wide and starts 22 px inside the 340 px panel.
     */
    private fun taskbarStyleOptionX(index: Int): Int {
        val totalW = TaskbarConfig.ButtonStyle.entries.size * taskbarStyleOptionW +
            (TaskbarConfig.ButtonStyle.entries.size - 1) * taskbarStyleOptionGap
        val startX = taskbarCustomizePanelLeft() + (taskbarCustomizePanelW - totalW) / 2
        return startX + index * (taskbarStyleOptionW + taskbarStyleOptionGap)
    }

    /**
     * Each style's toggle sits at the right end of its option box, 6 px in from the edge.
     */
    private fun taskbarStyleToggleX(index: Int): Int =
        taskbarStyleOptionX(index) + taskbarStyleOptionW - taskbarToggleW - 6

    private fun taskbarStyleToggleY(): Int = taskbarStyleRowY() + 16

    private fun taskbarGlassColorRowY(): Int =
        taskbarStyleRowY() + taskbarCustomizeStyleSectionH + 6

    private fun taskbarGlassColorSwatchesTotalWidth(): Int =
        TaskbarConfig.GlassColor.entries.size * taskbarGlassColorSwatch +
            (TaskbarConfig.GlassColor.entries.size - 1) * taskbarGlassColorGap

    private fun taskbarGlassColorSwatchX(index: Int): Int {
        val startX = taskbarCustomizePanelLeft() +
            (taskbarCustomizePanelW - taskbarGlassColorSwatchesTotalWidth()) / 2
        return startX + index * (taskbarGlassColorSwatch + taskbarGlassColorGap)
    }

    /**
     * Only in GLASS style, where the color row is drawn. A hit needs both the row's vertical band
     * and one swatch's horizontal span.
     */
    private fun findTaskbarGlassColorAt(mouseX: Double, mouseY: Double): TaskbarConfig.GlassColor? {
        if (TaskbarConfig.buttonStyle() != TaskbarConfig.ButtonStyle.GLASS) return null
        val rowY = taskbarGlassColorRowY()
        if (mouseY < rowY || mouseY > rowY + taskbarGlassColorSwatch) return null
        TaskbarConfig.GlassColor.entries.forEachIndexed { index, color ->
            val x = taskbarGlassColorSwatchX(index)
            if (mouseX >= x && mouseX <= x + taskbarGlassColorSwatch) return color
        }
        return null
    }

    private fun taskbarCustomizeLabelX(): Int =
        taskbarCustomizePanelLeft() + taskbarCustomizePanelPad + 4

    private fun taskbarCustomizeNameX(): Int =
        taskbarCustomizeLabelX() + taskbarCustomizeLabelW + 10

    private fun taskbarRowToggleX(): Int =
        taskbarCustomizePanelLeft() + taskbarCustomizePanelW - taskbarCustomizePanelPad - taskbarToggleW

    private fun taskbarRowToggleY(rowY: Int, rowH: Int): Int =
        rowY + (rowH - taskbarToggleH) / 2

    /**
     * A knob on the right means on. Disabled switches use a gray track, border and knob whatever
     * their state; highlighted ones get a lighter border.
     */
    private fun drawToggleSwitch(
        context: GuiGraphicsExtractor,
        x: Int,
        y: Int,
        on: Boolean,
        enabled: Boolean,
        highlighted: Boolean,
    ) {
        val trackColor = when {
            !enabled -> 0xFF2A3038.toInt()
            on -> 0xFF3A7BD5.toInt()
            else -> 0xFF3A3F4A.toInt()
        }
        val borderColor = when {
            !enabled -> 0xFF444444.toInt()
            highlighted && on -> 0xFF9EC1FF.toInt()
            highlighted -> 0xFF6A8ABF.toInt()
            else -> 0xFF555555.toInt()
        }
        context.fill(x, y, x + taskbarToggleW, y + taskbarToggleH, trackColor)
        context.outline(x, y, taskbarToggleW, taskbarToggleH, borderColor)
        val knobSize = taskbarToggleH - 4
        val knobX = if (on) x + taskbarToggleW - knobSize - 2 else x + 2
        val knobY = y + 2
        val knobColor = if (enabled) 0xFFFFFFFF.toInt() else 0xFF888888.toInt()
        context.fill(knobX, knobY, knobX + knobSize, knobY + knobSize, knobColor)
    }

    /**
     * A point inside an option box, or inside that option's toggle, selects its style.
     */
    private fun findTaskbarStyleAt(mouseX: Double, mouseY: Double): TaskbarConfig.ButtonStyle? {
        TaskbarConfig.ButtonStyle.entries.forEachIndexed { index, style ->
            val optX = taskbarStyleOptionX(index)
            val optY = taskbarStyleRowY()
            if (
                mouseX >= optX && mouseX <= optX + taskbarStyleOptionW &&
                mouseY >= optY && mouseY <= optY + taskbarCustomizeStyleSectionH - 4
            ) {
                return style
            }
            val toggleX = taskbarStyleToggleX(index)
            val toggleY = taskbarStyleToggleY()
            if (isInToggle(toggleX, toggleY, mouseX, mouseY)) {
                return style
            }
        }
        return null
    }

    private fun isInToggle(x: Int, y: Int, mouseX: Double, mouseY: Double): Boolean =
        mouseX >= x && mouseX <= x + taskbarToggleW &&
            mouseY >= y && mouseY <= y + taskbarToggleH

    /**
     * Limited to the panel's width and the visible list, so rows scrolled out of view cannot be
     * hit.
     */
    private fun findTaskbarCustomizeAt(mouseX: Double, mouseY: Double): TaskbarConfig.ButtonId? {
        val panelLeft = taskbarCustomizePanelLeft()
        val panelRight = panelLeft + taskbarCustomizePanelW
        if (mouseX < panelLeft || mouseX > panelRight) return null
        val rowH = effectiveTaskbarCustomizeRowH()
        val listTop = taskbarCustomizeListTop()
        val listBottom = listTop + taskbarCustomizeListViewportHeight(rowH)
        if (mouseY < listTop || mouseY > listBottom) return null
        TaskbarConfig.ButtonId.entries.forEachIndexed { index, id ->
            val y = taskbarCustomizeRowY(index, rowH)
            if (mouseY >= y && mouseY <= y + rowH) return id
        }
        return null
    }

    /**
     * Checks the color swatches first, then the style options, then a list row. In a row, the
     * label column cycles the label, and the toggle flips the entry unless the id is unavailable
     * or locked. The config is saved after any row click.
     */
    private fun handleTaskbarCustomizeClick(mouseX: Double, mouseY: Double) {
        findTaskbarGlassColorAt(mouseX, mouseY)?.let { color ->
            TaskbarConfig.setGlassColor(color)
            TaskbarConfig.save(getConfigDir())
            return
        }
        findTaskbarStyleAt(mouseX, mouseY)?.let { style ->
            TaskbarConfig.setButtonStyle(style)
            TaskbarConfig.save(getConfigDir())
            rebuildDockWidgets()
            return
        }
        val id = findTaskbarCustomizeAt(mouseX, mouseY) ?: return
        val rowH = effectiveTaskbarCustomizeRowH()
        val index = TaskbarConfig.ButtonId.entries.indexOf(id)
        val rowY = taskbarCustomizeRowY(index, rowH)
        val labelX = taskbarCustomizeLabelX()
        val toggleX = taskbarRowToggleX()
        val toggleY = taskbarRowToggleY(rowY, rowH)

        when {
            mouseX >= labelX && mouseX <= labelX + taskbarCustomizeLabelW ->
                TaskbarConfig.cycleLabel(id)

            isInToggle(toggleX, toggleY, mouseX, mouseY) && id.isAvailable() && !id.isLocked() -> {
                TaskbarConfig.toggleEnabled(id)
                // Rebuilt at once, so the dock shows the change while the panel is still open.
                rebuildDockWidgets()
            }
        }
        TaskbarConfig.save(getConfigDir())
    }

    /**
     * Clamps the scroll first, since the window may have shrunk since the last frame. Rows are
     * drawn inside a scissor that matches the list viewport.
     */
    private fun drawTaskbarCustomize(context: GuiGraphicsExtractor) {
        clampTaskbarCustomizeScroll()
        val rowH = effectiveTaskbarCustomizeRowH()
        val panelX = taskbarCustomizePanelLeft()
        val panelY = taskbarCustomizePanelTop()
        val panelH = taskbarCustomizePanelHeight()
        val listTop = taskbarCustomizeListTop()
        val listBottom = listTop + taskbarCustomizeListViewportHeight(rowH)

        context.fill(panelX, panelY, panelX + taskbarCustomizePanelW, panelY + panelH, 0xFF121B28.toInt())
        context.outline(panelX, panelY, taskbarCustomizePanelW, panelH, 0xFF4A90D9.toInt())

        TaskbarConfig.ButtonStyle.entries.forEachIndexed { index, style ->
            val optX = taskbarStyleOptionX(index)
            val optY = taskbarStyleRowY()
            val selected = TaskbarConfig.buttonStyle() == style
            val optionBg = if (selected) 0xFF1E3050.toInt() else 0xFF141C28.toInt()
            val optionBorder = if (selected) 0xFF6A9AD9.toInt() else 0xFF3A4A5E.toInt()
            context.fill(optX, optY, optX + taskbarStyleOptionW, optY + taskbarCustomizeStyleSectionH - 4, optionBg)
            context.outline(optX, optY, taskbarStyleOptionW, taskbarCustomizeStyleSectionH - 4, optionBorder)
            context.text(
                font,
                Component.translatable(style.labelKey),
                optX + 8,
                optY + 8,
                opaqueTextColor(if (selected) 0xE8F0FF else 0xAAAAAA),
            )
            val toggleX = taskbarStyleToggleX(index)
            val toggleY = taskbarStyleToggleY()
            drawToggleSwitch(context, toggleX, toggleY, selected, enabled = true, highlighted = selected)
        }

        if (TaskbarConfig.buttonStyle() == TaskbarConfig.ButtonStyle.GLASS) {
            val colorRowY = taskbarGlassColorRowY()
            TaskbarConfig.GlassColor.entries.forEachIndexed { index, color ->
                val swatchX = taskbarGlassColorSwatchX(index)
                val selected = TaskbarConfig.glassColor() == color
                DockButtonRenderer.drawGlassSwatch(
                    context,
                    swatchX,
                    colorRowY,
                    taskbarGlassColorSwatch,
                    color.rgb,
                    selected,
                )
            }
        }

        context.enableScissor(panelX + 1, listTop, panelX + taskbarCustomizePanelW - 1, listBottom)
        TaskbarConfig.ButtonId.entries.forEachIndexed { index, id ->
            val rowY = taskbarCustomizeRowY(index, rowH)
            // Rows wholly outside the viewport are skipped; rows partly visible are clipped by the
            // scissor.
            if (rowY + rowH < listTop || rowY > listBottom) return@forEachIndexed
            val entry = TaskbarConfig.entry(id)
            val available = id.isAvailable()
            val locked = id.isLocked()
            // A locked id is shown as on whatever its stored flag says; an available id shows its
            // enabled flag.
            val shownOn = (entry.enabled && available) || locked

            val bg = when {
                !available -> 0xFF151820.toInt()
                shownOn -> 0xFF1A2838.toInt()
                else -> 0xFF0E1520.toInt()
            }
            context.fill(panelX + 8, rowY, panelX + taskbarCustomizePanelW - 8, rowY + rowH, bg)
            if (shownOn && available) {
                context.outline(panelX + 8, rowY, taskbarCustomizePanelW - 16, rowH, 0xFF3A5575.toInt())
            }

            val label = TaskbarConfig.displayLabel(id)
            context.centeredText(
                font,
                Component.literal(label),
                taskbarCustomizeLabelX() + taskbarCustomizeLabelW / 2,
                rowY + (rowH - 8) / 2,
                opaqueTextColor(if (available) 0xFFFFFF else 0x666666),
            )
            context.text(
                font,
                Component.translatable(id.labelKey),
                taskbarCustomizeNameX(),
                rowY + (rowH - 8) / 2,
                opaqueTextColor(if (available) 0xCCDDFF else 0x666666),
            )

            val toggleX = taskbarRowToggleX()
            val toggleY = taskbarRowToggleY(rowY, rowH)
            drawToggleSwitch(context, toggleX, toggleY, on = shownOn, enabled = available && !locked, highlighted = shownOn)
        }

        context.disableScissor()
    }

    /**
     * Text for the customize panel, drawn in the text pass after the widgets; the glass color
     * label appears only in GLASS style.
     */
    private fun drawTaskbarCustomizeText(context: GuiGraphicsExtractor) {
        context.centeredText(
            font,
            Component.translatable("galtafen.taskbar.title"),
            width / 2,
            taskbarCustomizePanelTop() + 10,
            opaqueTextColor(0xFFFFFF),
        )
        context.centeredText(
            font,
            Component.translatable("galtafen.taskbar.instruction"),
            width / 2,
            taskbarCustomizePanelTop() + 26,
            opaqueTextColor(0xAAAAAA),
        )
        context.centeredText(
            font,
            Component.translatable("galtafen.taskbar.style_label"),
            width / 2,
            taskbarStyleRowY() - 10,
            opaqueTextColor(0x88AAFF),
        )
        if (TaskbarConfig.buttonStyle() == TaskbarConfig.ButtonStyle.GLASS) {
            context.centeredText(
                font,
                Component.translatable("galtafen.taskbar.glass_color_label"),
                width / 2,
                taskbarGlassColorRowY() - 4,
                opaqueTextColor(0x77AADD),
            )
        }
    }

    /**
     * Preferred folder picker cell size; effectiveIconPickerCell shrinks it for short windows.
     */
    private val iconPickerCell = 96

    private val iconPickerCols = 4

    private val iconPickerGap = 8

    private val iconPickerInnerPad = 4

    // Extra space between grid and instruction/target labels
    private val iconPickerHeaderBottom = 74

    // Inset so folder outline stays fully inside the panel
    private val pickerPanelPad = 6

    // The picker offers 16 folder icon styles
    private fun folderIconPickerRowCount(): Int =
        (FolderIcons.COUNT + iconPickerCols - 1) / iconPickerCols

    /**
     * Vertical space below the 74 px header for the grid, less the panel padding and a 12 px
     * bottom margin.
     */
    private fun folderIconPickerAvailableGridHeight(): Int {
        return height - iconPickerHeaderBottom - pickerPanelPad * 2 - 12
    }

    // Shrinks cells on short windows so the grid + panel never overflow
    private fun effectiveIconPickerCell(): Int {
        // Cells shrink to fit but stay at least 28 px, and a window too short for any grid gets
        // 36. Example: height 480 leaves 382 px, and 4 rows get (382 - 24) / 4 = 89.
        val rows = folderIconPickerRowCount()
        val available = folderIconPickerAvailableGridHeight()
        if (available <= 0) return 36
        val fitted = (available - (rows - 1) * iconPickerGap) / rows
        return minOf(iconPickerCell, fitted).coerceAtLeast(28)
    }

    private fun folderIconPickerGridHeight(cell: Int = effectiveIconPickerCell()): Int {
        val rows = folderIconPickerRowCount()
        return rows * cell + (rows - 1) * iconPickerGap
    }

    private fun folderIconPickerPanelY(): Int = iconPickerHeaderBottom

    private fun folderIconPickerPanelHeight(cell: Int = effectiveIconPickerCell()): Int =
        folderIconPickerGridHeight(cell) + pickerPanelPad * 2

    private fun folderIconPickerGridTop(cell: Int = effectiveIconPickerCell()): Int =
        folderIconPickerPanelY() + pickerPanelPad

    /**
     * With 96 px cells the grid is 4 * 96 + 3 * 8 = 408 px, plus 12 px of padding for 420 px in
     * all.
     */
    private fun pickerPanelWidth(cell: Int = effectiveIconPickerCell()): Int {
        val gridW = iconPickerCols * cell + (iconPickerCols - 1) * iconPickerGap
        return gridW + pickerPanelPad * 2
    }

    private fun pickerPanelLeft(cell: Int = effectiveIconPickerCell()): Int =
        (width - pickerPanelWidth(cell)) / 2

    private fun folderIconPickerCellX(col: Int, cell: Int = effectiveIconPickerCell()): Int =
        pickerPanelLeft(cell) + pickerPanelPad + col * (cell + iconPickerGap)

    private fun folderIconPickerCellY(row: Int, cell: Int = effectiveIconPickerCell()): Int =
        folderIconPickerGridTop(cell) + row * (cell + iconPickerGap)

    /**
     * Returns the style index under the point, with the cells laid out row by row, four to a row.
     */
    private fun findFolderIconPickerAt(mouseX: Double, mouseY: Double): Int? {
        val cell = effectiveIconPickerCell()
        for (i in 0 until FolderIcons.COUNT) {
            val col = i % iconPickerCols
            val row = i / iconPickerCols
            val x = folderIconPickerCellX(col, cell)
            val y = folderIconPickerCellY(row, cell)
            if (mouseX >= x && mouseX <= x + cell && mouseY >= y && mouseY <= y + cell) {
                return i
            }
        }
        return null
    }

    /**
     * Size levels sit in one row; returns the level whose cell contains the point.
     */
    private fun findSizePickerAt(mouseX: Double, mouseY: Double): Int? {
        val top = sizePickerTop()
        for (level in 0 until DesktopItemSizes.LEVEL_COUNT) {
            val x = sizePickerCellX(level)
            if (
                mouseX >= x && mouseX <= x + sizePickerCellW &&
                mouseY >= top && mouseY <= top + sizePickerCellH
            ) {
                return level
            }
        }
        return null
    }

    private fun drawPickerOverlayBackground(context: GuiGraphicsExtractor) {
        context.fill(0, 0, this.width, this.height, 0xEE0B1424.toInt())
    }

    /**
     * Draws the panel and, clipped to its inside, every style cell. The highlighted choice and the
     * folder's current style get their own colors, and each icon is drawn inset by innerPad.
     */
    private fun drawFolderIconPicker(context: GuiGraphicsExtractor) {
        val cell = effectiveIconPickerCell()
        val innerPad = minOf(iconPickerInnerPad, cell / 6).coerceAtLeast(4)
        val panelX = pickerPanelLeft(cell)
        val panelW = pickerPanelWidth(cell)
        val panelY = folderIconPickerPanelY()
        val panelH = folderIconPickerPanelHeight(cell)
        val innerLeft = panelX + 1
        val innerTop = panelY + 1
        val innerRight = panelX + panelW - 1
        val innerBottom = panelY + panelH - 1
        val gridTop = folderIconPickerGridTop(cell)
        val gridBottom = gridTop + folderIconPickerGridHeight(cell)

        context.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xFF121B28.toInt())
        context.outline(panelX, panelY, panelW, panelH, 0xFF4A90D9.toInt())

        // Clip to panel interior so full-size icons in last column/row can't render outside
        context.enableScissor(innerLeft, innerTop, innerRight, innerBottom)

        for (i in 0 until FolderIcons.COUNT) {
            val col = i % iconPickerCols
            val row = i / iconPickerCols
            val cx = folderIconPickerCellX(col, cell)
            val cy = folderIconPickerCellY(row, cell)
            if (cy + cell < gridTop || cy > gridBottom) continue

            val selected = i == pendingFolderIconStyle
            val current = folderIconPickerTarget?.let {
                FolderIcons.normalizeStyle(it.folderStyle) == i
            } ?: false

            val bg = when {
                selected -> 0xFF253A55.toInt()
                current -> 0xFF1A2838.toInt()
                else -> 0xFF0E1520.toInt()
            }
            context.fill(cx, cy, cx + cell, cy + cell, bg)
            val border = when {
                selected -> 0xFF9EC1FF.toInt()
                current -> 0xFF6A8ABF.toInt()
                else -> 0xFF3A4A5E.toInt()
            }
            context.outline(cx, cy, cell, cell, border)

            val inner = cell - innerPad * 2
            FolderIcons.draw(context, i, cx + innerPad, cy + innerPad, inner)
        }

        context.disableScissor()
    }

    /**
     * Title, instruction and the target folder's name, stacked above the grid at y 20, 40 and 58.
     */
    private fun drawFolderIconPickerText(context: GuiGraphicsExtractor) {
        context.centeredText(
            font,
            Component.translatable("galtafen.icon_picker.title"),
            width / 2,
            20,
            opaqueTextColor(0xFFFFFF),
        )
        context.centeredText(
            font,
            Component.translatable("galtafen.icon_picker.instruction"),
            width / 2,
            40,
            opaqueTextColor(0xAAAAAA),
        )
        folderIconPickerTarget?.let { target ->
            context.centeredText(
                font,
                Component.literal(target.name),
                width / 2,
                58,
                opaqueTextColor(0x88AAFF),
            )
        }
    }

    /**
     * One gallery entry plus its gap: 56 + 4 = 60 px.
     */
    private val galleryItemStride: Int
        get() = galleryItemHeight + galleryItemGap

    private val sizePickerCellW = 124
    private val sizePickerCellH = 88

    /**
     * Cells sit 40 px below the vertical center: at height 480 their top is 240 - 44 + 40 = 236.
     */
    private fun sizePickerTop(): Int = height / 2 - sizePickerCellH / 2 + 40

    /**
     * Four cells with 8 px gaps make a 520 px row centered on the screen; at width 800, level 2
     * starts at 140 + 2 * 132 = 404.
     */
    private fun sizePickerCellX(level: Int): Int {
        val totalW = sizePickerCellW * 4 + 3 * 8
        val startX = width / 2 - totalW / 2
        return startX + level * (sizePickerCellW + 8)
    }

    /**
     * mouseClicked does not start a drag on a locked widget; the flag is saved at once.
     */
    private fun toggleWidgetLock(item: DesktopItem) {
        if (item.type != DesktopItem.ItemType.WIDGET) return
        item.locked = !item.locked
        hideContextMenu()
        saveDesktopData()
    }

    private fun setClockFormat(item: DesktopItem, fmt: Int) {
        if (item.type != DesktopItem.ItemType.WIDGET || item.widgetType != "clock") return
        // Values other than 0 and 1 are clamped into that range.
        item.clockFormat = fmt.coerceIn(0, 1)
        hideContextMenu()
        saveDesktopData()
    }

    /**
     * Rescans the folder every time the gallery opens and highlights the current background.
     */
    private fun openBackgroundGallery() {
        refreshGallery()
        galleryScrollOffset = 0
        isBackgroundGalleryOpen = true
        pendingGallerySelection = backgroundManager.currentFilename
    }

    private fun galleryListWidth(): Int = width - 60

    /**
     * n entries take n * 60 - 4 px, with no gap after the last one.
     */
    private fun galleryContentHeight(): Int =
        if (galleryImages.isEmpty()) 0 else galleryImages.size * galleryItemStride - galleryItemGap

    private fun galleryVisibleBottom(): Int = height - 8

    /**
     * Content height minus the visible band from y 70 to height - 8: at height 480, ten entries
     * give 596 - 402 = 194.
     */
    private fun maxGalleryScroll(): Int =
        max(0, galleryContentHeight() - (galleryVisibleBottom() - galleryListTop))

    private fun clampGalleryScroll() {
        galleryScrollOffset = galleryScrollOffset.coerceIn(0, maxGalleryScroll())
    }

    private fun galleryItemY(index: Int): Int = galleryListTop + index * galleryItemStride - galleryScrollOffset

    /**
     * Only the visible band counts, so entries scrolled above or below it cannot be hit.
     */
    private fun findGalleryItemAt(mouseX: Double, mouseY: Double): String? {
        val listW = galleryListWidth()
        if (mouseY < galleryListTop || mouseY > galleryVisibleBottom()) return null
        for (i in galleryImages.indices) {
            val top = galleryItemY(i)
            val bottom = top + galleryItemHeight
            if (mouseY >= top && mouseY <= bottom &&
                mouseX >= galleryListX && mouseX <= galleryListX + listW
            ) {
                return galleryImages[i]
            }
        }
        return null
    }

    /**
     * Lists the images whose extension BackgroundManager accepts and puts default first. All
     * thumbnails are rebuilt after the old textures are released; a file whose thumbnail fails
     * gets no texture and shows a badge instead.
     */
    private fun refreshGallery() {
        val runDir: File? = minecraft?.gameDirectory
        val base = runDir ?: File(".")
        val dir = File(base, "config/galtafen/backgrounds")
        if (!dir.exists()) dir.mkdirs()

        val files = dir.listFiles { f ->
            f.extension.lowercase() in BackgroundManager.GALLERY_EXTENSIONS
        }?.map { it.name }?.sorted() ?: emptyList()

        // default is always the first entry, even when the folder holds no images.
        galleryImages = listOf("default") + files

        // Old thumbnail textures are released before new ones are made, so reopening the gallery
        // does not leave earlier textures registered.
        galleryThumbnails.values.forEach { minecraft?.textureManager?.release(it) }
        galleryThumbnails.clear()

        files.forEach { name ->
            val file = File(dir, name)
            BackgroundManager.createGalleryThumbnail(minecraft!!, file)?.let {
                galleryThumbnails[name] = it
            }
        }
    }

    /**
     * Any exception during decoding is logged and turns into null.
     */
    private fun loadAnyImage(file: File): NativeImage? {
        return try {
            loadAnyImageViaImageIO(file)
        } catch (e: Exception) {
            println("Failed to decode image ${file.name}: ${e.message}")
            null
        }
    }

    /**
     * Copies every pixel's ARGB value into a new NativeImage of the same size, which then belongs
     * to the caller.
     */
    private fun loadAnyImageViaImageIO(file: File): NativeImage? {
        val bi: BufferedImage = ImageIO.read(file) ?: return null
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
    }

    /**
     * A solid backdrop with a 1 px vertical line every 32 px across the width.
     */
    private fun drawBackgroundGalleryBackground(context: GuiGraphicsExtractor) {
        val galleryBg = 0xFF0B1424.toInt()
        context.fill(0, 0, width, height, galleryBg)
        val subtleLine = 0xFF121D30.toInt()
        for (gx in 0 until width step 32) {
            context.fill(gx, 0, gx + 1, height, subtleLine)
        }
    }

    /**
     * Entries are drawn in the text pass, clipped to the list band; the scrollbar appears only
     * when the list overflows.
     */
    private fun drawBackgroundGalleryText(context: GuiGraphicsExtractor) {
        context.centeredText(font, Component.translatable("galtafen.gallery.title"), width / 2, 20, opaqueTextColor(0xFFFFFF))
        context.centeredText(font, Component.translatable("galtafen.gallery.instruction"), width / 2, 40, opaqueTextColor(0xAAAAAA))
        val listW = galleryListWidth()
        val visibleBottom = galleryVisibleBottom()
        clampGalleryScroll()
        context.enableScissor(galleryListX, galleryListTop, galleryListX + listW, visibleBottom)
        for (i in galleryImages.indices) {
            val posY = galleryItemY(i)
            if (posY + galleryItemHeight >= galleryListTop && posY <= visibleBottom) {
                drawGalleryItem(context, galleryImages[i], posY, listW, galleryListPad)
            }
        }
        context.disableScissor()

        // Scrollbar
        val maxScroll = maxGalleryScroll()
        if (maxScroll > 0) {
            val trackX = width - 14
            val trackTop = galleryListTop
            val trackH = visibleBottom - galleryListTop
            context.fill(trackX, trackTop, trackX + 4, visibleBottom, 0x552A3F5E)
            // Thumb length is the visible share of the track, at least 16 px: a 402 px track over
            // 596 px of content gives 271 px.
            val thumbH = max(16, trackH * trackH / galleryContentHeight())
            // The thumb moves across the spare track in step with the scroll: at scroll 97 of 194
            // it starts at 70 + 97 * 131 / 194 = 135.
            val thumbY = trackTop + galleryScrollOffset * (trackH - thumbH) / maxScroll
            context.fill(trackX, thumbY, trackX + 4, thumbY + thumbH, 0xAA6A8ABF.toInt())
        }
    }

    /**
     * An entry counts as selected when it matches the pending choice, or the current background
     * when nothing is pending.
     */
    private fun drawGalleryItem(context: GuiGraphicsExtractor, img: String, posY: Int, listW: Int, pad: Int) {
        val isSelected = img == (pendingGallerySelection ?: backgroundManager.currentFilename)
        val thumbSize = galleryThumbSize
        val bgCol = if (isSelected) 0xFF253A55.toInt() else 0xFF121B28.toInt()
        context.fill(galleryListX, posY, galleryListX + listW, posY + galleryItemHeight, bgCol)
        val outerBorder = if (isSelected) 0xFF9EC1FF.toInt() else 0xFF4A5F7A.toInt()
        context.outline(galleryListX, posY, listW, galleryItemHeight, outerBorder)
        context.outline(
            galleryListX + 2, posY + 2, listW - 4, galleryItemHeight - 4,
            if (isSelected) 0xFF6A8ABF.toInt() else 0xFF2F3F52.toInt()
        )

        // Thumbnail frame
        val tx = galleryListX + pad
        val ty = posY + pad
        context.fill(tx - 1, ty - 1, tx + thumbSize + 1, ty + thumbSize + 1, 0xFF0A0F18.toInt())
        context.outline(tx - 2, ty - 2, thumbSize + 4, thumbSize + 4, 0xFF333F50.toInt())
        context.outline(tx - 1, ty - 1, thumbSize + 2, thumbSize + 2, 0xFF5A6A7F.toInt())

        // The default entry gets a drawn grid with a DEF label instead of a thumbnail.
        if (img == "default") {
            context.fill(tx, ty, tx + thumbSize, ty + thumbSize, 0xFF162A3E.toInt())
            val lineC = 0xFF2A4A6E.toInt()
            for (i in 0 until thumbSize step 8) {
                context.fill(tx + i, ty, tx + i + 1, ty + thumbSize, lineC)
                context.fill(tx, ty + i, tx + thumbSize, ty + i + 1, lineC)
            }
            drawSimpleText(context, "DEF", tx + 8, ty + 18, 0xFF88AADD.toInt())
        } else {
            val thumbId = galleryThumbnails[img]
            if (thumbId != null) {
                drawTextureRegion(context, thumbId, tx, ty, 0f, 0f, thumbSize, thumbSize, thumbSize, thumbSize, thumbSize, thumbSize)
            } else {
                context.fill(tx, ty, tx + thumbSize, ty + thumbSize, 0xFF2A2F40.toInt())
                val ext = img.substringAfterLast('.', "").lowercase()
                val badge = when (ext) {
                    "gif" -> "GIF"
                    "mp4" -> "MP4"
                    else -> "?"
                }
                // A single-character badge is shifted right to sit nearer the middle of the frame.
                drawSimpleText(context, badge, tx + (if (badge.length == 1) 18 else 8), ty + 18, 0xFF777788.toInt())
            }
        }

        val textColor = if (isSelected) 0xFFCCEEFF.toInt() else 0xFFE8F0FF.toInt()
        val label = BackgroundManager.galleryTypeLabel(img)
        drawSimpleText(context, label, tx + thumbSize + 12, posY + 20, textColor)

        // Selection marker
        if (isSelected) {
            context.fill(galleryListX + listW - 28, posY + 18, galleryListX + listW - 8, posY + 38, 0xFF4A90D9.toInt())
            context.outline(galleryListX + listW - 29, posY + 17, 22, 22, 0xFF88CCFF.toInt())
        }
    }

    /**
     * Draws one cell per size level with a preview at that level's pixel size: clocks use
     * clockPixels, other types iconPixels, and the preview's shape follows the target's type.
     */
    private fun drawSizePicker(context: GuiGraphicsExtractor) {
        val top = sizePickerTop()
        for (level in 0 until DesktopItemSizes.LEVEL_COUNT) {
            val x = sizePickerCellX(level)
            val selected = level == pendingSizeLevel
            val current = sizePickerTarget?.size == level
            val bg = when {
                selected -> 0xFF253A55.toInt()
                current -> 0xFF1A2838.toInt()
                else -> 0xFF121B28.toInt()
            }
            context.fill(x, top, x + sizePickerCellW, top + sizePickerCellH, bg)
            context.outline(
                x, top, sizePickerCellW, sizePickerCellH,
                when {
                    selected -> 0xFF9EC1FF.toInt()
                    current -> 0xFF6A8ABF.toInt()
                    else -> 0xFF4A5F7A.toInt()
                }
            )

            // Preview
            val previewPx = if (sizePickerTarget?.type == DesktopItem.ItemType.WIDGET &&
                sizePickerTarget?.widgetType == "clock"
            ) {
                DesktopItemSizes.clockPixels(level)
            } else {
                DesktopItemSizes.iconPixels(level)
            }
            val previewX = x + (sizePickerCellW - previewPx) / 2
            val previewY = top + 14
            when (sizePickerTarget?.type) {
                DesktopItem.ItemType.SERVER -> {
                    context.fill(previewX, previewY, previewX + previewPx, previewY + previewPx, 0xFF1E2A44.toInt())
                    context.outline(previewX, previewY, previewPx, previewPx, 0xFF4A6A9E.toInt())
                    val letter = "S"
                    val lw = font.width(letter)
                    context.text(font, Component.literal(letter), previewX + (previewPx - lw) / 2, previewY + (previewPx - 8) / 2, 0xFF9EC1FF.toInt())
                }
                DesktopItem.ItemType.WORLD -> {
                    context.fill(previewX, previewY, previewX + previewPx, previewY + previewPx, 0xFF3A3A5E.toInt())
                    context.outline(previewX, previewY, previewPx, previewPx, 0xFF4A5A7E.toInt())
                    val letter = "W"
                    val lw = font.width(letter)
                    context.text(font, Component.literal(letter), previewX + (previewPx - lw) / 2, previewY + (previewPx - 8) / 2, 0xFF88AAFF.toInt())
                }
                DesktopItem.ItemType.FOLDER -> FolderIcons.draw(context, sizePickerTarget!!.folderStyle, previewX, previewY, previewPx)
                else -> {
                    val r = previewPx / 2 - 2
                    val cx = previewX + previewPx / 2
                    val cy = previewY + previewPx / 2
                    context.fill(cx - r, cy - r, cx + r, cy + r, 0xFF1A1A2E.toInt())
                    context.outline(cx - r, cy - r, r * 2, r * 2, 0xFF4A6A9E.toInt())
                }
            }
        }
    }

    private fun drawSizePickerText(context: GuiGraphicsExtractor) {
        context.centeredText(font, Component.translatable("galtafen.size_picker.title"), width / 2, 20, opaqueTextColor(0xFFFFFF))
        context.centeredText(font, Component.translatable("galtafen.size_picker.instruction"), width / 2, 40, opaqueTextColor(0xAAAAAA))
        sizePickerTarget?.let { item ->
            context.centeredText(font, Component.literal(item.name), width / 2, 58, opaqueTextColor(0x88AAFF))
        }
        val top = sizePickerTop()
        for (level in 0 until DesktopItemSizes.LEVEL_COUNT) {
            val x = sizePickerCellX(level)
            val label = Component.translatable(DesktopItemSizes.nameKey(level)).string
            val tw = font.width(label)
            context.text(
                font, Component.literal(label), x + (sizePickerCellW - tw) / 2, top + sizePickerCellH - 14,
                if (level == pendingSizeLevel) 0xFFCCEEFF.toInt() else 0xFFE8F0FF.toInt()
            )
        }
    }

    /**
     * Adds the server to the desktop only, at the last right-click position inside the current
     * folder. A blank name becomes New Server, and a non-blank address starts a favicon ping at
     * once.
     */
    private fun confirmAddServer() {
        val name = if (nameField?.value.isNullOrBlank()) "New Server" else nameField!!.value
        val addr = addressField?.value ?: ""

        val newItem = DesktopItem(
            name = name,
            type = DesktopItem.ItemType.SERVER,
            serverAddress = addr,
            parentId = currentFolderId,
        )
        newItem.posX = lastBackgroundClickX
        newItem.posY = lastBackgroundClickY
        items.add(newItem)
        saveDesktopData()

        cancelAddServer()

        // Fetch the server favicon
        if (addr.isNotBlank()) {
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

    private fun startDragging(item: DesktopItem, mouseX: Double, mouseY: Double) {
        draggedItem = item
        dragOffsetX = (mouseX - item.posX).toInt()
        dragOffsetY = (mouseY - item.posY).toInt()
    }

    /**
     * Widgets have no open action.
     */
    private fun openItem(item: DesktopItem) {
        when (item.type) {
            DesktopItem.ItemType.SERVER -> connectToServer(item)
            DesktopItem.ItemType.WORLD -> launchWorld(item)
            DesktopItem.ItemType.FOLDER -> navigateToFolder(item.id)
            DesktopItem.ItemType.WIDGET -> {}
        }
    }

    /**
     * Connects with a fresh ServerData named after the item, with this screen as the parent; the
     * address string is parsed by ServerAddress.parseString.
     */
    private fun connectToServer(item: DesktopItem) {
        val address = item.serverAddress ?: return
        val serverData = ServerData(item.name, address, ServerData.Type.OTHER)
        ConnectScreen.startConnecting(this, minecraft!!, ServerAddress.parseString(address), serverData, false, null)
    }

    /**
     * Switches to a title screen first, then opens the world in a task queued on the client; an
     * exception there brings up a new title screen again.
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
                    // Errors while removing the lock are ignored, and the world is opened anyway.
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
     * Rewrites servers.dat without the entries whose ip equals address; the comparison uses the
     * exact strings, not the normalized keys.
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

    /**
     * Nested folders hold only direct children: `deleteItem` deletes each item whose `parentId` equals
     * the folder's id in turn, so deeper descendants go too.
     */
    private fun deleteItem(item: DesktopItem) {
        // A folder's children are deleted as if one by one, so their servers.dat entries and world
        // saves go too and the next import does not bring them back at the root.
        items.removeIf { it == item }
        // Children are collected into a new list before the recursion, so removals during it do
        // not disturb the loop. Each recursive call also saves and refreshes on its own.
        if (item.type == ItemType.FOLDER) {
            items.filter { it.parentId == item.id }.forEach { deleteItem(it) }
        }
        if (item.type == ItemType.SERVER) {
            removeServerFromVanilla(item.serverAddress)
        }
        if (item.type == ItemType.WORLD) {
            val folder = item.worldFolder
            if (folder != null) {
                // The folder name is recorded before any file is touched, so even if deleting the
                // save fails, the next import will not bring the world back.
                removedWorlds.add(folder)
                saveRemovedWorlds()
                try {
                    val runDir = minecraft?.gameDirectory
                    if (runDir != null) {
                        val worldDir = java.nio.file.Paths.get(runDir.toString(), "saves", folder)
                        if (java.nio.file.Files.exists(worldDir)) {
                            // Paths are walked deepest first, so files are deleted before their
                            // folders.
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

    /**
     * Builds the edit form for any item: a name field, an address field for servers only, and save
     * and cancel buttons that move up 30 px when there is no address field.
     */
    private fun openEditForm(item: DesktopItem) {
        hideContextMenu()
        if (isAddingServer) cancelAddServer()
        if (isAddingFolder) cancelAddFolder()
        editingItem = item
        val fieldWidth = 200
        val fieldHeight = 20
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
        // A blank name keeps the old one; the address is taken as typed, blank included.
        item.name = if (name.isNullOrBlank()) item.name else name
        if (item.type == ItemType.SERVER && addressField != null) {
            val oldAddress = item.serverAddress
            item.serverAddress = addressField!!.value
            // servers.dat takes the new address too, or the next import would add the old one again.
            safeLoadServerList()?.let { list ->
                (0 until list.size()).map { list.get(it) }.filter { it.ip == oldAddress }
                    .forEach { it.ip = item.serverAddress }
                // Entries matching the old address exactly get the new one, and the list is saved.
                list.save()
            }
        }
        saveDesktopData()
        cancelEdit()
        refreshUi()
    }

    /**
     * Clears every form flag and removes all four shared widgets.
     */
    private fun cancelEdit() {
        editingItem = null
        isAddingServer = false
        isAddingFolder = false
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
     * Creates a default-named folder at the last right-click position without a form, styled the
     * same way as confirmAddFolder.
     */
    private fun createFolder() {
        val count = items.count { it.parentId == currentFolderId && it.type == ItemType.FOLDER }
        val folder = DesktopItem(
            name = Component.translatable("galtafen.default_folder").string,
            type = ItemType.FOLDER,
            parentId = currentFolderId,
            posX = lastBackgroundClickX,
            posY = lastBackgroundClickY,
            folderStyle = count % FolderIcons.COUNT,
            size = DesktopItemSizes.MEDIUM
        )
        items.add(folder)
        hideContextMenu()
        saveDesktopData()
        refreshUi()
    }

    /**
     * Adds a server with an empty address to the current folder at the item's default position,
     * without a form.
     */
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

    /**
     * Clocks go to the root in a grid five wide with 80 px steps, counted over clocks in all
     * folders: the seventh clock (count 6) lands at (180, 180).
     */
    private fun addClockWidget() {
        val clockCount = items.count { it.widgetType == "clock" }
        items.add(DesktopItem(
            name = "Clock",
            type = ItemType.WIDGET,
            posX = 100 + (clockCount % 5) * 80,
            posY = 100 + (clockCount / 5) * 80,
            size = DesktopItemSizes.SMALL,
            widgetType = "clock",
            clockFormat = 0
        ))
        hideContextMenu()
        saveDesktopData()
    }

    /**
     * Stores where the world should appear, in memory and in a file, before opening world
     * creation; the creation screen's callback returns to this screen.
     */
    private fun createNewWorld() {
        hideContextMenu()
        pendingWorldCreationX = lastBackgroundClickX
        pendingWorldCreationY = lastBackgroundClickY
        pendingWorldParentId = currentFolderId
        savePendingWorldPos()
        CreateWorldScreen.openFresh(minecraft!!) {
            minecraft?.gui?.setScreen(this)
        }
    }

    // File holding the pending world position
    private fun getPendingWorldPosFile(): java.io.File {
        val runDir = minecraft?.gameDirectory
        val baseDir = runDir ?: java.io.File(".")
        val dir = java.io.File(baseDir, "config/galtafen")
        dir.mkdirs()
        return java.io.File(dir, "pending_world_pos.txt")
    }

    /**
     * Writes x, y and parent as one comma-separated line, with an empty parent for the root:
     * "120,200,".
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
     * Reads the file and deletes it. Numbers that fail to parse fall back to 60 and 80, and an
     * empty third part means the root. "120,200," gives (120, 200, null); a file with fewer than
     * two parts is still deleted and gives null.
     */
    private fun loadAndConsumePendingWorldPos(): Triple<Int, Int, String?>? {
        return try {
            val f = getPendingWorldPosFile()
            if (!f.exists()) return null
            val text = f.readText().trim()
            val parts = text.split(",")
            f.delete()
            if (parts.size >= 2) {
                Triple(parts[0].toIntOrNull() ?: 60, parts[1].toIntOrNull() ?: 80, if (parts.size >= 3 && parts[2].isNotBlank()) parts[2] else null)
            } else null
        } catch (_: Exception) { null }
    }

    /**
     * Ten-second cooldown shared by F5 and the refresh dock button.
     */
    private val refreshCooldownMs = 10_000L
    /**
     * Drops every favicon and world texture, imports servers and worlds again and reloads pings
     * from servers.dat. It then queues icons and starts pings for servers in every folder, not
     * only the shown one, and reloads world icons.
     */
    private fun refreshServers() {
        val now = System.currentTimeMillis()
        if (now - lastRefreshTime < refreshCooldownMs) return
        lastRefreshTime = now

        clearServerIcons()
        worldIconCache.values.forEach {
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
                    if (!pendingPingAddresses.contains(key)) {
                        pingServerForFavicon(item)
                    }
                }
            } else if (item.type == ItemType.WORLD && item.worldFolder != null) {
                getWorldIcon(item.worldFolder!!)
            }
        }
    }

    /** Ping a server for favicon directly. */
    private fun pingServerForFavicon(item: DesktopItem) {
        // Allows one ping per key at a time and uses a throwaway ServerData. Favicon bytes are
        // stored as live bytes and queued for upload. On completion the key is released, and the
        // item gets the reported ping, or the time elapsed since submit when none was reported.
        val addr = item.serverAddress ?: return
        if (addr.isBlank()) return
        val cacheKey = normalizeServerAddress(addr)
        if (cacheKey in pendingPingAddresses) return
        val mc = minecraft ?: return
        val pinger = serverListPinger ?: return
        pendingPingAddresses.add(cacheKey)

        val tempInfo = ServerData(item.name, addr.trim(), ServerData.Type.OTHER)
        val startTime = System.currentTimeMillis()

        val onFaviconReceived = Runnable {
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
                // Example: a reported ping of 0 with 140 ms elapsed stores 140.
                item.ping = if (tempInfo.ping > 0L) tempInfo.ping else measured
            }
        }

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
                // A failure during the ping call releases the key, so a later refresh can try
                // again.
                runOnRenderThread { pendingPingAddresses.remove(cacheKey) }
            }
        }
    }

    private fun goToRoot() {
        navigateToFolder(null)
    }

    /**
     * Only the dock and the back button are rebuilt; icons are drawn from items on every frame
     * anyway.
     */
    private fun refreshUi() {
        rebuildDockWidgets()
    }

    /**
     * Escape closes one layer per press, in this order: gallery, folder icon picker, size picker,
     * customize, server detail, context menu, then the folder view. At the root with nothing open,
     * and for any other key except F5, the vanilla handler runs.
     */
    override fun keyPressed(input: KeyEvent): Boolean {
        val keyCode = input.key()
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            when {
                isBackgroundGalleryOpen -> {
                    // The pending selection is left as it is; openBackgroundGallery resets it on
                    // the next open.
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
        if (keyCode == GLFW.GLFW_KEY_F5) {
            refreshServers()
            return true
        }
        return super.keyPressed(input)
    }

    /**
     * Ticks the pinger, then uploads the favicons queued since the last tick, all on the client
     * thread.
     */
    override fun tick() {
        super.tick()
        serverListPinger?.tick()
        flushPendingIconSyncs()
    }

    /**
     * Frees what this instance holds: the background, running pings, favicon textures and gallery
     * thumbnails. init rebuilds the manager and the pinger if the screen is shown again.
     */
    override fun removed() {
        super.removed()
        if (::backgroundManager.isInitialized) {
            backgroundManager.dispose()
        }
        serverListPinger?.removeAll()
        serverListPinger = null
        clearServerIcons()
        val tm = minecraft?.textureManager
        for (thumbnail in galleryThumbnails.values) {
            tm?.release(thumbnail)
        }
        galleryThumbnails.clear()
    }

    /**
     * config/galtafen/data.json under the game directory; the folder is created when missing.
     */
    private fun getDataFile(): File {
        val path = minecraft?.gameDirectory
        val dir = path ?: File(".")
        val root = File(dir, "config/galtafen")
        root.mkdirs()
        return File(root, "data.json")
    }

    /* ──  Data versioning for migration  ────────────── */

    private fun getDataVersionFile(): File {
        // Holds the schema version number as text, next to data.json.
        val path = minecraft?.gameDirectory
        val dir = path ?: File(".")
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
        // A missing file or an unreadable number counts as version 1.
        val versionFile = getDataVersionFile()
        val savedVersion = if (versionFile.exists()) {
            versionFile.readText().trim().toIntOrNull() ?: 1
        } else 1

        if (savedVersion >= 2) return // already up-to-date

        if (wasExistingSave) {
            // ── Migrate from version 1 (or unknown/missing) → version 2 ──
            for (item in items) {
                // Size: legacy codes 0-2 are mapped to the current 0-3 range
                if (item.size in 0..2) {
                    // Old codes 0 to 2 go through migrateLegacySize; any other value outside
                    // MINI..BIG becomes MEDIUM.
                    item.size = DesktopItemSizes.migrateLegacySize(item.size)
                } else if (item.size !in DesktopItemSizes.MINI..DesktopItemSizes.BIG) {
                    item.size = DesktopItemSizes.MEDIUM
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

    /**
     * Writes the whole list as pretty-printed JSON, replacing the file, then writes the version
     * marker. Any failure is logged, and the desktop stays in memory as it is.
     */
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
        val dir = path ?: File(".")
        val root = File(dir, "config/galtafen")
        root.mkdirs()
        return File(root, "removed_worlds.txt")
    }

    /**
     * Replaces the set with the file's non-blank lines; a missing file leaves the set unchanged.
     */
    private fun loadRemovedWorlds() {
        try {
            val f = getRemovedWorldsFile()
            if (f.exists()) {
                removedWorlds.clear()
                f.readLines().filter { it.isNotBlank() }.forEach { removedWorlds.add(it) }
            }
        } catch (_: Exception) {}
    }

    /**
     * One folder name per line; write errors are ignored.
     */
    private fun saveRemovedWorlds() {
        try {
            getRemovedWorldsFile().writeText(removedWorlds.joinToString("\n"))
        } catch (_: Exception) {}
    }

    /**
     * Reads data.json, repairs each item, runs the schema migration, loads removed worlds and
     * imports new servers and worlds. A parse error empties the list. Removed worlds are read
     * again afterwards for the case without data.json, and a missing file only gets the version
     * marker written.
     */
    private fun loadDesktopData() {
        try {
            val file = getDataFile()
            if (file.exists()) {
                val gson = Gson()
                val text = file.readText()
                // Parsed with a TypeToken so that Gson builds DesktopItem objects rather than
                // maps.
                val loaded: List<DesktopItem> = gson.fromJson(
                    text,
                    object : TypeToken<MutableList<DesktopItem>>() {}.type,
                )
                // Gson reads a field the file lacks as 0, so the stored objects tell which fields are set.
                val stored = JsonParser.parseString(text).asJsonArray
                items.clear()
                items.addAll(loaded)
                // Fix items that have default position (0,0) — give them a reasonable spot
                for ((idx, item) in loaded.withIndex()) {
                    // Items at or above the top-left origin get a grid slot from their list index:
                    // index 7 lands at column 1, row 1, which is (145, 185).
                    if (item.posX <= 0 && item.posY <= 0) {
                        item.posX = 60 + (idx % ITEMS_PER_ROW) * GRID_STEP_X
                        item.posY = 90 + (idx / ITEMS_PER_ROW) * GRID_STEP_Y
                    }
                    // Migrate folders: assign a deterministic default style if none set
                    if (item.type == DesktopItem.ItemType.FOLDER && !stored[idx].asJsonObject.has("folderStyle")) {
                        // Folders saved without a style get one derived from the id's hash, kept
                        // within 0..COUNT-1 even for a negative hash: with COUNT 16, a hash of -7
                        // gives (-7 + 16) % 16 = 9.
                        item.folderStyle = ((item.id.hashCode() % FolderIcons.COUNT) + FolderIcons.COUNT) % FolderIcons.COUNT
                    }
                    // Migrate clock widgets: ensure clockFormat is 0 or 1
                    if (item.type == DesktopItem.ItemType.WIDGET && item.widgetType == "clock") {
                        if (item.clockFormat !in 0..1) {
                            item.clockFormat = 0
                        }
                        // An older save kept the clock's size in clockSize alone.
                        if (!stored[idx].asJsonObject.has("size")) item.size = item.clockSize
                    }
                    // Ensure size is always 0-3 (all types)
                    if (item.size !in DesktopItemSizes.MINI..DesktopItemSizes.BIG) {
                        item.size = DesktopItemSizes.MEDIUM
                    }
                    // Migrate clock widget: copy shared size to dedicated clockSize
                    if (item.type == DesktopItem.ItemType.WIDGET && item.widgetType == "clock") {
                        item.clockSize = item.size
                    }
                    // Normalize folder icon style
                    item.folderStyle = FolderIcons.normalizeStyle(item.folderStyle)
                }

                // ── Schedule data migration (after desktop data is loaded) ──
                migrateDataIfNeeded(wasExistingSave = true)
                // Load persisted removed worlds before importing
                loadRemovedWorlds()
                // The imports run after loadRemovedWorlds, so deleted worlds are skipped.
                importExistingServers()
                importExistingWorlds()

                // Sync server pings from the server list
                syncPingsFromServerList()
            }
        } catch (e: Exception) {
            println("No previous desktop data or load failed: ${e.message}")
            items.clear()
        }

        // Load removed worlds even if the desktop data file doesn't exist yet.
        loadRemovedWorlds()

        // No data.json: write the version marker only.
        if (!getDataFile().exists()) {
            migrateDataIfNeeded(wasExistingSave = false)
        }
    }

    /**
     * Member twin of the local helper in rebuildDockWidgets, which calls its own copy instead.
     */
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
        /**
         * danger marks destructive options, which get a red bar and red text.
         */
        data class Option(
            val label: String,
            val action: () -> Unit,
            val danger: Boolean = false,
        )

        /**
         * Each option row is 18 px tall, with 4 px padding at top and bottom; the width is fixed
         * at 450 whatever the labels.
         */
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
            // The box is options * 18 + 8 px tall: five options make a 98 px box.
            context.outline(x, y, menuWidth, totalH, 0xFF4A90D9.toInt())

            // Hover comes from the pointer position the screen passes in, not from the current
            // render call.
            val hoveredIndex = getHoveredIndex(mouseX, mouseY)

            options.forEachIndexed { i, opt ->
                val oy = y + menuPadding + i * menuOptionHeight
                val isHovered = i == hoveredIndex

                if (isHovered) {
                    context.fill(x + 2, oy, x + menuWidth - 2, oy + menuOptionHeight, 0x664A90D9.toInt())
                }

                // Option marker bar
                val barColor = when {
                    opt.danger -> 0xFFFF5555.toInt()
                    isHovered -> 0xFF4A90D9.toInt()
                    else -> 0xFFAAAAAA.toInt()
                }
                // Each row's left bar is red for danger, blue when hovered and gray otherwise.
                context.fill(x + 5, oy + 3, x + 8, oy + menuOptionHeight - 3, barColor)
            }
        }

        /**
         * Renders the title and the option text.
         */
        fun renderText(context: GuiGraphicsExtractor, font: Font, title: String) {
            // The title sits 12 px above the box. Option text is indented past the bar and lowered
            // 4 px inside its row.
            context.text(font, Component.literal(title.ifBlank { Component.translatable("galtafen.desktop").string }), x + 8, y - 12, 0xFFFFFFFF.toInt())
            options.forEachIndexed { i, opt ->
                val oy = y + menuPadding + i * menuOptionHeight + 4
                val textColor = if (opt.danger) 0xFFFF8888.toInt() else 0xFFFFFFFF.toInt()
                context.text(font, Component.literal(opt.label), x + 14, oy, textColor)
            }
        }

        /**
         * Row index under the pointer, or -1: a y of menu top + 4 + 40 gives relY 40 and row 2.
         * Points left or right of the box, above the first row or below the last row give -1.
         */
        private fun getHoveredIndex(mouseX: Double, mouseY: Double): Int {
            if (mouseX < x || mouseX > x + menuWidth) return -1
            val relY = (mouseY - y - menuPadding).toInt()
            if (relY < 0) return -1
            val idx = relY / menuOptionHeight
            return if (idx in options.indices) idx else -1
        }

        /**
         * Runs the option under the point and returns true; false means the click missed every
         * row.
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

    /**
     * One desktop entry, stored in data.json as it is. id is a random UUID by default, parentId
     * names the containing folder, size is a level from MINI to BIG, and clockFormat 0 means
     * 24-hour text. Fields for other types stay null or at their defaults.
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
        var size: Int = DesktopItemSizes.MEDIUM,
        var widgetType: String? = null,
        var locked: Boolean = false,
        var clockSize: Int = DesktopItemSizes.SMALL,
        var clockFormat: Int = 0,
        var worldFolder: String? = null
    ) {
        enum class ItemType { SERVER, FOLDER, WIDGET, WORLD }
    }

    /**
     * Top-left corner of a glass dock button and its action; each button is a dockButtonSize
     * square.
     */
    private data class DockHitArea(
        val id: TaskbarConfig.ButtonId,
        val x: Int,
        val y: Int,
        val action: () -> Unit
    )
}
