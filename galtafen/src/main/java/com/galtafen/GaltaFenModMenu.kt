/*
 * Gives Mod Menu a config screen factory that opens WallpaperEngineConfigScreen over the given
 * parent, which must be non-null.
 */
package com.galtafen

import com.terraformersmc.modmenu.api.ConfigScreenFactory
import com.terraformersmc.modmenu.api.ModMenuApi

class GaltaFenModMenu : ModMenuApi {
    override fun getModConfigScreenFactory(): ConfigScreenFactory<*> =
        ConfigScreenFactory { WallpaperEngineConfigScreen(it!!) }
}
