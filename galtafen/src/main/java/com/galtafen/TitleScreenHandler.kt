/*
 * Replaces the title screen's buttons with a configurable menu drawn over a managed background,
 * and adds an editor mode where those buttons can be dragged. One singleton holds the shared
 * state: a lazily created background manager and gallery, the drag offsets and drawn position, the
 * pressed button, the last polled left-button state and a queued scroll amount. Input arrives
 * through Fabric listeners registered once per title screen instance. Clicks start a drag or run
 * an action at once, and scrolls are only queued. Each rendered frame then polls the mouse to
 * detect release, drains queued scroll, moves any dragged button and draws the background before
 * the buttons. Config is saved when a drag ends, when the editor closes and when the screen is
 * removed.
 */
package com.galtafen

import kotlin.jvm.JvmStatic

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents
import net.fabricmc.fabric.api.client.screen.v1.Screens
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.gui.screens.options.OptionsScreen
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.Component

import org.lwjgl.glfw.GLFW

object TitleScreenHandler {

    /**
     * Created by setupTitleScreen and kept across title screens; while it is null, saving,
     * background drawing and overlay drawing all do nothing.
     */
    private var backgroundManager: BackgroundManager? = null
    private var gallery: BackgroundGalleryOverlay? = null
    /**
     * Button being dragged in the editor; set by an editor click and cleared by pollInput once the
     * left button is seen released.
     */
    private var dragButtonId: TitleMenuConfig.ButtonId? = null
    /**
     * Gap from the button's top-left to the grab point, so the button keeps its place under the
     * cursor; clicking (130, 45) on a button at (100, 40) gives 30 and 5.
     */
    private var dragOffsetX = 0
    private var dragOffsetY = 0
    /**
     * Where the dragged button is drawn and hit-tested; it follows the clamped cursor each frame
     * whether or not the stored layout moved.
     */
    private var dragDisplayX = 0
    private var dragDisplayY = 0
    /**
     * Drawn as pressed until pollInput sees the left button go up; set only outside the editor.
     */
    private var pressedButtonId: TitleMenuConfig.ButtonId? = null
    /**
     * Left-button state from the last poll; a true-to-false change is what ends a drag or press.
     */
    private var leftMouseHeld = false
    /**
     * Scroll summed between frames; two notches of 1.0 before the next frame are handled as one
     * scroll of 2.0.
     */
    private var pendingScrollY = 0.0
    /**
     * Identity hashes of title screens that already have listeners, since the same instance is
     * seen on init and on every frame.
     */
    private val registeredInputScreens = mutableSetOf<Int>()

    /**
     * Hooks every screen's init, but only title screens get the custom setup and listeners.
     */
    fun registerEvents() {
        ScreenEvents.AFTER_INIT.register { client, screen, _, _ ->
            if (screen is TitleScreen) {
                setupTitleScreen(screen, client)
                // Every init (a resize too) brings fresh screen events, so the guard lets this init
                // register again.
                registeredInputScreens -= System.identityHashCode(screen)
                registerInputCallbacks(screen)
            }
        }
    }

    /**
     * Nothing is saved before a background manager exists, because the config directory comes from
     * it.
     */
    fun saveConfig() {
        val dir = backgroundManager?.configDir() ?: return
        TitleMenuConfig.save(dir)
    }

    /**
     * Ends editing and fits the layout to the current screen size before persisting it.
     */
    fun closeEditor(screen: TitleScreen) {
        TitleMenuConfig.closeEditor()
        // Clamped before overlaps are resolved, so clamping cannot leave an overlap behind.
        TitleMenuConfig.clampAll(screen.width, screen.height)
        TitleMenuConfig.resolveOverlaps(screen.width, screen.height)
        saveConfig()
    }

    /**
     * The allow events let input through on true, so the handlers' results are negated and a
     * handled key or click is consumed; scroll is always let through after queuing.
     */
    private fun registerInputCallbacks(screen: TitleScreen) {
        val screenId = System.identityHashCode(screen)
        // This runs on init and again every frame, so the identity-hash set keeps each screen
        // instance from stacking listeners. The set is emptied in onScreenClosed.
        if (screenId in registeredInputScreens) return
        registeredInputScreens += screenId

        ScreenKeyboardEvents.allowKeyPress(screen).register { _, input ->
            !onKeyPressed(input)
        }
        ScreenEvents.afterRender(screen).register { s, context, mouseX, mouseY, delta ->
            renderTitleFrame(s as TitleScreen, context, mouseX, mouseY, delta)
        }
        ScreenMouseEvents.allowMouseClick(screen).register { s, click ->
            !onMouseClicked(s as TitleScreen, click, false)
        }
        // Scroll only queues here; pollInput drains it into onMouseScrolled once per frame.
        ScreenMouseEvents.allowMouseScroll(screen).register { _, _, _, _, vertical -> captureScroll(vertical); true }
        ScreenEvents.remove(screen).register { onScreenClosed() }
    }

