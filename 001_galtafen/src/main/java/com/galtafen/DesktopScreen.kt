package com.galtafen

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.FaviconTexture
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.gui.screens.options.OptionsScreen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerStatusPinger
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier

/**
 * Desktop of server, world and folder items with a vertical dock on the right. The menu button
 * returns to parent.
 */
class DesktopScreen(private val parent: TitleScreen? = null) : Screen(Component.translatable("galtafen.title")) {

    private val items = mutableListOf<DesktopItem>()
    private var currentFolderId: String? = null
    private var selectedId: String? = null
    private var contextMenu: ContextMenu? = null
    private var contextMenuTitle: String = ""

    private val iconSize = 64
    private val iconSpacingX = 90
    private val iconSpacingY = 100
    private val startX = 40
    private val startY = 60
    private val iconsPerRow = 8
    private val dockMarginRight = 8
    private val dockButtonSize = 24
    private val dockButtonGap = 8

    /**
     * Width kept free on the right for the dock: 8 + 24 + 6 = 38 px.
     */
    private fun dockReserveWidth(): Int = dockMarginRight + dockButtonSize + 6
    /**
     * Buttons hug the right edge; with a width of 640 they start at x = 608.
     */
    private fun dockButtonX(): Int = width - dockMarginRight - dockButtonSize
    private fun dockStackHeight(count: Int): Int =
        if (count <= 0) 0 else count * dockButtonSize + (count - 1) * dockButtonGap
    /**
     * Centres the stack vertically; with a height of 480 and three buttons the stack is 88 px
     * tall, so the first button sits at y = 196.
     */
    private fun dockStartY(count: Int): Int = (height - dockStackHeight(count)) / 2
    /**
     * Each slot advances by button size plus gap, 24 + 8 = 32 px.
     */
    private fun dockButtonY(index: Int, count: Int): Int =
        dockStartY(count) + index * (dockButtonSize + dockButtonGap)

    private var isTaskbarCustomizeOpen = false
    private var taskbarCustomizeScroll = 0
    private val taskbarCustomizeRowH = 36
    private val taskbarCustomizeRowGap = 4
    private val taskbarCustomizeLabelW = 44
    private val taskbarCustomizePanelW = 340
    private val taskbarCustomizePanelPad = 12
    private val taskbarCustomizeHeaderH = 52
    private val taskbarCustomizeStyleSectionH = 44
    private val taskbarGlassColorSectionH = 40
    private val taskbarGlassColorSwatch = 22
    private val taskbarGlassColorGap = 6
    private val taskbarCustomizeListGap = 8
    private val taskbarToggleW = 34
    private val taskbarToggleH = 16
    private val taskbarStyleOptionW = 140
    private val taskbarStyleOptionGap = 16

    private var lastClickTime = 0L
    private var lastClickedId: String? = null
    private var lastServerTapId: String? = null
    private var lastServerTapTime = 0L

    private var lastRefreshTime = 0L
    private val refreshCooldownMs = 2500L

    private var isAddingServer = false
    private var isAddingFolder = false
    private var editingItem: DesktopItem? = null

    private var nameField: EditBox? = null
    private var addressField: EditBox? = null
    private var addConfirmButton: Button? = null
    private var addCancelButton: Button? = null

    private var isBackgroundGalleryOpen = false
    private var galleryImages: List<String> = emptyList()
    private val galleryThumbnails = mutableMapOf<String, Identifier>()
    private var pendingGallerySelection: String? = null
    private var galleryScrollOffset = 0
    private val galleryListTop = 70
    private val galleryItemHeight = 56
    private val galleryItemGap = 4
    private val galleryListX = 30
    private val galleryListPad = 4
    private val galleryThumbSize = 48
    private fun getGalleryItemStride(): Int = galleryItemHeight + galleryItemGap
    private lateinit var backgroundManager: BackgroundManager

    private var isFolderIconPickerOpen = false
    private var folderIconPickerTarget: DesktopItem? = null
    private var pendingFolderIconStyle = 0
    private var isSizePickerOpen = false
    private var sizePickerTarget: DesktopItem? = null
    private var pendingSizeLevel = 2
    private val pickerPanelPad = 16
    private val iconPickerCols = 4
    private val iconPickerCell = 60
    private val iconPickerInnerPad = 8
    private val iconPickerGap = 10
    private val iconPickerHeaderBottom = 64

    private var contextMenuMouseX = 0.0
    private var contextMenuMouseY = 0.0
    private var draggedItem: DesktopItem? = null
    private var dragOffsetX = 0
    private var dragOffsetY = 0
    private var pendingServerMenuItem: DesktopItem? = null
    private var pendingServerPressX = 0.0
    private var pendingServerPressY = 0.0
    private var pendingServerDragged = false
    private val serverClickDragThreshold = 5

    private var lastBackgroundClickX = 60
    private var lastBackgroundClickY = 80
    private var pendingWorldCreationX: Int? = null
    private var pendingWorldCreationY: Int? = null
    private var pendingWorldParentId: String? = null
    private val removedWorlds = mutableSetOf<String>()

    private val serverIconCache = mutableMapOf<String, FaviconTexture>()
    private val serverIconLastBytes = mutableMapOf<String, ByteArray>()
    private val uploadedServerIconKeys = mutableSetOf<String>()
    private val liveFaviconBytes = mutableMapOf<String, ByteArray>()
    private val pendingIconSyncByKey = mutableMapOf<String, ByteArray>()
    private val worldIconCache = mutableMapOf<String, Identifier>()
    private var serverListPinger: ServerStatusPinger? = null
    private val pendingPingAddresses = mutableSetOf<String>()

