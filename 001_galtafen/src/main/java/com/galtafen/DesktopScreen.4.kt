package com.galtafen

import java.io.File
import net.minecraft.SharedConstants
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.FaviconTexture
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerList
import net.minecraft.client.multiplayer.ServerStatusPinger
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.status.ServerStatus
import net.minecraft.resources.Identifier
import net.minecraft.server.network.EventLoopGroupHolder

/**
 * Main desktop screen that displays desktop icons.
 */
class DesktopScreen : Screen(Component.empty()) {

    private val items: MutableList<DesktopItem> = ArrayList()
    private var selectedId: String? = null

    private val serverIconCache = HashMap<String, FaviconTexture>()
    private val serverIconLastBytes = HashMap<String, ByteArray>()
    private val uploadedServerIconKeys = HashSet<String>()
    /** Live favicon bytes received from pinging, by icon key. */
    private val liveFaviconBytes = HashMap<String, ByteArray>()
    /** Pending icon syncs, at most one per key. */
    private val pendingIconSyncByKey = HashMap<String, ByteArray>()
    private var serverListPinger: ServerStatusPinger? = null
    private val pendingPingAddresses = HashSet<String>()

    /** Resolve servers.dat / ping favicon bytes for a server address. */
    private fun getFaviconBytesForAddress(address: String): ByteArray? {
        if (address.isBlank()) return null
        val key = serverIconKey(address)
        // Live bytes from a ping take precedence over anything saved in servers.dat.
        liveFaviconBytes[key]?.let { return it }
        try {
            val list = safeLoadServerList() ?: return null
            for (i in 0 until list.size()) {
                val info = list.get(i)
                // Only the first entry whose key matches is used. If its icon and legacy bytes
                // both fail validation, this returns null without checking later duplicates.
                if (serverIconKey(info.ip) != key) continue
                validateFaviconBytes(info.iconBytes)?.let { return it }
                return validateFaviconBytes(getLegacyFaviconBytes(info))
            }
        } catch (_: Exception) {
        }
        return null
    }

    private fun clearServerIcons() {
        // Each texture is cleared on its own, so a failure in one does not stop the others from
        // being released before the maps are emptied.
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
     * State of the overlay panel for viewing a single server entry.
     */
    private var serverDetailItem: DesktopItem? = null
    private var serverDetailInfo: ServerData? = null
    private var serverDetailPingPending = false

    private val serverDetailPanelW: Int
    private val serverDetailPanelH: Int
    private val serverDetailIconSize: Int
    private val serverDetailConnectBtnW: Int
    private val serverDetailConnectBtnH: Int

    /**
     * The panel is centred on screen. For example, width 400 and panel width 200 give a left edge
     * of 100.
     */
    private fun serverDetailPanelLeft() = (width - serverDetailPanelW) / 2
    private fun serverDetailPanelTop() = (height - serverDetailPanelH) / 2
    private fun serverDetailConnectBtnLeft() = serverDetailPanelLeft() + (serverDetailPanelW - serverDetailConnectBtnW) / 2
    /**
     * The connect button sits 16 px above the panel's bottom edge, centred horizontally.
     */
    private fun serverDetailConnectBtnTop() = serverDetailPanelTop() + serverDetailPanelH - serverDetailConnectBtnH - 16

    private fun isInsideServerDetailPanel(mouseX: Double, mouseY: Double): Boolean {
        val left = serverDetailPanelLeft()
        val top = serverDetailPanelTop()
        // Both edges count as inside.
        return mouseX >= left && mouseX <= left + serverDetailPanelW &&
            mouseY >= top && mouseY <= top + serverDetailPanelH
    }

    private fun isServerDetailConnectHit(mouseX: Double, mouseY: Double): Boolean {
        val left = serverDetailConnectBtnLeft()
        val top = serverDetailConnectBtnTop()
        return mouseX >= left && mouseX <= left + serverDetailConnectBtnW &&
            mouseY >= top && mouseY <= top + serverDetailConnectBtnH
    }

    private fun openServerDetail(item: DesktopItem) {
        if (item.type != DesktopItem.ItemType.SERVER) return
        val addr = item.serverAddress ?: return
        hideContextMenu()
        selectedId = item.id
        serverDetailItem = item
        // The address is trimmed so that the key and the ping use the same form as servers.dat
        // lookups.
        serverDetailInfo = ServerData(item.name, addr.trim(), ServerData.Type.OTHER)
        // The order matters. Saved data fills the panel first, then the icon is queued from the
        // best known bytes, and only then does a live ping start.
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
            info.ping = saved.ping
            info.iconBytes = saved.iconBytes
            info.players = saved.players
            info.motd = saved.motd
            info.version = saved.version
            info.protocol = saved.protocol
            // The saved state is copied only for entries that have a positive ping. This keeps a
            // never-pinged entry from overriding the current state.
            if (saved.ping > 0L) {
                info.setState(saved.state())
            }
            return
        }
    }

