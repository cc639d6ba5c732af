// Stand-in for Minecraft 1.21.1's vanilla commands: summon, give, kill, damage, time set and tp/teleport on the server's Brigadier dispatcher.
package dev.sporeai.host;

import java.util.Locale;
import java.util.Set;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.commands.arguments.coordinates.WorldCoordinate;
import net.minecraft.commands.arguments.coordinates.WorldCoordinates;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

final class HostCommands {
    private static final DynamicCommandExceptionType UNKNOWN_ENTITY = new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown entity: " + id));
    private static final DynamicCommandExceptionType UNKNOWN_ITEM = new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown item '" + id + "'"));
    private static final SimpleCommandExceptionType SUMMON_FAILED = new SimpleCommandExceptionType(new LiteralMessage("Unable to summon entity"));
    private static final SimpleCommandExceptionType NOT_ENTITY = new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));
    private static final SimpleCommandExceptionType BAD_ID = new SimpleCommandExceptionType(new LiteralMessage("Invalid resource location"));
    private static final SimpleCommandExceptionType BAD_TIME = new SimpleCommandExceptionType(new LiteralMessage("Invalid time"));
    private static final SimpleCommandExceptionType BAD_POS = new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));

    /** A namespace:path id (the namespace defaults to minecraft). */
    private static final ArgumentType<ResourceLocation> ID = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        ResourceLocation id = ResourceLocation.tryParse(reader.getString().substring(start, reader.getCursor()));
        if (id == null) throw BAD_ID.createWithContext(reader);
        return id;
    };
    /** "x y z" as doubles or ~relative; whole absolute x and z are centred on their block, as vanilla's vec3 argument does. */
    private static final ArgumentType<Coordinates> POS = reader -> {
        // Unlike vanilla's vec3 argument, ^ local coordinates are not accepted; each part must be
        // a number or a ~ offset.
        WorldCoordinate x = coordinate(reader, true);
        separator(reader);
        WorldCoordinate y = coordinate(reader, false);
        separator(reader);
        return new WorldCoordinates(x, y, coordinate(reader, true));
    };

    /** A time of day: day, noon, night, midnight or a tick count. */
    private static final ArgumentType<Integer> TIME = reader -> switch (reader.readUnquotedString()) {
        case "day" -> 1000;
        case "noon" -> 6000;
        case "night" -> 13000;
        case "midnight" -> 18000;
        // Only plain tick counts are read, where vanilla's time argument also takes the d, s and t
        // unit suffixes.
        case String ticks when ticks.matches("\\d+") -> Integer.parseInt(ticks);
        default -> throw BAD_TIME.createWithContext(reader);
    };

    private HostCommands() {}

    static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("summon").requires(s -> s.hasPermission(2))
                .then(Commands.argument("entity", ID)
                        .executes(c -> summon(c.getSource(), id(c, "entity"), c.getSource().getPosition()))
                        .then(Commands.argument("pos", POS)
                                .executes(c -> summon(c.getSource(), id(c, "entity"), pos(c, "pos"))))));
        // This give takes one player and an item id without components, and adds one stack of the
        // whole count. Vanilla's give takes several players, splits the count into stacks of the
        // item's maximum size and drops what does not fit.
        dispatcher.register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.player())
                        .then(Commands.argument("item", ID)
                                .executes(c -> give(c.getSource(), EntityArgument.getPlayer(c, "targets"), id(c, "item"), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(c -> give(c.getSource(), EntityArgument.getPlayer(c, "targets"), id(c, "item"),
                                                IntegerArgumentType.getInteger(c, "count")))))));
        dispatcher.register(Commands.literal("kill").requires(s -> s.hasPermission(2))
                .executes(c -> kill(c.getSource(), self(c.getSource())))
                .then(Commands.argument("targets", EntityArgument.entity())
                        .executes(c -> kill(c.getSource(), EntityArgument.getEntity(c, "targets")))));
        dispatcher.register(Commands.literal("damage").requires(s -> s.hasPermission(2))
                .then(Commands.argument("target", EntityArgument.entity())
                        .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                .executes(c -> damage(c.getSource(), EntityArgument.getEntity(c, "target"),
                                        IntegerArgumentType.getInteger(c, "amount"))))));
        dispatcher.register(Commands.literal("time").requires(s -> s.hasPermission(2))
                .then(Commands.literal("set").then(Commands.argument("time", TIME).executes(c -> time(c.getSource(), c.getArgument("time", Integer.class))))));
        dispatcher.register(teleport("tp"));
        dispatcher.register(teleport("teleport"));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> teleport(String name) {
        return Commands.literal(name).requires(s -> s.hasPermission(2))
                .then(Commands.argument("location", POS)
                        .executes(c -> tp(c.getSource(), self(c.getSource()), pos(c, "location"))))
                .then(Commands.argument("destination", EntityArgument.entity())
                        .executes(c -> tp(c.getSource(), self(c.getSource()), EntityArgument.getEntity(c, "destination").position())))
                .then(Commands.argument("targets", EntityArgument.entity())
                        .then(Commands.argument("location", POS)
                                .executes(c -> tp(c.getSource(), EntityArgument.getEntity(c, "targets"), pos(c, "location"))))
                        .then(Commands.argument("destination", EntityArgument.entity())
                                .executes(c -> tp(c.getSource(), EntityArgument.getEntity(c, "targets"),
                                        EntityArgument.getEntity(c, "destination").position()))));
    }

    private static int summon(CommandSourceStack source, ResourceLocation id, Vec3 pos) throws CommandSyntaxException {
        // Vanilla's summon also rejects a position outside the spawnable bounds, takes NBT and
        // calls finalizeSpawn on mobs; none of this happens here.
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) throw UNKNOWN_ENTITY.create(id);
        Entity entity = BuiltInRegistries.ENTITY_TYPE.get(id).create(source.getLevel());
        if (entity == null) throw SUMMON_FAILED.create();
        entity.moveTo(pos.x, pos.y, pos.z, entity.getYRot(), entity.getXRot());
        if (!source.getLevel().addFreshEntity(entity)) throw SUMMON_FAILED.create();
        source.sendSuccess(() -> Component.literal("Summoned new " + entity.getName().getString()), true);
        return 1;
    }

    private static int give(CommandSourceStack source, ServerPlayer player, ResourceLocation id, int count) throws CommandSyntaxException {
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw UNKNOWN_ITEM.create(id);
        Item item = BuiltInRegistries.ITEM.get(id);
        player.getInventory().add(new ItemStack(item, count));
        source.sendSuccess(() -> Component.literal("Gave " + count + " [" + id + "] to " + player.getName().getString()), true);
        return 1;
    }

    /** Living targets die (LivingDeathEvent, a player's drops; a killed player respawns at the tick's end), others are removed. */
    private static int kill(CommandSourceStack source, Entity target) {
        String name = target.getName().getString();
        if (target instanceof LivingEntity living) {
            living.setHealth(0.0F);
            living.die(new DamageSource("genericKill", null, null));
            if (!(living instanceof ServerPlayer) && living.isDeadOrDying()) living.remove(Entity.RemovalReason.KILLED);
        } else {
            target.remove(Entity.RemovalReason.KILLED);
        }
        source.sendSuccess(() -> Component.literal("Killed " + name), true);
        return 1;
    }

    /** Generic damage, taken as vanilla's hurt takes it (the incoming-damage event may cancel or change it; none left kills). */
    private static int damage(CommandSourceStack source, Entity target, int amount) {
        // Success is reported even for a non-living target or when hurt returns false. Vanilla's
        // damage fails in those cases, and it takes a float amount and an optional damage type.
        if (target instanceof LivingEntity living) living.hurt(new DamageSource("generic", null, null), amount);
        source.sendSuccess(() -> Component.literal("Applied " + amount + " damage to " + target.getName().getString()), true);
        return 1;
    }

    private static int time(CommandSourceStack source, int time) {
        // Only the overworld's clock is set, and the raw value is returned. Vanilla sets the time
        // in every level and returns the day time modulo 24000.
        source.getServer().overworld().setDayTime(time);
        source.sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return time;
    }

    private static int tp(CommandSourceStack source, Entity target, Vec3 to) {
        // The target stays in its own level. Vanilla teleports to the source's level for a
        // location, and to the destination entity's level for an entity.
        ServerLevel level = target.level() instanceof ServerLevel l ? l : source.getLevel();
        target.teleportTo(level, to.x, to.y, to.z, Set.of(), target.getYRot(), target.getXRot());
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "Teleported %s to %.6f, %.6f, %.6f",
                target.getName().getString(), to.x, to.y, to.z)), true);
        return 1;
    }

    private static Entity self(CommandSourceStack source) throws CommandSyntaxException {
        if (source.getEntity() == null) throw NOT_ENTITY.create();
        return source.getEntity();
    }

    private static ResourceLocation id(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, ResourceLocation.class);
    }

    private static Vec3 pos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getPosition(context.getSource());
    }

    private static WorldCoordinate coordinate(StringReader reader, boolean centred) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() == ' ') throw BAD_POS.createWithContext(reader);
        boolean relative = reader.peek() == '~';
        if (relative) reader.skip();
        int start = reader.getCursor();
        double value = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0D;
        boolean whole = reader.getString().substring(start, reader.getCursor()).indexOf('.') < 0;
        return new WorldCoordinate(relative, !relative && centred && whole ? value + 0.5D : value);
    }

    private static void separator(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') throw BAD_POS.createWithContext(reader);
        reader.skip();
    }
}
