/*
 * Holds the taskbar settings in memory as a singleton and stores them with Gson in taskbar.json
 * inside a given config directory. load accepts either a JSON object holding style, glass color
 * and buttons, or a bare list of entries, and merges the buttons into the fixed ButtonId order;
 * save writes the object form. Queries and edits share the entries list, which keeps one entry per
 * ButtonId, so lookups by ButtonId succeed. CUSTOMIZE is forced on after every merge and before
 * every save.
 */
package com.galtafen

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * Persisted taskbar settings: button style, glass color, and which buttons are shown with their labels.
 */
object TaskbarConfig {

    enum class ButtonStyle(val labelKey: String) {
        VANILLA("galtafen.taskbar.style.vanilla"),
        GLASS("galtafen.taskbar.style.glass");

        /**
         * Wraps around: with two styles, GLASS (ordinal 1) gives (1 + 1) % 2 = 0, which is
         * VANILLA.
         */
        fun next(): ButtonStyle = entries[(ordinal + 1) % entries.size]
    }

    enum class GlassColor(val labelKey: String, val rgb: Int) {
        BLUE("galtafen.taskbar.glass.blue", 0x4A90D9),
        CYAN("galtafen.taskbar.glass.cyan", 0x3AB8D9),
        GREEN("galtafen.taskbar.glass.green", 0x4AD98A),
        YELLOW("galtafen.taskbar.glass.yellow", 0xD9C84A),
        ORANGE("galtafen.taskbar.glass.orange", 0xD9904A),
        RED("galtafen.taskbar.glass.red", 0xD94A6A),
        PURPLE("galtafen.taskbar.glass.purple", 0x8A4AD9),
        PINK("galtafen.taskbar.glass.pink", 0xD94AD9),
        WHITE("galtafen.taskbar.glass.white", 0xC0C8D8)
    }

    /**
     * Nullable fields let a partial file load; each missing field keeps the current in-memory
     * value.
     */
    private data class SavedConfig(
        val style: String? = null,
        val glassColor: String? = null,
        val buttons: List<Entry>? = null
    )

    enum class ButtonId(val defaultLabel: String, val labelKey: String) {
        MENU("\u2630", "galtafen.bottom.menu"),
        REFRESH("\u27F3", "galtafen.bottom.refresh"),
        GALLERY("\uD83D\uDDBC", "galtafen.bottom.gallery"),
        CLOCK("\uD83D\uDD52", "galtafen.bottom.clock"),
        MODS("M", "galtafen.bottom.mods"),
        ACCOUNT("\uD83D\uDC64", "galtafen.bottom.account"),
        SETTINGS("\u2699", "galtafen.bottom.settings"),
        CUSTOMIZE("\u270E", "galtafen.bottom.customize");

        /**
         * MODS and ACCOUNT count as available only when their integration reports loaded, and
         * activeEntries hides them otherwise.
         */
        fun isAvailable(): Boolean = when (this) {
            MODS -> ModMenuIntegration.isLoaded
            ACCOUNT -> IasIntegration.isLoaded
            else -> true
        }

        fun isLocked(): Boolean = this == CUSTOMIZE
    }

    data class Entry(
        val id: String,
        var enabled: Boolean = true,
        var label: String = ""
    ) {
        /**
         * Returns null for ids that match no ButtonId, such as unknown entries kept from the file.
         */
        fun buttonId(): ButtonId? = ButtonId.entries.firstOrNull { it.name == id }
    }

    private val gson = Gson()
    private val defaultOrder = ButtonId.entries.map { it.name }
    private var buttonStyle: ButtonStyle = ButtonStyle.GLASS
    private var glassColor: GlassColor = GlassColor.BLUE
    /**
     * Starts with every button enabled and given its default label, so entry lookups work even if
     * load never runs or finds no file.
     */
    private var entries: MutableList<Entry> = defaultOrder.map { id ->
        Entry(id, enabled = true, label = ButtonId.valueOf(id).defaultLabel)
    }.toMutableList()

    fun buttonStyle(): ButtonStyle = buttonStyle

    fun glassColor(): GlassColor = glassColor

    fun setGlassColor(color: GlassColor) {
        glassColor = color
    }

    fun setButtonStyle(style: ButtonStyle) {
        buttonStyle = style
    }

    fun cycleButtonStyle() {
        buttonStyle = buttonStyle.next()
    }

