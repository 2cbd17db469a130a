package com.galtafen

import com.google.gson.Gson
import com.madgag.gif.fmsware.AnimatedGifEncoder
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Button
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.NbtIo

/**
 * The stand-in client without a window, as the launcher builds it: one game directory for the whole run (the
 * title-screen handler is a singleton that keeps the client it first saw), emptied for every test, and the mod's
 * client entry points started once, as the launcher starts them.
 */
object TestGame {
    const val W = 854
    const val H = 480
    val dir: File = Files.createTempDirectory("galtafen-game").toFile()
        .also { Runtime.getRuntime().addShutdownHook(Thread { it.deleteRecursively() }) }
    private val modStarted: Boolean by lazy {
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer::class.java).forEach { it.onInitializeClient() }
        true
    }

    fun start(): Minecraft {
        dir.deleteRecursively()
        val mc = Minecraft(dir)
        check(modStarted)
        // The mod's settings objects outlive a client; each test starts from their defaults.
        WallpaperEngineSettings.invalidate()
        TitleMenuConfig.closeEditor()
        TitleMenuConfig.resetLayout(W, H)
        val defaults = Files.createTempDirectory("galtafen-taskbar").toFile()
        File(defaults, "taskbar.json").writeText("""{"style":"GLASS","glassColor":"BLUE","buttons":[]}""")
        TaskbarConfig.load(defaults)
        defaults.deleteRecursively()
        return mc
    }

    fun config(name: String) = File(dir, "config/galtafen/$name")
}

// ---- input, as the host's mouse and keyboard handlers deliver it ----

fun Minecraft.click(x: Number, y: Number, button: Int = 0) {
    mouseHandler.onMove(x.toDouble(), y.toDouble())
    mouseHandler.onPress(button)
    mouseHandler.onRelease(button)
}

fun Minecraft.drag(fromX: Int, fromY: Int, toX: Int, toY: Int) {
    mouseHandler.onMove(fromX.toDouble(), fromY.toDouble())
    mouseHandler.onPress(0)
    mouseHandler.onMove(toX.toDouble(), toY.toDouble())
    mouseHandler.onRelease(0)
}

fun Minecraft.key(key: Int) = keyboardHandler.keyPress(key, 0, 0)

const val ESCAPE = 256

fun Minecraft.type(text: String) = text.forEach { keyboardHandler.charTyped(it.code) }

fun Minecraft.buttons() = gui.screen().children().filterIsInstance<Button>()

fun Minecraft.press(label: String) = buttons().first { it.message.string == label }.onPress()

/** One frame of the open screen, drawn as the launcher draws it. */
fun Minecraft.frame(): BufferedImage {
    val image = BufferedImage(TestGame.W, TestGame.H, BufferedImage.TYPE_INT_ARGB)
    val graphics = GuiGraphicsExtractor(image)
    gui.render(graphics, 0, 0, 0f)
    graphics.close()
    return image
}

/** The colour a background manager draws at (5, 5) of a 16x16 frame. */
fun BackgroundManager.pixel(): Int {
    val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)
    val graphics = GuiGraphicsExtractor(image)
    render(graphics, 16, 16, false)
    graphics.close()
    return image.rgb(5, 5)
}

fun BufferedImage.rgb(x: Int, y: Int) = getRGB(x, y) and 0xFFFFFF

/** Repeats the step (with the render thread's queued tasks run first) until it holds, for at most five seconds. */
fun Minecraft.eventually(step: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 5_000
    while (System.currentTimeMillis() < end) {
        runAllTasks()
        if (step()) return true
        Thread.sleep(20)
    }
    return false
}

// ---- the dock and the desktop's menus, laid out as DesktopScreen lays them out ----

