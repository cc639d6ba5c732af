// Stand-in for Minecraft 1.21.1: net.minecraft.client.gui.components.EditBox, a single-line text field (text appended at the end).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean isEditable = true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    /**
     * Always appends at the end; Minecraft inserts at the cursor and replaces any selected text.
     */
    public void insertText(String text) {
        int room = maxLength - value.length();
        if (room <= 0) return;
        value = value + (text.length() > room ? text.substring(0, room) : text);
        onValueChange(value);
    }

    private void onValueChange(String newValue) {
        if (responder != null) responder.accept(newValue);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused() || !isEditable) return false;
        if (keyCode != 259 || value.isEmpty()) return false;
        value = value.substring(0, value.length() - 1);
        onValueChange(value);
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!visible || !isFocused() || !isEditable || codePoint < 32 || codePoint == 127 || codePoint == '§') return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setFocused(true);
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public void setEditable(boolean enabled) {
        isEditable = enabled;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
