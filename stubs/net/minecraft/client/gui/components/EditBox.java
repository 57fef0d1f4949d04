// Stand-in for Minecraft's EditBox: a one-line text field with cursor, max length, filter, responder and hint;
// typing, Backspace/Delete, Left/Right/Home/End work while it is focused.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Has no text selection and ignores modifiers, so Ctrl shortcuts for copy, paste, select-all and
 * word jumps do nothing, unlike the game's field.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange(value);
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursorPos = Math.min(cursorPos, length);
            onValueChange(value);
        }
    }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setHint(Component hint) { this.hint = hint; }

    private void onValueChange(String text) { if (responder != null) responder.accept(text); }

    private static boolean allowed(char c) { return c != '§' && c >= ' ' && c != 127; }

    /** Inserts at the cursor, dropping disallowed characters and whatever does not fit in the max length. */
    public void insertText(String text) {
        StringBuilder ok = new StringBuilder();
        for (char c : text.toCharArray()) if (allowed(c)) ok.append(c);
        String ins = ok.substring(0, Math.min(ok.length(), Math.max(0, maxLength - value.length())));
        String next = value.substring(0, cursorPos) + ins + value.substring(cursorPos);
        if (!filter.test(next)) return;
        value = next;
        cursorPos += ins.length();
        onValueChange(value);
    }

    private void deleteAt(int from) {
        if (from < 0 || from >= value.length()) return;
        String next = value.substring(0, from) + value.substring(from + 1);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = Math.min(cursorPos, from < cursorPos ? cursorPos - 1 : cursorPos);
        onValueChange(value);
    }

    private boolean canConsumeInput() { return visible && isFocused(); }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput() || !allowed(c)) return false;
        insertText(String.valueOf(c));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        switch (keyCode) {
            case 259 -> deleteAt(cursorPos - 1);              // Backspace
            case 261 -> deleteAt(cursorPos);                  // Delete
            case 262 -> cursorPos = Math.min(value.length(), cursorPos + 1); // Right
            case 263 -> cursorPos = Math.max(0, cursorPos - 1);              // Left
            case 268 -> cursorPos = 0;                        // Home
            case 269 -> cursorPos = value.length();           // End
            default -> { return false; }
        }
        return true;
    }

    private int firstShown() {
        int fit = Math.max(1, (width - 8) / Font.CHAR_WIDTH);
        return Math.max(0, cursorPos - fit);
    }

    /**
     * Maps a click to a cursor position using the fixed CHAR_WIDTH cell, whereas the game measures
     * rendered glyph widths.
     */
    @Override
    public void onClick(double mouseX, double mouseY) {
        int cell = (int) Math.round((mouseX - (getX() + 4)) / Font.CHAR_WIDTH);
        cursorPos = Math.max(0, Math.min(value.length(), firstShown() + cell));
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY(), tx = x + 4, ty = y + (height - 8) / 2;
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x, y, x + width, y + height, 0xFF000000);
        int start = firstShown();
        String shown = font.plainSubstrByWidth(value.substring(start), width - 8);
        g.drawString(font, shown, tx, ty, 0xFFE0E0E0);
        if (value.isEmpty() && !isFocused() && hint != null) g.drawString(font, hint, tx, ty, 0xFF707070);
        // The cursor is drawn steadily here, whereas the game makes it blink.
        if (isFocused()) {
            int cx = tx + (cursorPos - start) * Font.CHAR_WIDTH;
            if (cursorPos == value.length()) g.fill(cx, ty + 7, cx + 5, ty + 8, 0xFFE0E0E0);
            else g.fill(cx, ty - 1, cx + 1, ty + 9, 0xFFD0D0D0);
        }
    }
}
