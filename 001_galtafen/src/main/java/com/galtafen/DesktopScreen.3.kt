package com.galtafen

import com.mojang.blaze3d.platform.NativeImage
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.time.LocalTime
import javax.imageio.ImageIO
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.FaviconTexture
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier

class DesktopScreen : Screen(null) {

    companion object {
        const val ICON_SIZE    = 72
        const val ICON_SPACING = 6
        const val ICON_STEP    = ICON_SIZE + ICON_SPACING
        /**
         * When the taskbar is not pinned it takes no height. When pinned, its height is the
         * configured width, but never less than 60.
         */
        val TASKBAR_HEIGHT get() = if (DesktopConfig.taskbarPinned) DesktopConfig.taskbarWidth.coerceAtLeast(60) else 0
        const val PADDING = 12
        const val SELECTION_COLOR  = 0x66FFD700
        const val HOVER_COLOR      = 0x33FFFFFF
        val TEXT_COLOR get() = DesktopConfig.desktopTextColor
        /**
         * The background is the text colour at 25% brightness with alpha 0x7F. White text
         * (0xFFFFFF) gives 255 * 25 / 100 = 63 per channel, so 0x7F3F3F3F.
         */
        val TEXT_BG_COLOR: Int get() {
            if (DesktopConfig.hideTextBackground) return 0
            val tc = DesktopConfig.desktopTextColor
            val r = (((tc shr 16) and 0xFF) * 25 / 100).coerceIn(0, 255)
            val g = (((tc shr 8)  and 0xFF) * 25 / 100).coerceIn(0, 255)
            val b = ((tc and 0xFF) * 25 / 100).coerceIn(0, 255)
            return (0x7F shl 24) or (r shl 16) or (g shl 8) or b
        }
        /**
         * These literals exceed Int.MAX_VALUE, so they are written as Long and narrowed to keep
         * the ARGB bits.
         */
        const val TASKBAR_BG       = 0xCC1A1A2E.toInt()
        const val WIN_BG           = 0xEE2A2A3E.toInt()
        const val WIN_BORDER       = 0xFF4A90D9.toInt()
        const val WIN_TITLE_BG     = 0xFF1A3A6A.toInt()

    }

    val desktopItems = mutableListOf<DesktopItem>()
    val selectedItems = mutableSetOf<DesktopItem>()
    var dragStartX = 0; var dragStartY = 0; var isDragging = false
    var contextMenuX = 0; var contextMenuY = 0; var contextMenuOpen = false
    var renaming: DesktopItem? = null; var renameCursor = 0
    var winDragOffX = 0; var winDragOffY = 0; var resizingDialog: DesktopDialog? = null
    var lastClickTime = 0L; var lastClickedItem: DesktopItem? = null /* dblclick normal detection */
    var editMode = false  // Auto-enabled when panning outside a minesweeper window
    var lastConnTestResult = "" // stores last /connect result message
    var pendingMinesweeperPlacement = false // true when awaiting cell click outside window

    private val serverIconCache = mutableMapOf<String, FaviconTexture>()
    private val serverIconLastBytes = mutableMapOf<String, ByteArray?>()
    private val uploadedServerIconKeys = mutableSetOf<String>()
    private val pendingIconSyncByKey = mutableMapOf<String, ByteArray?>()
    private val worldIconCache = mutableMapOf<String, Identifier>()
    private val faviconTones = listOf(
        0x2D8CFF, 0x35C46A, 0xE1542F, 0xF2A93B, 0x7A6AE8, 0x2BB6C7, 0xC957D8, 0x6E7484
    )

