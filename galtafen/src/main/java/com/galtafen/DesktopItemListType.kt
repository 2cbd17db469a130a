package com.galtafen

import com.google.gson.reflect.TypeToken

/**
 * [TypeToken] subclass for [DesktopScreen.DesktopItem] lists.
 * Gson resolves the generic type from this subclass's superclass signature.
 */
class DesktopItemListType : TypeToken<List<DesktopScreen.DesktopItem>>()
