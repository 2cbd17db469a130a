package com.galtafen

import java.util.UUID
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class DesktopScreen : Screen(Component.empty()) {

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
        var size: Int = 2,
        var widgetType: String? = null,
        var locked: Boolean = false,
        var clockSize: Int = 1,
        var clockFormat: Int = 0,
        var worldFolder: String? = null
    ) {
        enum class ItemType { SERVER, FOLDER, WIDGET, WORLD }
    }

    /**
     * Links a taskbar button's x,y position to the action it runs.
     */
    private data class DockHitArea(
        val id: TaskbarConfig.ButtonId,
        val x: Int,
        val y: Int,
        val action: () -> Unit
    )
}