    fun load(configDir: File) {
        val file = File(configDir, "taskbar.json")
        // A missing file leaves the current settings untouched.
        if (!file.isFile) return
        try {
            val text = file.readText().trim()
            if (text.startsWith("{")) {
                val cfg = gson.fromJson(text, SavedConfig::class.java) ?: return
                // An unknown enum name throws inside runCatching and is ignored, so the previous
                // value stays.
                cfg.style?.let { n -> runCatching { buttonStyle = ButtonStyle.valueOf(n) } }
                cfg.glassColor?.let { n -> runCatching { glassColor = GlassColor.valueOf(n) } }
                cfg.buttons?.let { mergeLoaded(it) }
            } else {
                // Older format: a bare list of button entries
                val type = object : TypeToken<List<Entry>>() {}.type
                val loaded: List<Entry> = gson.fromJson<List<Entry>>(text, type) ?: return
                mergeLoaded(loaded)
            }
        } catch (e: Exception) {
            // Any read or parse failure is only logged, and whatever was applied before the
            // failure stays in effect.
            println("[GaltaFen] Failed to load taskbar config: ${e.message}")
        }
    }

    fun save(configDir: File) {
        try {
            // Forces CUSTOMIZE on before writing, so the file always records it as enabled.
            ensureLockedButtons()
            configDir.mkdirs()
            File(configDir, "taskbar.json").writeText(
                gson.toJson(SavedConfig(buttonStyle.name, glassColor.name, entries))
            )
        } catch (e: Exception) {
            println("[GaltaFen] Failed to save taskbar config: ${e.message}")
        }
    }

    private fun mergeLoaded(loaded: List<Entry>) {
        // If the file repeats an id, associateBy keeps the last entry for it.
        val byId = loaded.associateBy { it.id }
        val merged = mutableListOf<Entry>()
        // Rebuilds the list in enum order whatever the file's order, so a button missing from the
        // file still appears, enabled and with its default label.
        for (id in defaultOrder) {
            val bid = ButtonId.valueOf(id)
            val fromFile = byId[id]
            merged.add(
                Entry(
                    id = id,
                    enabled = fromFile?.enabled ?: true,
                    label = fromFile?.label?.takeIf { it.isNotBlank() } ?: bid.defaultLabel
                )
            )
        }
        // Entries with unknown ids go after the known ones, and a blank label is replaced by the
        // id; activeEntries later filters these entries out.
        for (extra in loaded) {
            if (extra.id !in defaultOrder) {
                merged.add(extra.copy(label = extra.label.ifBlank { extra.id }))
            }
        }
        entries = merged
        ensureLockedButtons()
    }

    private fun ensureLockedButtons() {
        entry(ButtonId.CUSTOMIZE).enabled = true
    }

    /**
     * Returns the current list object; mergeLoaded swaps in a new list, so a reference taken
     * before a load stops reflecting the config.
     */
    fun allEntries(): List<Entry> = entries

    /**
     * An entry shows if it is enabled or locked and its button is available; entries with unknown
     * ids are dropped.
     */
    fun activeEntries(): List<Entry> =
        entries.filter { entry ->
            val id = entry.buttonId() ?: return@filter false
            (entry.enabled || id.isLocked()) && id.isAvailable()
        }

    /**
     * Throws if the id is absent, which the one-entry-per-ButtonId rule prevents.
     */
    fun entry(id: ButtonId): Entry = entries.first { it.id == id.name }

    fun toggleEnabled(id: ButtonId) {
        // Locked buttons cannot be switched off here.
        if (id.isLocked()) return
        entry(id).enabled = !entry(id).enabled
    }

    fun cycleLabel(id: ButtonId) {
        val presets = labelPresets(id)
        val e = entry(id)
        val idx = presets.indexOf(e.label)
        // A label not among the presets restarts at index 0; otherwise the label advances and
        // wraps, e.g. for MENU's five presets index 4 goes to (4 + 1) % 5 = 0.
        e.label = presets[(if (idx < 0) 0 else idx + 1) % presets.size]
    }

    fun labelPresets(id: ButtonId): List<String> = when (id) {
        ButtonId.MENU -> listOf("\u2630", "\u2261", "\u2190", "H", "M")
        ButtonId.REFRESH -> listOf("\u27F3", "R", "\u21BB", "F5")
        ButtonId.GALLERY -> listOf("\uD83D\uDDBC", "G", "B", "P")
        ButtonId.CLOCK -> listOf("\uD83D\uDD52", "C", "T", "\u231A")
        ButtonId.MODS -> listOf("M", "Mod", "\uD83D\uDCE6")
        ButtonId.ACCOUNT -> listOf("\uD83D\uDC64", "A", "@", "U")
        ButtonId.SETTINGS -> listOf("\u2699", "S", "*", "\u2699")
        ButtonId.CUSTOMIZE -> listOf("\u270E", "\u2026", "+", "\u2699")
    }

    /**
     * A blank or whitespace-only label falls back to the button's default.
     */
    fun displayLabel(id: ButtonId): String = entry(id).label.trim().ifEmpty { id.defaultLabel }
}
