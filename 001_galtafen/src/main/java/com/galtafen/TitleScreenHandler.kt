package com.galtafen

import kotlin.jvm.JvmStatic

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents
import net.fabricmc.fabric.api.client.screen.v1.Screens
import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_429
import net.minecraft.class_437
import net.minecraft.class_442

import org.lwjgl.glfw.GLFW

object TitleScreenHandler {

    private var backgroundManager: BackgroundManager? = null
    private var gallery: BackgroundGalleryOverlay? = null
    private var dragButtonId: TitleMenuConfig.ButtonId? = null
    private var dragOffsetX = 0
    private var dragOffsetY = 0
    private var dragDisplayX = 0
    private var dragDisplayY = 0
    private var pressedButtonId: TitleMenuConfig.ButtonId? = null
    private var leftMouseHeld = false
    private var pendingScrollY = 0.0
    private val registeredInputScreens = mutableSetOf<Int>()

    fun registerEvents() {
        ScreenEvents.AFTER_INIT.register { client, screen, _, _ ->
            if (screen is class_442) {
                setupTitleScreen(screen, client)
                registerInputCallbacks(screen)
            }
        }
    }

    fun saveConfig() {
        // Does nothing until a background manager exists.
        val dir = backgroundManager?.configDir() ?: return
        TitleMenuConfig.save(dir)
    }

    fun closeEditor(screen: class_442) {
        TitleMenuConfig.closeEditor()
        // Overlaps are resolved before clamping, so buttons pushed apart still end up on screen.
        TitleMenuConfig.resolveOverlaps(screen.field_22789, screen.field_22790)
        TitleMenuConfig.clampAll(screen.field_22789, screen.field_22790)
        saveConfig()
    }

    private fun registerInputCallbacks(screen: class_442) {
        val screenId = System.identityHashCode(screen)
        // This runs on init and again every frame, so the identity-hash set keeps each screen
        // instance from stacking keyboard listeners. The set is emptied in onScreenClosed.
        if (screenId in registeredInputScreens) return
        registeredInputScreens += screenId

        // Returning false cancels the key press, so a key handled here never reaches the screen.
        ScreenKeyboardEvents.allowKeyPress(screen).register { _, input ->
            !onKeyPressed(input)
        }
    }

    /**
     * Queues scroll only while the gallery or editor is open. The total is drained once per frame
     * by pollInput, so several scroll events between frames add up.
     */
    @JvmStatic
    fun captureScroll(vertical: Double) {
        if (vertical == 0.0) return
        val screen = class_310.method_1551().field_1755
        if (screen !is class_442) return
        if (gallery?.isOpen == true || TitleMenuConfig.editorOpen) {
            pendingScrollY += vertical
        }
    }

    /**
     * Order matters: a mouse release is handled in pollInput before the drag position is updated,
     * so a released button is not moved again. The background is drawn before the buttons and the
     * editor.
     */
    @JvmStatic
    fun renderTitleFrame(screen: class_442, context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        val client = class_310.method_1551()
        if (backgroundManager == null) {
            setupTitleScreen(screen, client)
        }
        registerInputCallbacks(screen)
        applyLayoutDefaultsIfNeeded(screen)
        pollInput(screen, mouseX, mouseY)
        renderBackground(context, screen.field_22789, screen.field_22790, delta)
        if (TitleMenuConfig.editorOpen && dragButtonId != null) {
            updateDragPosition(mouseX.toDouble(), mouseY.toDouble(), screen.field_22789, screen.field_22790)
        }
        renderOverlay(context, screen, mouseX, mouseY, delta)
    }

    @JvmStatic
    fun renderBackground(context: class_332, width: Int, height: Int, delta: Float): Boolean {
        val manager = backgroundManager ?: return false
        manager.advance(delta)
        manager.render(context, width, height, false)
        return true
    }

