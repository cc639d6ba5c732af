/*
 * Splits free text into a target query and an optional coordinate triple following a marker word.
 * Text without a marker is a valid query with no point. When the marker is present, the rest must
 * be exactly three integers, or the result is invalid but still carries the query.
 */
package com.sx.sporeaimod;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses an optional coordinate triple that follows a coordinates marker. */
public final class WarCoreRaidCoordinates {
    private WarCoreRaidCoordinates() {}
    public record Point(int x, int y, int z) {}
    public record Result(boolean valid, String targetQuery, Point point) {}
    private static final Pattern MARKER = Pattern.compile("坐标|\\bcoordinates\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Accepts an optional ASCII or full-width colon, and commas (ASCII or full-width) or
     * whitespace between numbers, so ": 10, 64 -20" matches.
     */
    private static final Pattern TRIPLE = Pattern.compile(
            "[：:]?\\s*([+-]?[0-9]+)(?:\\s*[,，]\\s*|\\s+)([+-]?[0-9]+)"
                    + "(?:\\s*[,，]\\s*|\\s+)([+-]?[0-9]+)\\s*");

    public static Result parse(String text) {
        // Null input is invalid and has an empty query.
        if (text == null) return new Result(false, "", null);
        Matcher marker = MARKER.matcher(text);
        if (!marker.find()) return new Result(true, text, null);
        // Trailing separators are trimmed from the query, so "base, " becomes "base".
        String target = text.substring(0, marker.start()).replaceFirst("[\\s,，:：]+$", "");
        Matcher triple = TRIPLE.matcher(text.substring(marker.end()).strip());
        if (!triple.matches()) return new Result(false, target, null);
        try {
            // Digit runs beyond int range, such as 99999999999, throw here and end up invalid.
            int x = Integer.parseInt(triple.group(1)), y = Integer.parseInt(triple.group(2)), z = Integer.parseInt(triple.group(3));
            // Only x and z are limited to 30,000,000 in magnitude; the long cast keeps Math.abs
            // from returning a negative value for Integer.MIN_VALUE.
            if (Math.abs((long) x) > 30_000_000L || Math.abs((long) z) > 30_000_000L) return new Result(false, target, null);
            return new Result(true, target, new Point(x, y, z));
        } catch (NumberFormatException invalid) { return new Result(false, target, null); }
    }
}
