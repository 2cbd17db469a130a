/*
 * Draws one title-menu button. [draw] decides whether the label shows, passes the button to a
 * private painter for its style, then adds a selection or edit outline on top. Each painter picks
 * fill, border and text colors from the pressed and hovered flags, checking pressed first wherever
 * both apply. It tints those colors from the optional accent, paints shapes through RoundedRect or
 * plain fills, and hands the label and icon to [drawLabel] for layout. The helpers at the end do
 * the packed-int ARGB color math the painters share.
 */
package com.galtafen

import com.galtafen.TitleMenuConfig.ButtonId
import com.galtafen.TitleMenuConfig.ButtonSize
import com.galtafen.TitleMenuConfig.ButtonStyle
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.network.chat.Component

object MenuButtonRenderer {
    /**
     * Corner radius for most rounded styles; RoundedRect shrinks it to half the shorter side, so
     * short buttons get smaller corners.
     */
    private const val RADIUS = 10

    /**
     * Paints the button box at (x, y) with size w by h in the context's coordinates. The outline
     * is drawn after the style painter, so it is never covered by the button's own fill or glow.
     */
    fun draw(
        context: GuiGraphicsExtractor,
        style: ButtonStyle,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        hovered: Boolean,
        pressed: Boolean,
        label: Component,
        editHighlight: Boolean = false,
        selected: Boolean = false,
        buttonId: ButtonId? = null,
        iconStyle: MenuButtonIconStyle? = null,
        size: ButtonSize? = null,
        /** Optional 0xRRGGBB accent tint; ignored by [ButtonStyle.UNDERLINE], [ButtonStyle.GHOST] and [ButtonStyle.MINIMAL]. */
        accentRgb: Int? = null
    ) {
        // The label is hidden only when both a button id and a size are given and the config says
        // that size shows no label.
        val showText = buttonId == null || size == null ||
            TitleMenuConfig.showsLabelAtSize(buttonId, size)
        // The when covers every ButtonStyle value, so a new style needs a painter here. Every
        // painter takes the same argument list, including those that ignore the accent.
        when (style) {
            ButtonStyle.TEXT -> drawTextOnly(context, x, y, w, h, hovered, pressed, label, iconStyle, showText, accentRgb)
            ButtonStyle.SOLID -> drawSolid(context, x, y, w, h, hovered, pressed, label, iconStyle, showText, accentRgb)
            ButtonStyle.UNDERLINE -> drawUnderline(context, x, y, w, h, hovered, pressed, label, iconStyle, showText, accentRgb)
            ButtonStyle.GHOST -> drawGhost(context, x, y, w, h, hovered, pressed, label, iconStyle, showText, accentRgb)
            ButtonStyle.GRADIENT -> drawGradient(context, x, y, w, h, hovered, pressed, label, iconStyle, showText, accentRgb)
            ButtonStyle.PILL -> drawPill(context, x, y, w, h, hovered, pressed, label, iconStyle, showText, accentRgb)
            ButtonStyle.NEKO -> drawNeko(context, x, y, w, h, hovered, pressed, label, iconStyle, showText, accentRgb)
            ButtonStyle.NEON -> drawNeon(context, x, y, w, h, hovered, pressed, label, iconStyle, showText, accentRgb)
            ButtonStyle.MINIMAL -> drawMinimal(context, x, y, w, h, hovered, pressed, label, iconStyle, showText, accentRgb)
            ButtonStyle.GLASS -> drawGlass(context, x, y, w, h, hovered, pressed, label, iconStyle, showText, accentRgb)
        }
        // Both outlines sit 2 px outside the button box. Selection wins over the edit highlight
        // and is fully opaque, while the edit highlight uses alpha 0x66.
        if (selected) {
            context.outline(x - 2, y - 2, w + 4, h + 4, 0xFFFFD54F.toInt())
        } else if (editHighlight) {
            context.outline(x - 2, y - 2, w + 4, h + 4, 0x66FFD54F)
        }
    }

