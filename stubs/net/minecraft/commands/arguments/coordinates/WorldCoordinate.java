// Stand-in for Minecraft 1.21.1: net.minecraft.commands.arguments.coordinates.WorldCoordinate, one absolute or ~relative coordinate.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class WorldCoordinate {
    /**
     * Plain English text here; Minecraft uses a translatable message.
     */
    private static final SimpleCommandExceptionType ERROR_EXPECTED_INT = new SimpleCommandExceptionType(new LiteralMessage("Expected integer"));

    private final boolean relative;
    private final double value;

    public WorldCoordinate(boolean relative, double value) {
        this.relative = relative;
        this.value = value;
    }

    public double get(double origin) {
        return relative ? value + origin : value;
    }

    /** An integer, or '~' optionally followed by a number. */
    public static WorldCoordinate parseInt(StringReader reader) throws CommandSyntaxException {
        // A leading '^' gets no mixed-coordinates error here, as it does in Minecraft.
        if (reader.canRead() && reader.peek() == '~') {
            reader.skip();
            double offset = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
            return new WorldCoordinate(true, offset);
        }
        if (!reader.canRead() || reader.peek() == ' ') throw ERROR_EXPECTED_INT.createWithContext(reader);
        return new WorldCoordinate(false, reader.readInt());
    }
}