    init {
        // Auto-load previously saved desktop layout for this server
        val host = minecraft?.currentServer?.ip ?: ""
        // The saved layout loads before the default check, so a saved Minesweeper is not added
        // twice.
        DesktopPersistence.load(host, desktopItems)

        // Add built-in default Minesweeper if not present
        val hasDefaultMS = desktopItems.any {
            // A local or a server Minesweeper both count, so a saved server copy also suppresses
            // the local default.
            it.gameId == "minesweeper" && (it.type == DesktopItem.ItemType.LOCAL_GAME || it.type == DesktopItem.ItemType.SERVER_GAME)
        }
        if (!hasDefaultMS) {
            desktopItems.add(DesktopItem.localGame("minesweeper", GaltaFenClient.SLOT_MINESWEEPER, "Minesweeper"))
        }
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    private fun drawWorldIcon(context: GuiGraphicsExtractor, item: DesktopItem, x: Int, y: Int) {
        val sz = getItemDisplaySize(item)
        val iconId = getWorldIcon(item.worldFolder ?: "")
        // The inset scales with size but stays at least 3. At size 72 it is max(3, 4) = 4, and the
        // inner texture margin is 72 / 8 = 9.
        val inset = maxOf(3, sz / 16)
        context.fill(x+inset, y+inset, x+sz-inset, y+sz-inset, 0xFF1A1A2E.toInt())
        context.outline(x+inset-1, y+inset-1, sz-inset*2+2, sz-inset*2+2, 0xFF4A5A7E.toInt())
        try {
            if (iconId != null) {
                val inner = maxOf(4, sz / 8)
                drawTextureRegion(context, iconId, x+inner, y+inner, 0f, 0f, sz-inner*2, sz-inner*2, 64, 64, 64, 64)
            } else {
                context.fill(x+inset+2, y+inset+2, x+sz-inset-2, y+sz-inset-2, 0xFF3A3A5E.toInt())
                val letterX = x + (sz - font.width("W")) / 2
                val letterY = y + (sz - 8) / 2
                context.text(font, Component.literal("W"), letterX, letterY, 0xFF88AAFF.toInt())
            }
        } catch (_: Exception) {
            context.fill(x+inset+2, y+inset+2, x+sz-inset-2, y+sz-inset-2, 0xFF3A3A5E.toInt())
            val letterX = x + (sz - font.width("W")) / 2
            val letterY = y + (sz - 8) / 2
            context.text(font, Component.literal("W"), letterX, letterY, 0xFF88AAFF.toInt())
        }
    }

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

    private fun getWorldIcon(worldFolder: String): Identifier? {
        if (worldFolder.isBlank()) return null
        val cached = worldIconCache[worldFolder]
        if (cached != null) return cached
        try {
            val runDir  = minecraft?.gameDirectory ?: return null
            val worldDir = java.nio.file.Paths.get(runDir.toString(), "saves", worldFolder)
            // Only folders that contain level.dat are treated as worlds.
            if (!Files.exists(worldDir) || !Files.exists(worldDir.resolve("level.dat"))) return null
            val iconFile = worldDir.resolve("icon.png").toFile()
            // A generated icon is written into the save folder when none exists. The second check
            // covers a failed write.
            if (!iconFile.exists() || !iconFile.isFile) createDefaultWorldIcon(iconFile, worldFolder)
            if (!iconFile.exists() || !iconFile.isFile) return null
            val nativeImage = loadAnyImage(iconFile) ?: return null
            // The image is closed here because no texture will take ownership of it.
            if (nativeImage.width <= 0 || nativeImage.height <= 0) { nativeImage.close(); return null }
            return try {
                // Characters outside [a-z0-9._-] become "_", so "My World" maps to world_my_world.
                // Different folders can therefore end up with the same id.
                val safe = worldFolder.lowercase().replace(Regex("[^a-z0-9._-]"), "_")
                val id   = Identifier.fromNamespaceAndPath("galtafen", "world_$safe")
                val tex  = DynamicTexture({ "galtafen/world_$safe" }, nativeImage)
                // Release old texture registration if it exists, then register
                minecraft?.textureManager?.release(id)
                minecraft?.textureManager?.register(id, tex)
                // Only successes are cached. Missing or failed icons are looked up on disk again
                // on every call.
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

    private fun drawClockWidget(context: GuiGraphicsExtractor, item: DesktopItem, x: Int, y: Int) {
        val use24 = item.clockFormat == 0
        val clockPx = getItemDisplaySize(item)
        val cx = x + clockPx / 2; val cy = y + clockPx / 2
        // The face half-width is 26/64 of the item size: 26 at 64 px, and 72 * 26 / 64 = 29 at 72
        // px.
        val r  = clockPx * 26 / 64
        context.fill(cx-r, cy-r, cx+r, cy+r, 0xFF1A1A2E.toInt())
        context.outline(cx-r, cy-r, r*2, r*2, 0xFF4A6A9E.toInt())
        context.outline(cx-r+3, cy-r+3, (r-3)*2, (r-3)*2, 0xFF2A3F5E.toInt())
        val dot = (6 * (clockPx / 64.0)).toInt().coerceAtLeast(2)
        context.fill(cx-dot/2, cy-dot/2, cx+dot/2+1, cy+dot/2+1, 0xFFFFFFFF.toInt())
        val now = LocalTime.now()
        val sc = clockPx / 64.0
        // The hour hand turns 30° per hour plus the minute fraction, so 3:30 gives 105°. The
        // minute hand turns 6° per minute.
        drawClockHand(context, cx, cy, ((now.hour % 12) + now.minute/60.0) * 30.0, (12 * sc).toInt().coerceAtLeast(7), (3 * sc).toInt().coerceAtLeast(1), 0xFF88AAFF.toInt())
        drawClockHand(context, cx, cy, (now.minute + now.second/60.0) * 6.0, (18 * sc).toInt().coerceAtLeast(10), (2 * sc).toInt().coerceAtLeast(1), 0xFFAAFFAA.toInt())
        drawClockHand(context, cx, cy, now.second * 6.0, (22 * sc).toInt().coerceAtLeast(12), (1 * sc).toInt().coerceAtLeast(1), 0xFFFF5555.toInt())
        val timeStr = if (use24) String.format("%02d:%02d", now.hour, now.minute)
                      else { val h = if (now.hour%12==0) 12 else now.hour%12; String.format("%d:%02d %s", h, now.minute, if (now.hour < 12) "AM" else "PM") }
        val tw = font.width(timeStr)
        context.text(font, Component.literal(timeStr), x + (clockPx - tw) / 2, y + clockPx + 2, 0xFFCCDDFF.toInt())
        if (item.locked) context.text(font, Component.literal("🔒"), cx+r-12, cy-r+2, opaqueTextColor(0xFFFFFF))
    }

    private fun drawClockHand(context: GuiGraphicsExtractor, cx: Int, cy: Int, angleDeg: Double, length: Int, thickness: Int, color: Int) {
        // Subtracting 90° puts 0° at twelve o'clock. Because screen y grows downward, larger
        // angles run clockwise.
        val rad = Math.toRadians(angleDeg - 90)
        val ex = cx + (Math.cos(rad) * length).toInt(); val ey = cy + (Math.sin(rad) * length).toInt()
        val halfT = thickness / 2
        // This stamps length + 1 squares from the centre to the tip. The coerce keeps the divisor
        // non-zero. A thickness of 1 gives halfT 0, which is a 1-pixel square.
        for (i in 0..length.coerceAtLeast(1)) {
            val t = i.toDouble() / length.coerceAtLeast(1)
            val px = cx + ((ex-cx)*t).toInt(); val py = cy + ((ey-cy)*t).toInt()
            context.fill(px-halfT, py-halfT, px+halfT+1, py+halfT+1, color)
        }
    }

    /** Normalize and lowercase a server address for stable icon keys/cache reuse. */
    private fun normalizeServerAddress(address: String): String {
        // Surrounding whitespace and letter case are ignored, so two entries for the same host
        // share one cached icon.
        val normalized = address.trim().lowercase()
        return normalized
    }

    private fun serverIconKey(address: String): String = normalizeServerAddress(address)

    private fun runOnRenderThread(action: Runnable) {
        val mc = minecraft
        if (mc != null) {
            mc.execute(action)
        }
    }

    private fun scheduleServerIconSync(address: String, bytes: ByteArray?) {
        val key = serverIconKey(address)
        // The bytes are copied so later changes to the caller's array do not alter the queued
        // sync. A newer schedule for the same key replaces the older one.
        val snapshot = if (bytes == null) null else bytes.copyOf()
        pendingIconSyncByKey[key] = snapshot
    }

    private fun flushPendingIconSyncs() {
        if (pendingIconSyncByKey.isEmpty()) return
        // The map is snapshotted and cleared before syncing, so entries queued during the loop
        // wait for the next flush.
        val pending = pendingIconSyncByKey.toMap()
        pendingIconSyncByKey.clear()
        for ((key, bytes) in pending) {
            syncServerIconFromBytes(key, bytes)
        }
    }

    private fun hasUploadedServerIcon(address: String): Boolean {
        return uploadedServerIconKeys.contains(serverIconKey(address))
    }

    private fun getOrCreateServerIcon(address: String): FaviconTexture? {
        val mc = minecraft ?: return null
        val key = serverIconKey(address)
        // One texture is created per normalized key. The first address seen for that key, trimmed
        // but not lowercased, names it.
        return serverIconCache.getOrPut(key) {
            FaviconTexture.forServer(mc.textureManager, address.trim())
        }
    }

    private fun validateFaviconBytes(bytes: ByteArray?): ByteArray? {
        if (bytes == null) return null
        return ServerData.validateIcon(bytes)
    }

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
                    nativeImage.setPixel(x, y, target.getRGB(x, y))
                }
            }
            nativeImage
        } catch (e: Exception) {
            null
        }
    }

