/*
 * Lists the pictograms a title-menu button can show, each paired with the label the editor
 * displays for it. defaultFor gives every TitleMenuConfig.ButtonId a starting icon, so each button
 * has a pictogram before one is chosen.
 */
package com.galtafen

/**
 * Per-button icon pictogram used by the title menu; [editorLabel] is the name shown in the editor.
 */
enum class MenuButtonIconStyle(val editorLabel: String) {
    PLAY("Play"),
    PLAY_CIRCLE("Play ○"),
    PLAY_ALT("Play 2"),
    GEAR("Gear"),
    SLIDERS("Sliders"),
    WRENCH("Wrench"),
    TOGGLE("Toggle"),
    DOOR("Door"),
    X_MARK("X"),
    POWER("Power"),
    LOGOUT("Logout"),
    IMAGE("Image"),
    LANDSCAPE("Scene"),
    PALETTE("Palette"),
    PHOTO("Photo"),
    PENCIL("Pencil"),
    BRUSH("Brush"),
    LAYOUT("Layout"),
    MOVE("Move"),
    STAR("Star"),
    HEART("Heart"),
    HOME("Home"),
    FOLDER("Folder"),
    MENU("Menu"),
    PLUS("Plus"),
    MINUS("Minus"),
    SEARCH("Search"),
    BELL("Bell"),
    CLOCK("Clock"),
    USER("User"),
    LOCK("Lock"),
    CHECK("Check"),
    INFO("Info"),
    REFRESH("Refresh"),
    TRASH("Trash"),
    SAVE("Save"),
    LINK("Link"),
    COMPASS("Compass"),
    SUN("Sun"),
    MOON("Moon"),
    MUSIC("Music"),
    CODE("Code"),
    SWORD("Sword"),
    CHEST("Chest"),
    CLOUD("Cloud"),
    DOWNLOAD("Download"),
    MAP("Map"),
    SHIELD("Shield"),
    CHAT("Chat");

    companion object {
        /**
         * The when has no else branch, so each new ButtonId constant needs its own default here
         * before this compiles.
         */
        fun defaultFor(button: TitleMenuConfig.ButtonId): MenuButtonIconStyle = when (button) {
            TitleMenuConfig.ButtonId.PLAY -> PLAY
            TitleMenuConfig.ButtonId.SETTINGS -> GEAR
            TitleMenuConfig.ButtonId.EXIT -> DOOR
            TitleMenuConfig.ButtonId.BACKGROUND -> IMAGE
            TitleMenuConfig.ButtonId.EDIT -> PENCIL
        }
    }
}
