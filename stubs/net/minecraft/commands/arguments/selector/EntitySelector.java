// Stand-in for Minecraft 1.21.1: net.minecraft.commands.arguments.selector.EntitySelector, a parsed entity reference (@s, @p, a player name or a UUID).
package net.minecraft.commands.arguments.selector;

import java.util.UUID;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    private static final SimpleCommandExceptionType NO_ENTITIES = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
    private static final SimpleCommandExceptionType NO_PLAYERS = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));

    private final String text;
    private final boolean playersOnly;

    public EntitySelector(String text, boolean playersOnly) {
        this.text = text;
        this.playersOnly = playersOnly;
    }

    /**
     * Unlike Minecraft, selectors need no permission level 2 here.
     */
    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        Entity found = resolve(source);
        if (found == null || playersOnly && !(found instanceof ServerPlayer)) {
            throw (playersOnly ? NO_PLAYERS : NO_ENTITIES).create();
        }
        return found;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        if (resolve(source) instanceof ServerPlayer player) return player;
        throw NO_PLAYERS.create();
    }

    private Entity resolve(CommandSourceStack source) {
        if (text.equals("@s")) return source.getEntity();
        if (text.equals("@p")) {
            Vec3 at = source.getPosition();
            ServerPlayer nearest = null;
            for (ServerPlayer player : source.getLevel().players()) {
                if (nearest == null || player.distanceToSqr(at.x, at.y, at.z) < nearest.distanceToSqr(at.x, at.y, at.z)) nearest = player;
            }
            return nearest;
        }
        UUID uuid = parseUuid(text);
        if (uuid != null) {
            for (ServerLevel level : source.getServer().getAllLevels()) {
                Entity entity = level.getEntity(uuid);
                if (entity != null) return entity;
            }
            return null;
        }
        return source.getServer().getPlayerList().getPlayerByName(text);
    }

    private static UUID parseUuid(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
