// Stand-in for Minecraft's EditBox: a one-line text field. Typed characters go to the end of the value while it
// is focused, Backspace removes the last one; at most 32 characters; the hint shows while it is empty.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;
    private final Font font;
    private final int maxLength = 32;
    private String value = "";
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || event.key() != KEY_BACKSPACE) {
            return false;
        }
        if (!value.isEmpty()) {
            value = value.substring(0, value.length() - 1);
        }
        return true;
    }

    @Override
    public boolean charTyped(char c) {
        if (!isFocused() || Character.isISOControl(c)) {
            return false;
        }
        if (value.length() < maxLength) {
            value = value + c;
        }
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x, y, x + width, y + height, 0xFF000000);
        int textY = y + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, x + 4, textY, 0xFF707070, false);
            return;
        }
        // The end of the value stays visible; the start is cut when it does not fit.
        String shown = value;
        while (!shown.isEmpty() && font.width(shown) > width - 10) {
            shown = shown.substring(1);
        }
        graphics.text(font, shown, x + 4, textY, 0xFFE0E0E0, true);
        if (isFocused() && (System.currentTimeMillis() / 500) % 2 == 0) {
            graphics.text(font, "_", x + 4 + font.width(shown), textY, 0xFFE0E0E0, true);
        }
    }
}