    /**
     * No background is drawn; only the label color shows state.
     */
    private fun drawTextOnly(
        context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int,
        hovered: Boolean, pressed: Boolean, label: Component, icon: MenuButtonIconStyle?, showText: Boolean,
        accentRgb: Int?
    ) {
        val color = when {
            pressed -> 0xFFFFFFFF.toInt()
            // With an accent, hover lightens it 35% toward white; a red channel of 200 becomes 200
            // + 55 × 0.35 = 219.
            hovered -> if (accentRgb != null) lightenRgb(accentRgb, 0.35f) else 0xFF8BE9FF.toInt()
            else -> 0xFFDDDDDD.toInt()
        }
        // Left-aligned with a 4 px inset, the same inset drawUnderline assumes when it places its
        // line.
        drawLabel(context, x, y, w, h, label, color, leftAlign = true, padX = 4, icon, showText)
    }

    private fun drawSolid(
        context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int,
        hovered: Boolean, pressed: Boolean, label: Component, icon: MenuButtonIconStyle?, showText: Boolean,
        accentRgb: Int?
    ) {
        // Accent fills darken 55% when pressed and lighten 12% on hover; without an accent, fixed
        // grays are used.
        val fill = if (accentRgb != null) {
            when {
                pressed -> darkenRgb(accentRgb, 0.55f)
                hovered -> lightenRgb(accentRgb, 0.12f)
                else -> accentRgb
            }
        } else {
            when {
                pressed -> 0xFF2A2A2A.toInt()
                hovered -> 0xFF3D3D3D.toInt()
                else -> 0xFF333333.toInt()
            }
        }
        // opaque forces alpha 0xFF, so an accent passed as plain 0xRRGGBB with a zero alpha byte
        // still paints a visible fill.
        context.fill(x, y, x + w, y + h, opaque(fill))
        // Text on an accent fill goes through textOnAccent; without an accent it is white.
        val labelColor = accentRgb?.let { textOnAccent(it, hovered, pressed) } ?: 0xFFFFFFFF.toInt()
        drawLabel(context, x, y, w, h, label, labelColor, icon = icon, showText = showText)
    }

    private fun drawUnderline(
        context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int,
        hovered: Boolean, pressed: Boolean, label: Component, icon: MenuButtonIconStyle?, showText: Boolean,
        accentRgb: Int?
    ) {
        // The accent is ignored here; only hover or press brightens the text.
        val color = if (hovered || pressed) 0xFFFFFFFF.toInt() else 0xFFCCCCCC.toInt()
        drawLabel(context, x, y, w, h, label, color, leftAlign = true, padX = 4, icon, showText)
        // The underline appears only when the label is shown and the button is hovered or pressed.
        if (showText && (hovered || pressed)) {
            val font = Minecraft.getInstance().font
            val textW = font.width(label)
            // Labels are placed at y + (h - 8) / 2 with 8 px text, so ly is about the text bottom
            // and the line fills the row below it. For h = 20 the text starts at y + 6, ly = y +
            // 14, and the line covers row y + 15.
            val ly = y + (h + 8) / 2
            // The line starts under the label, after the icon and its 6 px gap, and is capped so
            // it stays inside the 4 px padding on the right.
            val lx = x + 4 + if (icon != null) MenuButtonIcons.preferredSize() + 6 else 0
            // Width example: x = 0, w = 100 and no icon give lx = 4, so a 120 px label is capped
            // to 100 - 4 - 4 = 92 px, ending at x = 96.
            context.fill(lx, ly + 1, lx + textW.coerceAtMost(x + w - 4 - lx), ly + 2, color)
        }
    }

    private fun drawGhost(
        context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int,
        hovered: Boolean, pressed: Boolean, label: Component, icon: MenuButtonIconStyle?, showText: Boolean,
        accentRgb: Int?
    ) {
        // Ghost has no idle fill; pressing and hovering add a white wash with alpha 0x44 and 0x22.
        val fill = when {
            pressed -> 0x44FFFFFF
            hovered -> 0x22FFFFFF
            else -> 0x00000000
        }
        // Skips the fill call when the alpha byte is zero, which is the idle case; ushr keeps the
        // shift unsigned for colors with the top bit set.
        if (fill ushr 24 != 0) context.fill(x, y, x + w, y + h, fill)
        // Border and text respond only to hover, so a press without hover changes only the fill.
        val border = when {
            hovered -> 0x66FFFFFF
            else -> 0x33FFFFFF
        }
        RoundedRect.stroke(context, x, y, w, h, RADIUS, border)
        val textColor = when {
            hovered -> 0xFFFFFFFF.toInt()
            else -> 0xFFBBBBBB.toInt()
        }
        drawLabel(context, x, y, w, h, label, textColor, icon = icon, showText = showText)
    }

