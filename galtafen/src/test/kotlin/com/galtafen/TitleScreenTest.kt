package com.galtafen

import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.gui.screens.options.OptionsScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.vidtu.ias.config.IASConfig
import com.galtafen.TitleMenuConfig.ButtonId

class TitleScreenTest {

    /** The title overlay as the after-render listener draws it, without its GLFW mouse poll. */
    private fun titleFrame(screen: TitleScreen): BufferedImage {
        val image = BufferedImage(TestGame.W, TestGame.H, BufferedImage.TYPE_INT_ARGB)
        val graphics = GuiGraphicsExtractor(image)
        TitleScreenHandler.renderBackground(graphics, screen.width, screen.height, 0f)
        TitleScreenHandler.renderOverlay(graphics, screen, 0, 0, 0f)
        graphics.close()
        return image
    }

    @Test
    fun `the title menu replaces the vanilla buttons and opens desktop, options, gallery and exit`() {
        val mc = TestGame.start()
        mc.gui.setScreen(TitleScreen())
        val title = mc.gui.screen() as TitleScreen
        assertTrue(title.children().none { it is Button }, "vanilla buttons removed")
        assertFalse(IASConfig.titleButton || IASConfig.titleText, "IAS title UI switched off")

        mc.clickTitle(ButtonId.BACKGROUND)
        assertEquals(0x0B1424, titleFrame(title).rgb(5, 5), "gallery drawn over the menu")
        mc.key(ESCAPE)
        assertSame(title, mc.gui.screen(), "Escape closes the gallery, not the screen")
        assertEquals(0x162A3E, titleFrame(title).rgb(5, 5), "gallery closed: the default background shows")

        mc.clickTitle(ButtonId.SETTINGS)
        assertInstanceOf(OptionsScreen::class.java, mc.gui.screen())
        mc.gui.setScreen(TitleScreen())
        mc.clickTitle(ButtonId.PLAY)
        assertInstanceOf(DesktopScreen::class.java, mc.gui.screen())
        mc.gui.setScreen(TitleScreen())
        mc.clickTitle(ButtonId.EXIT)
        assertFalse(mc.isRunning)
    }

    @Test
    fun `editor changes are saved on Escape, also after a resize, and loaded by the next title screen`() {
        val mc = TestGame.start()
        mc.gui.setScreen(TitleScreen())
        mc.clickTitle(ButtonId.EDIT)
        assertTrue(TitleMenuConfig.editorOpen)
        mc.clickTitle(ButtonId.PLAY)
        assertEquals(ButtonId.PLAY, TitleMenuConfig.selectedButton())
        // Style column: 274-px block right-aligned 14 px from the edge, third 88-px column; on 854x480 its list
        // starts at y 207 with 20-px rows, so row 1 ("Neon") is at y 227..245.
        mc.click(752 + 44, 207 + 20 + 9)
        assertEquals(TitleMenuConfig.ButtonStyle.NEON, TitleMenuConfig.buttonStyle(ButtonId.PLAY))
        // On a 270-px screen the list starts at y 106 and reaches below the Done button's top (228), so Done moves
        // left of the columns and row 6 ("Underline") takes the click.
        mc.gui.resize(TestGame.W, 270)
        mc.click(752 + 44, 106 + 6 * 20 + 9)
        assertEquals(TitleMenuConfig.ButtonStyle.UNDERLINE, TitleMenuConfig.buttonStyle(ButtonId.PLAY))

        mc.gui.resize(TestGame.W, TestGame.H)
        mc.key(ESCAPE)
        assertFalse(TitleMenuConfig.editorOpen, "Escape closes the editor after a resize")
        val saved = JsonParser.parseString(TestGame.config("title_menu.json").readText()).asJsonObject
        val play = saved.getAsJsonArray("buttons").map { it.asJsonObject }.first { it["id"].asString == "PLAY" }
        assertEquals("UNDERLINE", play["styleName"].asString)

        mc.clickTitle(ButtonId.SETTINGS)
        TitleMenuConfig.resetLayout(TestGame.W, TestGame.H)
        mc.gui.setScreen(TitleScreen())
        assertEquals(TitleMenuConfig.ButtonStyle.UNDERLINE, TitleMenuConfig.buttonStyle(ButtonId.PLAY))
    }

    @Test
    fun `title menu moves - overlap refused, clamped to the screen, snapped to the nearest free spot on commit`() {
        TestGame.start()
        // Default column: x 48, 3x1 buttons (168x38) 10 px apart from y 125: Play, Settings, Exit, Background, Edit.
        assertEquals(48 to 173, TitleMenuConfig.layout(ButtonId.SETTINGS).let { it.x to it.y })
        assertFalse(TitleMenuConfig.tryMoveButton(ButtonId.SETTINGS, 48, 140, 854, 480))
        assertEquals(173, TitleMenuConfig.layout(ButtonId.SETTINGS).y)
        assertFalse(TitleMenuConfig.setButtonSize(ButtonId.PLAY, TitleMenuConfig.ButtonSize.S3x2, 854, 480))
        assertEquals(TitleMenuConfig.ButtonSize.S3x1, TitleMenuConfig.buttonSize(ButtonId.PLAY))
        // Dropped on Settings, Exit goes to the nearest free 4-px grid spot 4 px clear of it: just below.
        assertTrue(TitleMenuConfig.commitMoveButton(ButtonId.EXIT, 48, 173, 854, 480))
        assertEquals(48 to 217, TitleMenuConfig.layout(ButtonId.EXIT).let { it.x to it.y })

        assertEquals(678 to 8, TitleMenuConfig.clampPosition(ButtonId.PLAY, 900, -5, 854, 480))
        assertTrue(TitleMenuConfig.tryMoveButton(ButtonId.PLAY, 900, 2000, 854, 480))
        assertEquals(678 to 434, TitleMenuConfig.layout(ButtonId.PLAY).let { it.x to it.y })
    }

    @Test
    fun `legacy title_menu json - LAYOUT becomes Edit and the old global style and size apply to every button`() {
        TestGame.start()
        TestGame.config("").mkdirs()
        // Before version 4 style and size were global; buttons carried only their place.
        TestGame.config("title_menu.json").writeText(
            """{"layoutVersion":2,"style":"GLASS","buttonSize":"S2x1","buttons":[
              {"id":"PLAY","x":300,"y":100,"width":168,"height":38},
              {"id":"LAYOUT","x":300,"y":300,"width":168,"height":38}]}"""
        )
        TitleMenuConfig.load(TestGame.config(""))
        assertEquals(300 to 300, TitleMenuConfig.layout(ButtonId.EDIT).let { it.x to it.y })
        for (id in ButtonId.entries) {
            assertEquals(TitleMenuConfig.ButtonStyle.GLASS, TitleMenuConfig.buttonStyle(id), "$id style")
            assertEquals(TitleMenuConfig.ButtonSize.S2x1, TitleMenuConfig.buttonSize(id), "$id size")
        }
    }
}