    @JvmStatic
    fun renderOverlay(context: class_332, screen: class_442, mouseX: Int, mouseY: Int, delta: Float) {
        if (backgroundManager == null) return
        // An open gallery hides the buttons and the editor.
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
            val accent = if (style.supportsCustomColor()) TitleMenuConfig.buttonColor(id).rgb else null
            val drawX = if (editorOpen && dragButtonId == id) dragDisplayX else layout.x
            val drawY = if (editorOpen && dragButtonId == id) dragDisplayY else layout.y
            // Hit bounds are half-open, so the right and bottom edges are outside the button.
            val hovered = mouseX >= drawX && mouseX < drawX + layout.width &&
                mouseY >= drawY && mouseY < drawY + layout.height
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
    fun onMouseClicked(screen: class_442, click: class_11909, doubled: Boolean): Boolean {
        // An open gallery takes every click, whatever the button, so nothing behind it reacts.
        if (gallery?.isOpen == true) {
            gallery?.handleClick(click.comp_4798(), click.comp_4799())
            return true
        }
        if (click.method_74245() != 0) return false
        // Only button 0 gets past here. pollInput later compares this flag with the live GLFW
        // state to find the release.
        leftMouseHeld = true

        if (TitleMenuConfig.editorOpen) {
            if (TitleMenuEditor.handleClick(screen, click.comp_4798(), click.comp_4799())) return true
            val button = findButtonAt(click.comp_4798(), click.comp_4799()) ?: return false
            TitleMenuConfig.selectButton(button)
            dragButtonId = button
            val layout = TitleMenuConfig.layout(button)
            // The grab offset keeps the cursor at the same point on the button while dragging.
            // Clicking at x=105 on a button at x=100 gives an offset of 5, so moving the mouse to
            // x=200 draws the button at x=195.
            dragOffsetX = (click.comp_4798() - layout.x).toInt()
            dragOffsetY = (click.comp_4799() - layout.y).toInt()
            dragDisplayX = layout.x
            dragDisplayY = layout.y
            return true
        }

        val button = findButtonAt(click.comp_4798(), click.comp_4799()) ?: return false
        pressedButtonId = button
        performAction(screen, button)
        return true
    }

    @JvmStatic
    fun onMouseScrolled(mouseX: Double, mouseY: Double, verticalAmount: Double): Boolean {
        if (verticalAmount == 0.0) return false
        // The editor takes scroll before the gallery. With no screen, the width and height fall
        // back to 1.
        if (TitleMenuConfig.editorOpen) {
            return TitleMenuEditor.handleScroll(verticalAmount, mouseX, mouseY, screenWidth(), screenHeight())
        }
        if (gallery?.isOpen == true) {
            gallery?.handleScroll(verticalAmount)
            return true
        }
        return false
    }

    private fun screenWidth(): Int = class_310.method_1551().field_1755?.field_22789?.coerceAtLeast(1) ?: 1

    private fun screenHeight(): Int = class_310.method_1551().field_1755?.field_22790?.coerceAtLeast(1) ?: 1

    @JvmStatic
    fun onKeyPressed(input: class_11908): Boolean {
        // 256 is GLFW's escape key code. Escape closes the editor first, and only otherwise goes
        // to the gallery.
        if (input.comp_4795() != 256) return false
        if (TitleMenuConfig.editorOpen) {
            val screen = class_310.method_1551().field_1755 as? class_442 ?: return false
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
        // The next title screen instance will register its keyboard listener again.
        registeredInputScreens.clear()
        backgroundManager?.saveCurrent()
        saveConfig()
    }

    private fun pollInput(screen: class_442, mouseX: Int, mouseY: Int) {
        val client = class_310.method_1551()
        val window = client.method_22683().method_4490()
        val leftDown = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS

        // A release is found by polling GLFW rather than by a release event. An active drag is
        // committed and saved at that point.
        if (leftMouseHeld && !leftDown) {
            if (dragButtonId != null) {
                finalizeDrag(mouseX.toDouble(), mouseY.toDouble(), screen.field_22789, screen.field_22790)
                dragButtonId = null
                saveConfig()
            }
            pressedButtonId = null
        }
        leftMouseHeld = leftDown

        val scroll = pendingScrollY
        if (scroll != 0.0) {
            // The queue is cleared before dispatch, so each amount is applied only once.
            pendingScrollY = 0.0
            onMouseScrolled(mouseX.toDouble(), mouseY.toDouble(), scroll)
        }
    }

    private fun updateDragPosition(mouseX: Double, mouseY: Double, screenWidth: Int, screenHeight: Int) {
        val id = dragButtonId ?: return
        val x = (mouseX - dragOffsetX).toInt()
        val y = (mouseY - dragOffsetY).toInt()
        val (clampedX, clampedY) = TitleMenuConfig.clampPosition(id, x, y, screenWidth, screenHeight)
        dragDisplayX = clampedX
        dragDisplayY = clampedY
        // During a drag the move is only tried. It is committed once, in finalizeDrag.
        TitleMenuConfig.tryMoveButton(id, clampedX, clampedY, screenWidth, screenHeight)
    }

    private fun finalizeDrag(mouseX: Double, mouseY: Double, screenWidth: Int, screenHeight: Int) {
        val id = dragButtonId ?: return
        val x = (mouseX - dragOffsetX).toInt()
        val y = (mouseY - dragOffsetY).toInt()
        val (clampedX, clampedY) = TitleMenuConfig.clampPosition(id, x, y, screenWidth, screenHeight)
        dragDisplayX = clampedX
        dragDisplayY = clampedY
        TitleMenuConfig.commitMoveButton(id, clampedX, clampedY, screenWidth, screenHeight)
        // The committed position can differ from the clamped one, so the display follows the
        // stored layout.
        val layout = TitleMenuConfig.layout(id)
        dragDisplayX = layout.x
        dragDisplayY = layout.y
    }

    private fun setupTitleScreen(screen: class_442, client: class_310) {
        IasIntegration.removeFromTitleScreen(screen)
        ModMenuIntegration.removeFromTitleScreen(screen)
        removeVanillaButtons(screen)

        // A manager whose executor has terminated is disposed and replaced, along with a new
        // gallery. Otherwise the config and saved background are reloaded each time a title screen
        // initialises.
        if (backgroundManager == null || backgroundManager!!.isExecutorTerminated) {
            backgroundManager?.dispose()
            val manager = BackgroundManager(client, BackgroundSlot.TITLE)
            TitleMenuConfig.load(manager.configDir())
            manager.loadSaved()
            backgroundManager = manager
            // The gallery reads its size from the screen instance it was created with.
            gallery = BackgroundGalleryOverlay(
                client,
                manager,
                { screen.field_22789 },
                { screen.field_22790 },
                { screen.method_64506() }
            )
        } else {
            TitleMenuConfig.load(backgroundManager!!.configDir())
            backgroundManager!!.loadSaved()
        }

        TitleMenuConfig.ensureDefaults(screen.field_22789, screen.field_22790)
    }

    private fun applyLayoutDefaultsIfNeeded(screen: class_442) {
        // Defaults are skipped while either dimension is below 64 px.
        if (screen.field_22789 < 64 || screen.field_22790 < 64) return
        TitleMenuConfig.ensureDefaults(screen.field_22789, screen.field_22790)
    }

    private fun removeVanillaButtons(screen: class_442) {
        val buttons = Screens.getButtons(screen)
        // Removal goes through the iterator, so the list is changed without breaking the loop.
        val iterator = buttons.iterator()
        while (iterator.hasNext()) {
            if (iterator.next() is class_4185) iterator.remove()
        }
    }

    private fun findButtonAt(mouseX: Double, mouseY: Double): TitleMenuConfig.ButtonId? {
        // Searched in reverse draw order so the topmost button wins. The dragged button is tested
        // at its displayed position, matching renderOverlay.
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

    private fun performAction(screen: class_442, id: TitleMenuConfig.ButtonId) {
        val client = class_310.method_1551()
        when (id) {
            TitleMenuConfig.ButtonId.PLAY -> client.method_1507(DesktopScreen(screen))
            TitleMenuConfig.ButtonId.SETTINGS -> client.method_1507(class_429(screen, client.field_1690))
            TitleMenuConfig.ButtonId.EXIT -> client.method_1592()
            TitleMenuConfig.ButtonId.BACKGROUND -> gallery?.open()
            TitleMenuConfig.ButtonId.EDIT -> {
                TitleMenuConfig.openEditor()
                TitleMenuEditor.resetScroll()
            }
        }
    }

    private fun labelFor(id: TitleMenuConfig.ButtonId): class_2561 = when (id) {
        TitleMenuConfig.ButtonId.PLAY -> class_2561.method_43471("galtafen.menu.play")
        TitleMenuConfig.ButtonId.SETTINGS -> class_2561.method_43471("galtafen.menu.settings")
        TitleMenuConfig.ButtonId.EXIT -> class_2561.method_43471("galtafen.menu.exit")
        TitleMenuConfig.ButtonId.BACKGROUND -> class_2561.method_43471("galtafen.menu.background")
        TitleMenuConfig.ButtonId.EDIT -> class_2561.method_43471("galtafen.menu.edit")
    }
}