    private fun drawGradient(
        context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int,
        hovered: Boolean, pressed: Boolean, label: Component, icon: MenuButtonIconStyle?, showText: Boolean,
        accentRgb: Int?
    ) {
        val top: Int
        val bottom: Int
        // With an accent, the top row is the accent, lightened 18% on hover, and the bottom row is
        // darkened, more when pressed.
        if (accentRgb != null) {
            top = if (hovered) lightenRgb(accentRgb, 0.18f) else accentRgb
            bottom = when {
                pressed -> darkenRgb(accentRgb, 0.45f)
                hovered -> darkenRgb(accentRgb, 0.22f)
                else -> darkenRgb(accentRgb, 0.22f)
            }
        } else {
            top = if (hovered) 0xFF5B6EE1.toInt() else 0xFF4A5BD9.toInt()
            bottom = when {
                pressed -> 0xFF2E3A8C.toInt()
                else -> 0xFF3A4AB8.toInt()
            }
        }
        // One 1 px fill per row, so cost grows with h. t runs from 0 to (h - 1) / h and never
        // reaches 1, so the last row stops just short of bottom; for h = 20 it uses t = 0.95.
        for (row in 0 until h) {
            val t = row / h.coerceAtLeast(1).toFloat()
            // lerpColor also blends alpha, and opaque then forces it to 0xFF, so rows stay solid
            // even when the accent has no alpha byte.
            context.fill(x, y + row, x + w, y + row + 1, opaque(lerpColor(top, bottom, t)))
        }
        // The gradient itself is a plain rectangle and only this border is rounded. Accent borders
        // are the accent lightened 35% at alpha 170.
        val border = accentRgb?.let { withAlpha(lightenRgb(it, 0.35f), 170) } ?: 0x88FFFFFF.toInt()
        RoundedRect.stroke(context, x, y, w, h, RADIUS, border)
        val labelColor = accentRgb?.let { textOnAccent(it, hovered, pressed) } ?: 0xFFFFFFFF.toInt()
        drawLabel(context, x, y, w, h, label, labelColor, icon = icon, showText = showText)
    }

    private fun drawPill(
        context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int,
        hovered: Boolean, pressed: Boolean, label: Component, icon: MenuButtonIconStyle?, showText: Boolean,
        accentRgb: Int?
    ) {
        // Pills use radius h / 2, which gives fully round ends; RoundedRect clamps it when w is
        // smaller than h.
        val fill = if (accentRgb != null) {
            when {
                pressed -> darkenRgb(accentRgb, 0.6f)
                hovered -> lightenRgb(accentRgb, 0.08f)
                else -> darkenRgb(accentRgb, 0.35f)
            }
        } else {
            when {
                pressed -> 0xFF1A1A1A.toInt()
                hovered -> 0xFF2E2E2E.toInt()
                else -> 0xFF252525.toInt()
            }
        }
        RoundedRect.fill(context, x, y, w, h, h / 2, opaque(fill))
        // The outline is drawn only on hover, using the accent lightened 45%, or white without an
        // accent.
        if (hovered) {
            val stroke = accentRgb?.let { lightenRgb(it, 0.45f) } ?: 0xFFFFFFFF.toInt()
            RoundedRect.stroke(context, x, y, w, h, h / 2, opaque(stroke))
        }
        val labelColor = accentRgb?.let { textOnAccent(it, hovered, pressed) } ?: 0xFFFFFFFF.toInt()
        drawLabel(context, x, y, w, h, label, labelColor, icon = icon, showText = showText)
    }