    /**
     * Scroll is queued only while a title screen is shown and the gallery or editor is open;
     * otherwise it is dropped.
     */
    @JvmStatic
    fun captureScroll(vertical: Double) {
        if (vertical == 0.0) return
        val screen = Minecraft.getInstance().gui.screen()
        if (screen !is TitleScreen) return
        if (gallery?.isOpen == true || TitleMenuConfig.editorOpen) {
            pendingScrollY += vertical
        }
    }

    /**
     * pollInput runs before the drag update so a release ends the drag and clears dragButtonId
     * first, and the background is drawn before the overlay so the buttons sit on top.
     */
    @JvmStatic
    fun renderTitleFrame(screen: TitleScreen, context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        val client = Minecraft.getInstance()
        if (backgroundManager == null) {
            setupTitleScreen(screen, client)
        }
        registerInputCallbacks(screen)
        applyLayoutDefaultsIfNeeded(screen)
        pollInput(screen, mouseX, mouseY)
        renderBackground(context, screen.width, screen.height, delta)
        if (TitleMenuConfig.editorOpen && dragButtonId != null) {
            updateDragPosition(mouseX.toDouble(), mouseY.toDouble(), screen.width, screen.height)
        }
        renderOverlay(context, screen, mouseX, mouseY, delta)
    }

    @JvmStatic
    fun renderBackground(context: GuiGraphicsExtractor, width: Int, height: Int, delta: Float): Boolean {
        val manager = backgroundManager ?: return false
        manager.advance(delta)
        manager.render(context, width, height, false)
        return true
    }

    @JvmStatic
    fun renderOverlay(context: GuiGraphicsExtractor, screen: TitleScreen, mouseX: Int, mouseY: Int, delta: Float) {
        if (backgroundManager == null) return
        if (gallery?.isOpen == true) {
            gallery?.render(context)
            return
        }
        val editorOpen = TitleMenuConfig.editorOpen
        val selected = TitleMenuConfig.selectedButton()
        TitleMenuConfig.visibleButtons().forEach { id ->
            val layout = TitleMenuConfig.layout(id)
            val style = TitleMenuConfig.buttonStyle(id)
            val baseSize = TitleMenuConfig.buttonSize(id)
            // Only styles that support a custom colour get an accent; the others get null.
            val accent = if (style.supportsCustomColor()) TitleMenuConfig.buttonColor(id).rgb else null
            val drawX = if (editorOpen && dragButtonId == id) dragDisplayX else layout.x
            val drawY = if (editorOpen && dragButtonId == id) dragDisplayY else layout.y
            val hovered = mouseX >= drawX && mouseX < drawX + layout.width &&
                mouseY >= drawY && mouseY < drawY + layout.height
            // A dragged button is drawn pressed for as long as the drag lasts.
            val pressed = pressedButtonId == id || dragButtonId == id
            MenuButtonRenderer.draw(
                context,
                style,
                drawX,
                drawY,
                layout.width,
                layout.height,
                hovered,
                pressed,
                labelFor(id),
                editorOpen,
                editorOpen && id == selected,
                id,
                TitleMenuConfig.buttonIcon(id),
                baseSize,
                accent
            )
        }
        if (editorOpen) {
            TitleMenuEditor.render(context, screen, mouseX, mouseY)
        }
    }