    private fun uploadServerIcon(address: String, bytes: ByteArray?): Boolean {
        val key = serverIconKey(address)
        val icon = getOrCreateServerIcon(address) ?: return false
        // Null bytes clear the icon and mark it not uploaded, so callers draw their fallback.
        if (bytes == null) {
            icon.clear()
            serverIconLastBytes[key] = null
            uploadedServerIconKeys.remove(key)
            return true
        }
        val image = decodeServerIcon(bytes) ?: return false
        return try {
            // use closes the decoded image once the upload has finished.
            image.use { icon.upload(it) }
            uploadedServerIconKeys.add(key)
            true
        } catch (e: Throwable) {
            println("[GaltaFen] Failed to upload icon for $address: ${e.message}")
            false
        }
    }

    private fun syncServerIconFromBytes(address: String, bytes: ByteArray?) {
        val key = serverIconKey(address)
        val last = serverIconLastBytes[key]
        // An upload is skipped when the bytes match the last successful upload, or when both are
        // null.
        if (bytes != null && last != null && bytes.contentEquals(last)) return
        if (bytes == null && last == null) return
        if (uploadServerIcon(address, bytes)) {
            serverIconLastBytes[key] = if (bytes == null) null else bytes.copyOf()
        } else if (bytes != null) {
            // After a failed upload the last bytes are reset, so the same bytes are tried again on
            // the next call.
            serverIconLastBytes[key] = null
        }
    }