    /** Neko — rounded translucent fill, soft top highlight, glow on hover. */
    private fun drawNeko(
        context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int,
        hovered: Boolean, pressed: Boolean, label: Component, icon: MenuButtonIconStyle?, showText: Boolean,
        accentRgb: Int?
    ) {
        // Without an accent the glow falls back to a fixed RGB value; withAlpha supplies its alpha
        // either way.
        val glow = accentRgb ?: 0x8BA4FF
        // The glow is painted first, 2 px larger on every side, so the fill drawn next covers its
        // center and only a rim shows. It is skipped while pressed.
        if (hovered && !pressed) {
            RoundedRect.fill(context, x - 2, y - 2, w + 4, h + 4, 12, withAlpha(glow, 0x44))
        }
        // Accent fills are darkened 55% to 72% and made translucent with alpha 0xCC or 0xAA, so
        // the background shows through.
        val fill = if (accentRgb != null) {
            when {
                pressed -> withAlpha(darkenRgb(accentRgb, 0.72f), 0xCC)
                hovered -> withAlpha(darkenRgb(accentRgb, 0.55f), 0xCC)
                else -> withAlpha(darkenRgb(accentRgb, 0.62f), 0xAA)
            }
        } else {
            when {
                pressed -> 0xCC12122A.toInt()
                hovered -> 0xCC222244.toInt()
                else -> 0xAA181830.toInt()
            }
        }
        RoundedRect.fill(context, x, y, w, h, RADIUS, fill)
        // Top highlight, inset 2 px, a third of the height but at least 4 px tall; for h = 24 it
        // is 8 px.
        RoundedRect.fill(
            context, x + 2, y + 2, w - 4, (h / 3).coerceAtLeast(4),
            8, 0x33FFFFFF
        )
        // Border strength follows state: the opaque accent when pressed, the accent lightened 40%
        // at alpha 0xCC on hover, and the plain accent at alpha 0x88 when idle.
        val border = accentRgb?.let {
            when {
                pressed -> opaque(it)
                hovered -> withAlpha(lightenRgb(it, 0.4f), 0xCC)
                else -> withAlpha(it, 0x88)
            }
        } ?: when {
            pressed -> 0xFF8BA4FF.toInt()
            hovered -> 0xCCFFFFFF.toInt()
            else -> 0x66FFFFFF
        }
        RoundedRect.stroke(context, x, y, w, h, RADIUS, border)
        val textColor = accentRgb?.let { textOnAccent(it, hovered, pressed) } ?: when {
            pressed -> 0xFFFFFFFF.toInt()
            hovered -> 0xFFE8EEFF.toInt()
            else -> 0xFFDDDDEE.toInt()
        }
        drawLabel(context, x, y, w, h, label, textColor, icon = icon, showText = showText)
    }

    /** Neon — dark fill, bright outline, glow on hover. */
    private fun drawNeon(
        context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int,
        hovered: Boolean, pressed: Boolean, label: Component, icon: MenuButtonIconStyle?, showText: Boolean,
        accentRgb: Int?
    ) {
        // The outline color drives both the hover glow and the border, so the two change together.
        val outline = if (accentRgb != null) {
            when {
                pressed -> darkenRgb(accentRgb, 0.2f)
                hovered -> lightenRgb(accentRgb, 0.25f)
                else -> accentRgb
            }
        } else {
            when {
                pressed -> 0xFF00B8D4.toInt()
                hovered -> 0xFF00E5FF.toInt()
                else -> 0xFF00ACC1.toInt()
            }
        }
        // The glow extends 3 px beyond the button at alpha 0x33. It is drawn before the inner
        // fill, so only its rim stays visible.
        if (hovered) {
            RoundedRect.fill(context, x - 3, y - 3, w + 6, h + 6, 12, withAlpha(outline, 0x33))
        }
        // The inner fill is the accent darkened 82% to 88%, nearly black with a trace of the
        // accent.
        val innerFill = accentRgb?.let {
            when {
                pressed -> withAlpha(darkenRgb(it, 0.88f), 0xEE)
                hovered -> withAlpha(darkenRgb(it, 0.82f), 0xCC)
                else -> withAlpha(darkenRgb(it, 0.85f), 0xCC)
            }
        } ?: if (pressed) 0xEE050510.toInt() else 0xCC0A0A18.toInt()
        RoundedRect.fill(context, x, y, w, h, RADIUS, innerFill)
        RoundedRect.stroke(context, x, y, w, h, RADIUS, opaque(outline))
        val textColor = accentRgb?.let { textOnAccent(it, hovered, pressed) } ?: when {
            hovered -> 0xFF80FFFF.toInt()
            else -> 0xFFB2EBF2.toInt()
        }
        drawLabel(context, x, y, w, h, label, textColor, icon = icon, showText = showText)
    }