/** Centre of a dock button: a column 8 px from the right edge, 24 px buttons 8 px apart, centred vertically. */
fun dockPoint(id: TaskbarConfig.ButtonId): Pair<Int, Int> {
    val entries = TaskbarConfig.activeEntries()
    val n = entries.size
    val index = entries.indexOfFirst { it.buttonId() == id }
    val top = (TestGame.H - (n * 24 + (n - 1) * 8)) / 2
    return TestGame.W - 8 - 24 + 12 to top + index * 32 + 12
}

fun Minecraft.clickDock(id: TaskbarConfig.ButtonId) = dockPoint(id).let { (x, y) -> click(x, y) }

/** Opens a context menu with a right click at x, y and picks its option at index (18 px rows under 4 px of padding). */
fun Minecraft.contextMenu(x: Int, y: Int, option: Int) {
    click(x, y, 1)
    click(x + 20, y + 4 + option * 18 + 9)
}

fun titleButtonCenter(id: TitleMenuConfig.ButtonId): Pair<Int, Int> =
    TitleMenuConfig.layout(id).let { it.x + it.width / 2 to it.y + it.height / 2 }

fun Minecraft.clickTitle(id: TitleMenuConfig.ButtonId) = titleButtonCenter(id).let { (x, y) -> click(x, y) }

// ---- game files ----

fun desktopItems(): List<DesktopScreen.DesktopItem> =
    Gson().fromJson(TestGame.config("data.json").readText(), Array<DesktopScreen.DesktopItem>::class.java).toList()

fun writeDesktop(vararg items: DesktopScreen.DesktopItem) {
    TestGame.config("").mkdirs()
    TestGame.config("data.json").writeText(Gson().toJson(items))
    TestGame.config("data_version.txt").writeText("2")
}

fun writeServers(vararg servers: Pair<String, String>, icon: String? = null) {
    val list = ListTag()
    servers.forEach { (name, ip) ->
        list.add(CompoundTag().apply {
            putString("name", name)
            putString("ip", ip)
            icon?.let { putString("icon", it) }
        })
    }
    NbtIo.write(CompoundTag().apply { put("servers", list) }, File(TestGame.dir, "servers.dat").toPath())
}

fun serversDat(): List<CompoundTag> =
    NbtIo.read(File(TestGame.dir, "servers.dat").toPath())!!.getListOrEmpty("servers").let { list ->
        (0 until list.size).map { list.getCompoundOrEmpty(it) }
    }

fun writeWorld(folder: String, levelName: String) {
    val dir = File(TestGame.dir, "saves/$folder").apply { mkdirs() }
    val level = CompoundTag().apply { put("Data", CompoundTag().apply { putString("LevelName", levelName) }) }
    NbtIo.writeCompressed(level, File(dir, "level.dat").toPath())
}

fun writeImage(file: File, argb: Int, format: String = "png") {
    file.parentFile.mkdirs()
    val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until 8) for (x in 0 until 8) image.setRGB(x, y, argb)
    ImageIO.write(image, format, file)
}

/** A GIF of solid 8x8 frames, each given as colour to delay in milliseconds. */
fun writeGif(file: File, vararg frames: Pair<Int, Int>) {
    file.parentFile.mkdirs()
    val encoder = AnimatedGifEncoder()
    encoder.start(file.absolutePath)
    encoder.setRepeat(0)
    frames.forEach { (argb, delayMs) ->
        val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 8) for (x in 0 until 8) image.setRGB(x, y, argb)
        encoder.setDelay(delayMs)
        encoder.addFrame(image)
    }
    encoder.finish()
}

fun backgrounds() = File(TestGame.dir, "config/galtafen/backgrounds")

/** True when the colour is mostly the given primary (red, green or blue), allowing for GIF quantisation. */
fun isMostly(rgb: Int, primary: Int): Boolean {
    val channels = listOf(rgb shr 16 and 0xFF, rgb shr 8 and 0xFF, rgb and 0xFF)
    val wanted = listOf(primary shr 16 and 0xFF, primary shr 8 and 0xFF, primary and 0xFF)
    return channels.zip(wanted).all { (c, w) -> if (w > 0) c > 180 else c < 80 }
}
