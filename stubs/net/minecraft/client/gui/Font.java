// Stand-in for Minecraft 1.21.1: net.minecraft.client.gui.Font, text measuring (every visible character is 6 pixels wide; § codes are 0).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§') {
                i++;
            } else if (!Character.isLowSurrogate(c)) {
                width += CHAR_WIDTH;
            }
        }
        return width;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        StringBuilder builder = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            builder.appendCodePoint(codePoint);
            return true;
        });
        return width(builder.toString());
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0;
        while (end < text.length()) {
            int next = end + (text.charAt(end) == '§' || Character.isHighSurrogate(text.charAt(end)) ? 2 : 1);
            next = Math.min(next, text.length());
            if (width(text.substring(0, next)) > maxWidth) break;
            end = next;
        }
        return text.substring(0, end);
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            // Every wrapped line gets Style.EMPTY, so any colours or styles in the text are lost,
            // unlike Minecraft's Font.split, which keeps each part's style.
            for (String line : wrap(paragraph, maxWidth)) lines.add(FormattedCharSequence.forward(line, Style.EMPTY));
        }
        return lines;
    }

    private List<String> wrap(String paragraph, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String rest = paragraph;
        while (width(rest) > maxWidth) {
            String head = plainSubstrByWidth(rest, maxWidth);
            if (head.isEmpty()) head = rest.substring(0, Character.charCount(rest.codePointAt(0)));
            int space = head.lastIndexOf(' ');
            if (space > 0 && head.length() < rest.length() && rest.charAt(head.length()) != ' ') head = head.substring(0, space);
            lines.add(head);
            rest = rest.substring(head.length());
            if (rest.startsWith(" ")) rest = rest.substring(1);
        }
        lines.add(rest);
        return lines;
    }
}