    private fun drawDesktopServerIconTexture(context: GuiGraphicsExtractor, address: String, x: Int, y: Int, size: Int): Boolean {
        syncServerIconFromBytes(address, getFaviconBytesForAddress(address))
        // Returning false tells the caller to draw its own fallback icon.
        if (!hasUploadedServerIcon(address)) return false
        // This cannot be null here, because an upload only succeeds after this cache entry exists.
        val icon = getOrCreateServerIcon(address)!!
        val id = icon.textureLocation()
        drawTextureRegion(context, id, x, y, 0f, 0f, size, size, 64, 64, 64, 64)
        return true
    }

    private val serverDetailIconSize = 200
    private fun drawServerDetailIconTexture(context: GuiGraphicsExtractor, address: String, x: Int, y: Int): Boolean {
        syncServerIconFromBytes(address, getFaviconBytesForAddress(address))
        if (!hasUploadedServerIcon(address)) return false
        val icon = getOrCreateServerIcon(address)!!
        val id = icon.textureLocation()
        drawTextureRegion(context, id, x, y, 0f, 0f, serverDetailIconSize, serverDetailIconSize, 64, 64, 64, 64)
        return true
    }

    private fun drawServerLetterIcon(context: GuiGraphicsExtractor, item: DesktopItem, x: Int, y: Int, sz: Int, inset: Int) {
        context.fill(x+inset+2, y+inset+2, x+sz-inset-2, y+sz-inset-2, 0xFF1E2A44.toInt())
        // An empty name shows "S".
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
            try {
                // getDeclaredField throws for an absent field. The catch moves on to the next
                // name.
                val f = ServerData::class.java.getDeclaredField(fname)
                f.isAccessible = true
                val v = f.get(info)
                // Empty arrays and blank strings are skipped, so a later field name can still
                // match.
                if (v is ByteArray && v.isNotEmpty()) return v
                if (v is String && v.isNotBlank()) {
                    // A data-URI prefix such as "data:image/png;base64," is dropped. Invalid
                    // Base64 throws, and that field is skipped.
                    val b64 = if (v.contains(",")) v.substringAfter(",") else v
                    return java.util.Base64.getDecoder().decode(b64)
                }
            } catch (_: Exception) {}
        }
        return null
    }

}