    private fun pingServerForDetail() {
        val item = serverDetailItem ?: return
        val info = serverDetailInfo ?: return
        val address = item.serverAddress ?: return
        val mc = minecraft ?: return
        // With no pinger the method returns before setting the pending flag, so the panel shows
        // the saved values rather than "pinging".
        val pinger = serverListPinger ?: return
        val keyCache = serverIconKey(address)

        serverDetailPingPending = true
        info.setState(ServerData.State.PINGING)

        val favicon = Runnable {
            // The bytes are copied on the pinger's callback thread before hopping to the render
            // thread, so later writes to info.iconBytes cannot change what gets queued. The cache
            // then gets its own copy, separate from the array handed to the sync.
            val bytes = info.iconBytes?.copyOf()
            runOnRenderThread {
                liveFaviconBytes[keyCache] = bytes?.copyOf()
                scheduleServerIconSync(address, bytes)
            }
        }
        val complete = Runnable {
            runOnRenderThread {
                serverDetailPingPending = false
                // The item keeps the last ping so the panel can still show it after the detail
                // info is cleared.
                item.ping = info.ping
                // The state is SUCCESSFUL only when the reported protocol equals the client's own.
                // Any other value, including one never filled in, gives INCOMPATIBLE.
                info.setState(
                    if (info.protocol == SharedConstants.getCurrentVersion().protocolVersion())
                        ServerData.State.SUCCESSFUL
                    else
                        ServerData.State.INCOMPATIBLE
                )
            }
        }

        // The ping runs on PINGER_EXECUTOR so pingServer never blocks the render thread. Every
        // state change from the callbacks and the failure path goes back through
        // runOnRenderThread.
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

        if (!drawServerDetailIconTexture(context, address, iconX, iconY)) {
            drawServerDetailLetterIcon(context, item, iconX, iconY)
        }
        context.outline(iconX - 1, iconY - 1, serverDetailIconSize + 2, serverDetailIconSize + 2, 0xFF4A6A9E.toInt())

        val btnX = serverDetailConnectBtnLeft()
        val btnY = serverDetailConnectBtnTop()
        val btnHover = mouseX >= btnX && mouseX <= btnX + serverDetailConnectBtnW &&
            mouseY >= btnY && mouseY <= btnY + serverDetailConnectBtnH
        // Hover colour takes priority over the pending colour.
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
        // An empty name falls back to "S".
        val letter = item.name.firstOrNull()?.toString()?.uppercase() ?: "S"
        val letterW = font.width(letter)
        // Vertical centring assumes an 8 px glyph height, then shifts up 2 px.
        context.text(font, Component.literal(letter), x + (serverDetailIconSize - letterW) / 2, y + (serverDetailIconSize - 8) / 2 - 2, 0xFF9EC1FF.toInt())
    }


    private fun drawServerDetailText(context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int) {
        val item = serverDetailItem ?: return
        val info = serverDetailInfo
        val address = item.serverAddress ?: return
        val panelX = serverDetailPanelLeft()
        val panelY = serverDetailPanelTop()
        val centerX = panelX + serverDetailPanelW / 2

        var name = item.name
        // Names longer than 18 characters become the first 15 plus an ellipsis, so a 20-character
        // name shows as 16 characters.
        if (name.length > 18) name = name.take(15) + "…"
        val nameW = font.width(name)
        context.text(font, Component.literal(name), centerX - nameW / 2, panelY + 90, opaqueTextColor(0xFFFFFF))

        var ip = address
        val maxIpW = serverDetailPanelW - 16
        // Characters are dropped until the address fits or only 3 remain. If anything was cut, one
        // more character goes to make room for the ellipsis, so a loop that stops at "abcd" gives
        // "abc…".
        while (ip.length > 3 && font.width(ip) > maxIpW) ip = ip.dropLast(1)
        if (ip != address) ip = ip.dropLast(1) + "…"
        val ipW = font.width(ip)
        context.text(font, Component.literal(ip), centerX - ipW / 2, panelY + 104, opaqueTextColor(0x8899BB))

        // "Pinging" shows only while no player data exists. Saved player counts from servers.dat
        // stay visible during a ping.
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

        // The order of preference is: pending with no live ping, then the live ping, then the ping
        // last stored on the item, then unknown. Only values above zero count as a ping.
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


    private fun syncPingsFromServerList() {
        val list = safeLoadServerList() ?: return
        for (i in 0 until list.size()) {
            val info = list.get(i)
            val item = items.find { it.type == DesktopItem.ItemType.SERVER &&
                it.serverAddress?.let { address -> normalizeServerAddress(address) } == normalizeServerAddress(info.ip) } ?: continue
            // Only positive pings overwrite. Each saved entry updates the first server item with
            // the same normalized address.
            if (info.ping > 0L) item.ping = info.ping
        }
    }

    private fun safeLoadServerList(): ServerList? {
        return try {
            val runDir = minecraft?.gameDirectory ?: return null
            val f = File(runDir.toString(), "servers.dat")
            // A missing file, or one under 10 bytes, is treated as no list, and loading is not
            // attempted.
            if (!f.exists() || f.length() < 10L) return null
            ServerList(minecraft).also { it.load() }
        } catch (_: Exception) { null }
    }

    private fun opaqueTextColor(color: Int): Int {
        // A colour with zero alpha would be invisible, so it gets full alpha. For example,
        // 0xFFFFFF becomes 0xFFFFFFFF. Colours that already have an alpha are kept as they are.
        return if (color ushr 24 != 0) color else color or 0xFF000000.toInt()
    }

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

    private fun drawTextureRegion(context: GuiGraphicsExtractor, texture: Identifier, x: Int, y: Int,
                                   u: Float, v: Float, displayW: Int, displayH: Int,
                                   regionW: Int, regionH: Int, texW: Int, texH: Int) {
        context.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, displayW, displayH, regionW, regionH, texW, texH)
    }
}