    /** Minimal — faint translucent fill with a thin border. */
    private fun drawMinimal(
        context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int,
        hovered: Boolean, pressed: Boolean, label: Component, icon: MenuButtonIconStyle?, showText: Boolean,
        accentRgb: Int?
    ) {
        // Minimal ignores the accent. State shows only as a white wash from alpha 0x11 up to 0x55
        // and a brighter border on hover.
        val fill = when {
            pressed -> 0x55FFFFFF
            hovered -> 0x33FFFFFF
            else -> 0x11FFFFFF
        }
        RoundedRect.fill(context, x, y, w, h, RADIUS, fill)
        RoundedRect.stroke(context, x, y, w, h, RADIUS, if (hovered) 0xEEFFFFFF.toInt() else 0x88FFFFFF.toInt())
        val textColor = if (hovered) 0xFFFFFFFF.toInt() else 0xFFCCCCCC.toInt()
        drawLabel(context, x, y, w, h, label, textColor, icon = icon, showText = showText)
    }

    /** Glass — palette-based translucent fill with a top shine, optional accent tint. */
    private fun drawGlass(
        context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int,
        hovered: Boolean, pressed: Boolean, label: Component, icon: MenuButtonIconStyle?, showText: Boolean,
        accentRgb: Int?
    ) {
        // Without an accent, the palette comes from the taskbar's configured glass color, so glass
        // buttons follow that setting.
        val palette = accentRgb?.let { GlassPaletteFactory.fromRgb(it) }
            ?: GlassPaletteFactory.fromRgb(TaskbarConfig.glassColor().rgb)
        if (hovered && !pressed) {
            // The hover glow is 1 px larger with a radius one greater than the body, so its curve
            // follows the body's corners.
            RoundedRect.fill(context, x - 1, y - 1, w + 2, h + 2, RADIUS + 1, palette.glow)
        }
        val fill = when {
            pressed -> palette.fillPressed
            hovered -> palette.fillHover
            else -> palette.fill
        }
        val border = when {
            pressed -> palette.borderPressed
            hovered -> palette.borderHover
            else -> palette.border
        }
        RoundedRect.fill(context, x, y, w, h, RADIUS, fill)
        // A 4 px shine band inset 2 px from the top; pressing halves its alpha from 0x44 to 0x22.
        val shine = accentRgb?.let { withAlpha(lightenRgb(it, 0.5f), if (pressed) 0x22 else 0x44) }
            ?: if (pressed) 0x22FFFFFF else 0x44FFFFFF
        RoundedRect.fill(context, x + 2, y + 2, w - 4, 4, 8, shine)
        RoundedRect.stroke(context, x, y, w, h, RADIUS, border)
        val textColor = when {
            pressed -> palette.textPressed
            hovered -> palette.textHover
            else -> palette.text
        }
        drawLabel(context, x, y, w, h, label, textColor, icon = icon, showText = showText)
    }

    /**
     * Lays out an optional icon and the label inside the box and draws both in one color. Text is
     * treated as 8 px tall, so placing its top at y + (h - 8) / 2 centers it vertically.
     */
    private fun drawLabel(
        context: GuiGraphicsExtractor,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        label: Component,
        color: Int,
        leftAlign: Boolean = false,
        padX: Int = 0,
        icon: MenuButtonIconStyle? = null,
        showText: Boolean = true
    ) {
        val font = Minecraft.getInstance().font
        // An icon with a hidden label is drawn alone and centered, even when leftAlign is
        // requested, because this case is checked first.
        val iconOnly = icon != null && !showText
        val iconSize = when {
            icon == null -> 0
            // Icon-only size follows the box: the shorter side minus 10, clamped to 14..22. w = 40
            // and h = 30 give 20, while h = 20 gives 10, which is raised to 14.
            iconOnly -> (minOf(w, h) - 10).coerceIn(14, 22)
            else -> MenuButtonIcons.preferredSize()
        }
        // contentW is the icon, gap and text width together; only the centered layout uses it.
        val gap = if (icon != null && showText) 6 else 0
        val textW = if (showText) font.width(label) else 0
        val contentW = iconSize + gap + textW
        if (icon != null) {
            val iconY = y + (h - iconSize) / 2
            if (iconOnly) {
                val iconX = x + (w - iconSize) / 2
                MenuButtonIcons.draw(context, icon, iconX, iconY, iconSize, color)
            } else if (leftAlign) {
                val startX = x + padX
                MenuButtonIcons.draw(context, icon, startX, iconY, iconSize, color)
                context.text(
                    font,
                    label,
                    startX + iconSize + gap,
                    y + (h - 8) / 2,
                    color
                )
            } else {
                // Centers the icon and text as one group; w = 120 with contentW = 80 starts at x +
                // 20, and the text follows after the icon and the 6 px gap.
                val startX = x + (w - contentW) / 2
                MenuButtonIcons.draw(context, icon, startX, iconY, iconSize, color)
                context.text(
                    font,
                    label,
                    startX + iconSize + gap,
                    y + (h - 8) / 2,
                    color
                )
            }
        } else if (leftAlign) {
            context.text(font, label, x + padX, y + (h - 8) / 2, color)
        } else {
            // centeredText takes the center x rather than the left edge.
            context.centeredText(font, label, x + w / 2, y + (h - 8) / 2, color)
        }
    }