    private var serverDetailItem: DesktopItem? = null
    private var serverDetailInfo: ServerData? = null
    private var serverDetailPingPending = false
    private val serverDetailPanelW = 188
    private val serverDetailPanelH = 220
    private val serverDetailIconSize = 64
    private val serverDetailConnectBtnW = 100
    private val serverDetailConnectBtnH = 22

    private var bootstrapped = false

    private var backButton: Button? = null
    private val taskbarButtons = mutableListOf<Button>()
    private val dockHitAreas = mutableListOf<DockHitArea>()
    private val sizePickerCellW = 88
    private val sizePickerCellH = 96

    private fun getConfigDir(): File {
        val runDir = minecraft?.gameDirectory
        // Falls back to the working directory when no client is available.
        val base = if (runDir != null) File(runDir.toString()) else File(".")
        // Created on every call. An existing directory is left as it is.
        return File(base, "config/galtafen").also { it.mkdirs() }
    }

    private fun getItemDisplaySize(item: DesktopItem): Int = DesktopItemSizes.displayPixels(item)

    /**
     * True while any of the four full-panel overlays is shown.
     */
    private fun isDesktopOverlayOpen(): Boolean =
        isBackgroundGalleryOpen || isFolderIconPickerOpen || isSizePickerOpen || isTaskbarCustomizeOpen

    private fun isServerDetailOpen(): Boolean = serverDetailItem != null

    override fun init() {
        super.init()
        // Recreate the manager when missing or after its executor was shut down
        if (!::backgroundManager.isInitialized || backgroundManager.isExecutorTerminated()) {
            backgroundManager = BackgroundManager(minecraft!!)
            // bootstrapOnce will not run again, so a replacement manager has to reload the saved
            // background here.
            if (bootstrapped) {
                backgroundManager.loadSaved()
            }
        }
        // Must follow the manager setup above, because the first bootstrap calls loadSaved on
        // backgroundManager.
        bootstrapOnce()
        // The pinger is created once and kept across later init calls.
        if (serverListPinger == null) {
            serverListPinger = ServerStatusPinger()
        }
        // Dock positions depend on the current width and height, so the dock is laid out again on
        // every init.
        rebuildDockWidgets()
    }

    private fun bootstrapOnce() {
        // init runs on every open and resize, but desktop data and server and world imports must
        // load only once per screen instance.
        if (bootstrapped) return
        bootstrapped = true
        loadDesktopData()
        TaskbarConfig.load(getConfigDir())
        importExistingServers()
        importExistingWorlds()
        backgroundManager.loadSaved()
        syncPingsFromServerList()
        preloadIconsForCurrentFolder()
    }

    private fun rebuildDockWidgets() {
        fun addVanillaButton(button: Button) {
            taskbarButtons.add(button)
            addRenderableWidget(button)
        }

        // Old dock widgets are removed first so repeated init calls do not stack duplicate
        // buttons.
        backButton?.let { removeWidget(it) }
        backButton = null
        taskbarButtons.forEach { removeWidget(it) }
        taskbarButtons.clear()
        dockHitAreas.clear()

        val entries = TaskbarConfig.activeEntries()
        val n = entries.size
        val bw = dockButtonSize
        val bx = dockButtonX()
        // The style is read once per rebuild, so a style change only takes effect after the dock
        // is rebuilt.
        val customizeGlass = TaskbarConfig.buttonStyle() == TaskbarConfig.ButtonStyle.GLASS

        entries.forEachIndexed { index, entry ->
            val id = entry.buttonId() ?: return@forEachIndexed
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
                            // Any failure, such as the class or constructor being absent, leaves
                            // the current screen unchanged.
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

            // Glass style adds no widgets; these areas are drawn by drawGlassDockButtons and
            // hit-tested by findGlassDockAt.
            if (customizeGlass) {
                dockHitAreas.add(DockHitArea(id, bx, by, action))
                return@forEachIndexed
            }

            // The MODS and ACCOUNT integrations may return null, and then no button is added for
            // that slot.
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
            addVanillaButton(btn ?: return@forEachIndexed)
        }
        // Rebuilt last so the back button is registered again after the dock widgets are cleared.
        updateBackButton()
    }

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

    private fun findGlassDockAt(mouseX: Double, mouseY: Double): DockHitArea? {
        val bw = dockButtonSize
        // Slots are 32 px apart and only 24 px tall, so at most one area can match a point.
        return dockHitAreas.find {
            mouseX >= it.x && mouseX <= it.x + bw &&
                mouseY >= it.y && mouseY <= it.y + bw
        }
    }

    private fun updateBackButton() {
        backButton?.let { removeWidget(it) }
        backButton = null
        // The back button exists only inside a folder. At the root it stays removed.
        if (currentFolderId != null) {
            backButton = Button.builder(Component.translatable("galtafen.back")) { goToRoot() }
                .bounds(10, 3, 80, 20)
                .build()
            addRenderableWidget(backButton!!)
        }
    }

    /**
     * Selection and the context menu refer to items of the previous folder, so both are cleared on
     * entry.
     */
    private fun navigateToFolder(folderId: String) {
        currentFolderId = folderId
        selectedId = null
        hideContextMenu()
        updateBackButton()
        preloadIconsForCurrentFolder()
    }

    companion object {
        // Daemon threads so pending pings never keep the game from exiting
        private val PINGER_EXECUTOR: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "GaltaFen-Pinger").apply { isDaemon = true }
        }
    }

}