    @JvmStatic
    fun onMouseClicked(screen: TitleScreen, click: MouseButtonEvent, doubled: Boolean): Boolean {
        if (gallery?.isOpen == true) {
            gallery?.handleClick(click.x(), click.y())
            return true
        }
        if (click.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false
        leftMouseHeld = true

        if (TitleMenuConfig.editorOpen) {
            // The editor's own controls get the click first; only a miss there can select and
            // start dragging a button.
            if (TitleMenuEditor.handleClick(screen, click.x(), click.y())) return true
            val button = findButtonAt(click.x(), click.y()) ?: return false
            TitleMenuConfig.selectButton(button)
            dragButtonId = button
            val layout = TitleMenuConfig.layout(button)
            // Offsets are truncated to whole pixels, like the drag positions worked out from them.
            dragOffsetX = (click.x() - layout.x).toInt()
            dragOffsetY = (click.y() - layout.y).toInt()
            dragDisplayX = layout.x
            dragDisplayY = layout.y
            return true
        }

        // Outside the editor a button acts on press, not on release.
        val button = findButtonAt(click.x(), click.y()) ?: return false
        pressedButtonId = button
        performAction(screen, button)
        return true
    }

    @JvmStatic
    fun onMouseScrolled(mouseX: Double, mouseY: Double, verticalAmount: Double): Boolean {
        if (verticalAmount == 0.0) return false
        if (TitleMenuConfig.editorOpen) {
            return TitleMenuEditor.handleScroll(verticalAmount, mouseX, mouseY, screenWidth(), screenHeight())
        }
        if (gallery?.isOpen == true) {
            gallery?.handleScroll(verticalAmount)
            return true
        }
        return false
    }

    /**
     * Never below 1, also when no screen is shown.
     */
    private fun screenWidth(): Int = Minecraft.getInstance().gui.screen()?.width?.coerceAtLeast(1) ?: 1

    private fun screenHeight(): Int = Minecraft.getInstance().gui.screen()?.height?.coerceAtLeast(1) ?: 1

    @JvmStatic
    fun onKeyPressed(input: KeyEvent): Boolean {
        if (input.key() != GLFW.GLFW_KEY_ESCAPE) return false
        if (TitleMenuConfig.editorOpen) {
            val screen = Minecraft.getInstance().gui.screen() as? TitleScreen ?: return false
            closeEditor(screen)
            return true
        }
        return gallery?.handleEscape() ?: false
    }

    @JvmStatic
    fun onScreenClosed() {
        TitleMenuConfig.closeEditor()
        dragButtonId = null
        pressedButtonId = null
        leftMouseHeld = false
        pendingScrollY = 0.0
        registeredInputScreens.clear()
        backgroundManager?.saveCurrent()
        saveConfig()
    }

    /**
     * A release is found by comparing GLFW's live button state with the last poll. Held last frame
     * and up now ends a drag at the current cursor and saves it. Queued scroll is handled after
     * that release check.
     */
    private fun pollInput(screen: TitleScreen, mouseX: Int, mouseY: Int) {
        val client = Minecraft.getInstance()
        val window = client.window.handle()
        val leftDown = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS

        if (leftMouseHeld && !leftDown) {
            if (dragButtonId != null) {
                finalizeDrag(mouseX.toDouble(), mouseY.toDouble(), screen.width, screen.height)
                dragButtonId = null
                saveConfig()
            }
            pressedButtonId = null
        }
        leftMouseHeld = leftDown

        val scroll = pendingScrollY
        if (scroll != 0.0) {
            pendingScrollY = 0.0
            onMouseScrolled(mouseX.toDouble(), mouseY.toDouble(), scroll)
        }
    }

    /**
     * Runs every frame of a drag. With the cursor at (200, 120) and offsets 30 and 5, the target
     * is (170, 115) before clamping. The display follows the clamp even if tryMoveButton keeps the
     * old layout.
     */
    private fun updateDragPosition(mouseX: Double, mouseY: Double, screenWidth: Int, screenHeight: Int) {
        val id = dragButtonId ?: return
        val x = (mouseX - dragOffsetX).toInt()
        val y = (mouseY - dragOffsetY).toInt()
        val (clampedX, clampedY) = TitleMenuConfig.clampPosition(id, x, y, screenWidth, screenHeight)
        dragDisplayX = clampedX
        dragDisplayY = clampedY
        TitleMenuConfig.tryMoveButton(id, clampedX, clampedY, screenWidth, screenHeight)
    }

    /**
     * After the commit, the display copies the stored layout, so it matches whatever position was
     * actually kept.
     */
    private fun finalizeDrag(mouseX: Double, mouseY: Double, screenWidth: Int, screenHeight: Int) {
        val id = dragButtonId ?: return
        val x = (mouseX - dragOffsetX).toInt()
        val y = (mouseY - dragOffsetY).toInt()
        val (clampedX, clampedY) = TitleMenuConfig.clampPosition(id, x, y, screenWidth, screenHeight)
        dragDisplayX = clampedX
        dragDisplayY = clampedY
        TitleMenuConfig.commitMoveButton(id, clampedX, clampedY, screenWidth, screenHeight)
        val layout = TitleMenuConfig.layout(id)
        dragDisplayX = layout.x
        dragDisplayY = layout.y
    }

    /**
     * Strips the other mods' entries and every vanilla Button widget before the custom menu is set
     * up.
     */
    private fun setupTitleScreen(screen: TitleScreen, client: Minecraft) {
        IasIntegration.removeFromTitleScreen(screen)
        ModMenuIntegration.removeFromTitleScreen(screen)
        removeVanillaButtons(screen)

        // A manager whose executor is shut down is disposed and replaced, along with a new
        // gallery. Otherwise the config and saved background are reloaded each time a title screen
        // initialises.
        if (backgroundManager == null || backgroundManager!!.isExecutorShutdown()) {
            backgroundManager?.dispose()
            val manager = BackgroundManager(client, BackgroundSlot.TITLE)
            TitleMenuConfig.load(manager.configDir())
            manager.loadSaved()
            backgroundManager = manager
            // The gallery reads the window's size, so later title screens and resizes are followed.
            gallery = BackgroundGalleryOverlay(
                client,
                manager,
                { client.window.guiScaledWidth },
                { client.window.guiScaledHeight },
                { screen.getFont() }
            )
        } else {
            TitleMenuConfig.load(backgroundManager!!.configDir())
            backgroundManager!!.loadSaved()
        }

        // Runs on both paths so a loaded config gets defaults for the current screen size.
        TitleMenuConfig.ensureDefaults(screen.width, screen.height)
    }

    private fun applyLayoutDefaultsIfNeeded(screen: TitleScreen) {
        // Screens under 64 in either direction are skipped, so no defaults are worked out for
        // them.
        if (screen.width < 64 || screen.height < 64) return
        TitleMenuConfig.ensureDefaults(screen.width, screen.height)
    }

    /**
     * Removes Button instances, including subclasses, through the iterator so the live widget list
     * is edited in place.
     */
    private fun removeVanillaButtons(screen: TitleScreen) {
        val widgets = Screens.getWidgets(screen)
        val iterator = widgets.iterator()
        while (iterator.hasNext()) {
            if (iterator.next() is Button) iterator.remove()
        }
    }

    /**
     * Searched in reverse so the topmost drawn button wins where buttons overlap. Bounds are
     * half-open, so a button at x 100 with width 200 covers 100 to 299.
     */
    private fun findButtonAt(mouseX: Double, mouseY: Double): TitleMenuConfig.ButtonId? {
        TitleMenuConfig.visibleButtons().reversed().forEach { id ->
            val layout = TitleMenuConfig.layout(id)
            val x = if (TitleMenuConfig.editorOpen && dragButtonId == id) dragDisplayX else layout.x
            val y = if (TitleMenuConfig.editorOpen && dragButtonId == id) dragDisplayY else layout.y
            if (mouseX >= x && mouseX < x + layout.width && mouseY >= y && mouseY < y + layout.height) {
                return id
            }
        }
        return null
    }

    /**
     * PLAY opens DesktopScreen and SETTINGS opens OptionsScreen, each with this title screen as
     * parent. EXIT stops the client, and EDIT also resets the editor's scroll.
     */
    private fun performAction(screen: TitleScreen, id: TitleMenuConfig.ButtonId) {
        val client = Minecraft.getInstance()
        when (id) {
            TitleMenuConfig.ButtonId.PLAY -> client.gui.setScreen(DesktopScreen(screen))
            TitleMenuConfig.ButtonId.SETTINGS -> client.gui.setScreen(OptionsScreen(screen, client.options, false))
            TitleMenuConfig.ButtonId.EXIT -> client.stop()
            TitleMenuConfig.ButtonId.BACKGROUND -> gallery?.open()
            TitleMenuConfig.ButtonId.EDIT -> {
                TitleMenuConfig.openEditor()
                TitleMenuEditor.resetScroll()
            }
        }
    }

    private fun labelFor(id: TitleMenuConfig.ButtonId): Component = when (id) {
        TitleMenuConfig.ButtonId.PLAY -> Component.translatable("galtafen.menu.play")
        TitleMenuConfig.ButtonId.SETTINGS -> Component.translatable("galtafen.menu.settings")
        TitleMenuConfig.ButtonId.EXIT -> Component.translatable("galtafen.menu.exit")
        TitleMenuConfig.ButtonId.BACKGROUND -> Component.translatable("galtafen.menu.background")
        TitleMenuConfig.ButtonId.EDIT -> Component.translatable("galtafen.menu.edit")
    }
}
