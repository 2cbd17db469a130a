package com.galtafen

/**
 * Background slot. Each slot persists its selected file separately via [saveFileName].
 */
enum class BackgroundSlot(val saveFileName: String) {
    /**
     * Distinct file names keep each slot's saved choice separate.
     */
    DESKTOP("current_background.txt"),
    TITLE("current_title_background.txt")
}