    /**
     * Masking after shr drops the sign bits, so channels of colors with alpha above 0x7F still
     * come out as 0..255.
     */
    private fun channel(value: Int, shift: Int) = (value shr shift) and 0xFF

    /**
     * Linear blend of one channel, truncated toward zero and clamped; a = 100, b = 0 and t = 0.55
     * give 45.
     */
    private fun mixChannel(a: Int, b: Int, t: Float) =
        (a + (b - a) * t).toInt().coerceIn(0, 255)

    /**
     * Always sets alpha 0xFF, so every result of mixRgb is opaque.
     */
    private fun rgb(r: Int, g: Int, b: Int) =
        (0xFF shl 24) or (r shl 16) or (g shl 8) or b

    /**
     * Mixes only the RGB channels; the alpha of base is dropped and replaced with 0xFF by rgb.
     */
    private fun mixRgb(base: Int, target: Int, t: Float): Int {
        val r = mixChannel(channel(base, 16), channel(target, 16), t)
        val g = mixChannel(channel(base, 8), channel(target, 8), t)
        val b = mixChannel(channel(base, 0), channel(target, 0), t)
        return rgb(r, g, b)
    }

    private fun opaque(rgb: Int) = rgb or (0xFF shl 24)

    /**
     * Text color on accent backgrounds: white when pressed, otherwise the accent lightened 72% on
     * hover or 55% when idle.
     */
    private fun textOnAccent(accentRgb: Int, hovered: Boolean, pressed: Boolean): Int = when {
        pressed -> 0xFFFFFFFF.toInt()
        hovered -> lightenRgb(accentRgb, 0.72f)
        else -> lightenRgb(accentRgb, 0.55f)
    }

    /**
     * darkenRgb(0x804020, 0.5f) halves each channel, giving 0xFF402010.
     */
    private fun darkenRgb(base: Int, t: Float) = mixRgb(base, 0x000000, t)

    /**
     * lightenRgb(0x000000, 0.5f) moves each channel halfway to 255, giving 0xFF7F7F7F because
     * 127.5 truncates to 127.
     */
    private fun lightenRgb(base: Int, t: Float) = mixRgb(base, 0xFFFFFF, t)

    /**
     * Replaces the alpha byte and keeps RGB; withAlpha(0x123456, 0x44) is 0x44123456.
     */
    private fun withAlpha(rgb: Int, alpha: Int) = (alpha shl 24) or (rgb and 0xFFFFFF)

    /**
     * Unlike mixRgb, this blends the alpha byte as well and does not clamp. With t in 0..1, every
     * channel stays between its two inputs.
     */
    private fun lerpColor(a: Int, b: Int, t: Float): Int {
        val ar = (a shr 16) and 0xFF
        val ag = (a shr 8) and 0xFF
        val ab = a and 0xFF
        val aa = (a shr 24) and 0xFF
        val br = (b shr 16) and 0xFF
        val bg = (b shr 8) and 0xFF
        val bb = b and 0xFF
        val ba = (b shr 24) and 0xFF
        val r = (ar + (br - ar) * t).toInt()
        val g = (ag + (bg - ag) * t).toInt()
        val bl = (ab + (bb - ab) * t).toInt()
        val a2 = (aa + (ba - aa) * t).toInt()
        return (a2 shl 24) or (r shl 16) or (g shl 8) or bl
    }
}
