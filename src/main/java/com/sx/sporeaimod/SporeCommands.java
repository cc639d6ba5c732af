/*
 * Registers two command trees: /sporeai, a set of operator debug tools that edit a mind's
 * affection, nutrients and points, reset it, summon minds or helpers and recover a lost totem, and
 * /sporemind, which lets players see, list, bind and rename minds and lets operators manage
 * per-mind AI routing profiles and who may edit them. Almost every handler first resolves the
 * caller's active mind through MindIdentityManager.resolveActiveMind. It then reads or writes
 * HiveWorldData taken from the overworld, so persistent state is shared no matter which dimension
 * the caller is in. Routing edits read the stored revision just before calling
 * MindAIProfileSelectionService.mutateSelection, so a change made in between comes back as a
 * STALE_REVISION failure. Most helpers return 1 on success and 0 on refusal, and Brigadier reports
 * that value as the command result.
 */
package com.sx.sporeaimod;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;
import com.sx.sporeaimod.ai.MindAIRoutingProfileCatalog;
import com.sx.sporeaimod.ai.MindAIRoutingProfileConfig;
import com.sx.sporeaimod.ai.MindAIRoutingRuntime;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The subscriber annotation lets the mod loader find and register the static handler below for the
 * spore_ai mod, so no manual wiring is needed.
 */
@EventBusSubscriber(modid = "spore_ai")
public class SporeCommands {

    /**
     * Builds both root literals in one pass whenever the server asks for commands. Permission is
     * set branch by branch rather than on the root. Every /sporeai leaf added here requires level
     * 2. Under /sporemind, the current, list and bind branches are open to everyone, while rename,
     * unit inspect and the whole ai branch require level 2. The subtrees from
     * ManualDispatchCommands.build() and MindConflictCommands.build() are attached as they are,
     * with whatever requirements they carry.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // 注册 /sporeai 指令组
        dispatcher.register(
                Commands.literal("sporeai")

                        .then(ManualDispatchCommands.build())

                        .then(Commands.literal("affection")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.argument("value", DoubleArgumentType.doubleArg(-100.0, 200.0))
                                        .executes(context -> {
                                            // getPlayerOrException throws a CommandSyntaxException
                                            // when the source is not a player, such as the
                                            // console. That throw happens before the try block, so
                                            // Brigadier reports it and the reflection below never
                                            // runs.
                                            ServerPlayer player = context.getSource().getPlayerOrException();
                                            // The argument type already enforces the range -100 to
                                            // 200, so a value like 250 is rejected by the parser
                                            // and this lambda is never entered.
                                            double val = DoubleArgumentType.getDouble(context, "value");

                                            try {
                                                // 通过反射设定好感并实时存档
                                                Method getMindMethod = HivemindAIController.class.getDeclaredMethod("getMind", ServerPlayer.class);
                                                getMindMethod.setAccessible(true);
                                                // A null receiver works only because getMind is
                                                // static. If it returned null, the field lookup
                                                // below would throw, and the catch block would turn
                                                // that into a failure message.
                                                Object mindObj = getMindMethod.invoke(null, player);

                                                // getDeclaredField only searches the runtime class
                                                // of the mind object, not its superclasses, so the
                                                // affection field must be declared on that exact
                                                // class.
                                                Field affectionField = mindObj.getClass().getDeclaredField("affection");
                                                affectionField.setAccessible(true);
                                                Object affectionObj = affectionField.get(mindObj);

                                                // getMethod only finds public methods but does
                                                // include inherited ones. The boxed Double passed to
                                                // invoke is unboxed to match the primitive double
                                                // parameter.
                                                Method setMethod = affectionObj.getClass().getMethod("set", double.class);
                                                setMethod.invoke(affectionObj, val);

                                                // The live in-memory value is updated first and the
                                                // persistent copy second, so both agree after
                                                // success. If any reflective step throws, control
                                                // jumps to the catch block and the stored value is
                                                // left unchanged.
                                                HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
                                                UUID mindId = MindIdentityManager.resolveActiveMind(player);
                                                // The stored affection is keyed by both the active
                                                // mind and the player, so each player can hold a
                                                // different value for the same mind.
                                                data.setStoredAffection(
                                                        mindId, player.getUUID(), val
                                                );

                                                // Passing true to sendSuccess also sends the
                                                // feedback to other operators and the server log,
                                                // which suits a debug override.
                                                context.getSource().sendSuccess(() -> Component.literal("§a[调试] 成功将你的心智好感度设为: " + val), true);
                                            } catch (Exception e) {
                                                context.getSource().sendFailure(Component.literal("§c[调试错误] 好感度修改失败: " + e.getMessage()));
                                            }
                                            // Returns 1 even after the failure branch, so the
                                            // command result does not show whether the reflective
                                            // write succeeded.
                                            return 1;
                                        })))

                        .then(Commands.literal("nutrients")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.argument("amount", IntegerArgumentType.integer(0, 1000000))
                                        .executes(context -> {
                                            ServerPlayer player = context.getSource().getPlayerOrException();
                                            int amount = IntegerArgumentType.getInteger(context, "amount");

                                            HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
                                            // Personal nutrients are keyed only by the player's
                                            // UUID and do not depend on which mind is bound,
                                            // unlike the hivepts branch below.
                                            data.setPlayerPoints(player.getUUID(), amount);

                                            context.getSource().sendSuccess(() -> Component.literal("§a[调试] 你的个人储备养分已被设为: " + amount), true);
                                            return 1;
                                        })))

                        .then(Commands.literal("hivepts")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.argument("amount", IntegerArgumentType.integer(0, 1000000))
                                        .executes(context -> {
                                            ServerPlayer player = context.getSource().getPlayerOrException();
                                            int amount = IntegerArgumentType.getInteger(context, "amount");

                                            // Hive points belong to the mind, so the value goes to
                                            // whichever mind the caller is bound to right now. A
                                            // player bound to another mind edits that mind's pool.
                                            HiveWorldData.get(player.serverLevel().getServer().overworld())
                                                    .setMindInfectionPoints(MindIdentityManager.resolveActiveMind(player), amount);

                                            context.getSource().sendSuccess(() -> Component.literal("§a[调试] 蜂巢全局可用养分已被设为: " + amount), true);
                                            return 1;
                                        })))

                        .then(Commands.literal("reset")
                                .requires(source -> source.hasPermission(2))
                                .executes(context -> {
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    UUID mindId = MindIdentityManager.resolveActiveMind(player);
                                    // The wipe is scoped to the resolved mind id and runs against
                                    // the caller's current level, so other minds keep their state.
                                    HivemindAIController.wipeMemoryAndReset(player.serverLevel(), mindId);
                                    context.getSource().sendSuccess(() -> Component.literal("§c[调试] 当前心智及其护卫状态已独立清零重置！"), true);
                                    return 1;
                                }))

                        .then(Commands.literal("summon_initial_mind")
                                .requires(source -> source.hasPermission(2))
                                .executes(context -> summonInitialMind(context.getSource())))

                        .then(Commands.literal("summon_proto")
                                .requires(source -> source.hasPermission(2))
                                .executes(context -> summonInitialMind(context.getSource())))

                        .then(Commands.literal("recover")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.argument("mind", StringArgumentType.greedyString())
                                        .executes(context -> MindEmergencyRecoveryService.recover(
                                                context.getSource(), StringArgumentType.getString(context, "mind")))))

                        .then(Commands.literal("recover_totem")
                                .requires(source -> source.hasPermission(2))
                                .executes(context -> {
                                    // Recovery creates a dormant totem item for the caller's
                                    // active mind, but only when no live humanoid body for that
                                    // mind can be found.
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
                                    UUID activeMindId = MindIdentityManager.resolveActiveMind(player);

                                    // Only minds in the humanoid metamorphosis state have a totem
                                    // form. Any other state falls through to the refusal in the
                                    // else branch.
                                    if (data.getMetaState(activeMindId) == MetamorphosisManager.STATE_HUMAN) {
                                        boolean found = false;
                                        // Scans every loaded entity in every level. Entities in
                                        // unloaded chunks are not visited, so a body that exists
                                        // but is not loaded counts as not found, and the totem
                                        // will be issued.
                                        for (ServerLevel sl : player.server.getAllLevels()) {
                                            for (Entity e : sl.getAllEntities()) {
                                                // A match needs both the humanoid entity class and
                                                // the same mind id as the active mind. Humanoid
                                                // bodies of other minds are ignored.
                                                if (e instanceof HumanoidMindEntity
                                                        && activeMindId.equals(MindIdentityManager.ensureMindId(e))) {
                                                    found = true;
                                                    // The inner break stops scanning the current level.
                                                    // The outer check on found then stops scanning the
                                                    // remaining levels.
                                                    break;
                                                }
                                            }
                                            if (found) break;
                                        }

                                        // Refuses only when a body was found and the mind is not
                                        // already dormant. Found and dormant, or not found at all,
                                        // both continue and create a totem. This makes the command
                                        // repeatable for a mind already marked dormant.
                                        if (found && !data.isMindGirlDormant(activeMindId)) {
                                            context.getSource().sendFailure(Component.literal("§c[系统] 拒绝操作！心智娘正好好地活在世界的某个角落，并没有战死！"));
                                            return 1;
                                        }

                                        // The dormant flag is written to world data before the
                                        // item exists, so the saved state already records dormancy
                                        // when the player receives the core.
                                        data.setMindGirlDormant(activeMindId, true);

                                        // The item's custom data carries the dormant flag and the
                                        // mind id as a string. That tag is what ties this
                                        // particular totem back to this mind.
                                        net.minecraft.world.item.ItemStack totem = new net.minecraft.world.item.ItemStack(Sporeai.HIVE_TOTEM.get());
                                        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
                                        tag.putBoolean("mind_girl_dormant", true);
                                        tag.putString("mind_id", activeMindId.toString());
                                        totem.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.of(tag));
                                        totem.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                                                Component.literal("§c休眠的心智核心").withStyle(net.minecraft.ChatFormatting.ITALIC));

                                        // Inventory.add returns false when the stack cannot be
                                        // placed. The totem is then dropped into the world
                                        // instead, so a full inventory does not destroy it.
                                        if (!player.getInventory().add(totem)) {
                                            player.drop(totem, false);
                                        }

                                        context.getSource().sendSuccess(() -> Component.literal("§a[系统] 实体判定缺失，已强行凝聚休眠的心智核心并发放到背包。"), true);
                                    } else {
                                        context.getSource().sendFailure(Component.literal("§c[系统] 拒绝操作！心智尚未羽化为人形，不存在图腾状态！"));
                                    }
                                    // Both the success branch and the refused else branch return
                                    // 1.
                                    return 1;
                                }))

                        .then(Commands.literal("summon_sacrificer")
                                .requires(source -> source.hasPermission(2))
                                .executes(context -> {
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    net.minecraft.server.level.ServerLevel level = player.serverLevel();
                                    // The entity type is looked up by its registry id from another
                                    // namespace. The null check guards the spawn code below.
                                    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:delusioner"));
                                    if (type != null) {
                                        // create can return null, and the pattern match covers
                                        // both that case and a type that is not a Mob, so nothing
                                        // is spawned in either case.
                                        Entity spawned = type.create(level);
                                        if (spawned instanceof Mob sacrificer) {
                                            net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
                                            // The variant is set by saving the mob to a tag,
                                            // overwriting Variant with 0 and loading the tag back.
                                            // The mob reads the value through its own load logic,
                                            // and no direct setter is called here.
                                            sacrificer.saveWithoutId(tag);
                                            tag.putInt("Variant", 0);
                                            sacrificer.load(tag);
                                            net.minecraft.world.phys.Vec3 lookVec = player.getLookAngle();
                                            // The spawn point is two blocks along the horizontal
                                            // part of the look vector, at the player's feet height
                                            // because y is ignored. For example, facing straight
                                            // along +X at level pitch gives (1,0,0), so x goes up
                                            // by 2. Looking 60 degrees up halves the horizontal
                                            // part, so the offset is only 1 block.
                                            net.minecraft.world.phys.Vec3 spawnPos = player.position().add(lookVec.x * 2, 0, lookVec.z * 2);
                                            // Adding 180 degrees to the player's yaw turns the mob
                                            // to face back toward the player. Pitch is reset to
                                            // level.
                                            sacrificer.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, player.getYRot() + 180.0F, 0.0F);

                                            // The helper mark and the two tags are what identify
                                            // this mob as a peaceful sacrificer bound to this
                                            // player.
                                            MindIdentityManager.markHelper(sacrificer, player);
                                            sacrificer.addTag("spore_sacrificer");
                                            sacrificer.addTag("spore_peaceful_helper");
                                            // Zero attack damage, zero movement speed and full
                                            // knockback resistance keep the mob harmless and in
                                            // place. Each attribute is null-checked because a mob
                                            // type may not have it.
                                            var damageAttr = sacrificer.getAttribute(Attributes.ATTACK_DAMAGE);
                                            if (damageAttr != null) damageAttr.setBaseValue(0.0D);
                                            var speedAttr = sacrificer.getAttribute(Attributes.MOVEMENT_SPEED);
                                            if (speedAttr != null) speedAttr.setBaseValue(0.0D);
                                            var kbResistAttr = sacrificer.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
                                            if (kbResistAttr != null) kbResistAttr.setBaseValue(1.0D);
                                            // The look target is set before the mob is spawned, so
                                            // the mob already faces the player when it enters the
                                            // world.
                                            sacrificer.getLookControl().setLookAt(player, 360.0F, 360.0F);
                                            // The mob is added last, after the variant, position,
                                            // tags and attributes are all set, so it never appears
                                            // in the world half configured.
                                            level.addFreshEntity(sacrificer);
                                            context.getSource().sendSuccess(() -> Component.literal("§a[调试] 已在前方强制召唤祭祀体。"), true);
                                        }
                                    }
                                    // If the type is missing or is not a Mob, no feedback is sent
                                    // and the command still returns 1.
                                    return 1;
                                }))
        );
        // The /sporemind root has no requirement of its own, so players can reach the unguarded
        // branches. The ai branch further down chains its permission, grant and check subcommands,
        // all under one level-2 requirement.
        dispatcher.register(
                Commands.literal("sporemind")

                        .then(Commands.literal("current")
                                .executes(context -> showCurrentMind(context.getSource())))

                        .then(Commands.literal("list")
                                .executes(context -> listMinds(context.getSource())))

                        .then(Commands.literal("bind")
                                .then(Commands.literal("nearest")
                                        .executes(context -> bindNearestMind(context.getSource())))
                                .then(Commands.argument("mind", StringArgumentType.greedyString())
                                        .executes(context -> bindMind(context.getSource(),
                                                StringArgumentType.getString(context, "mind")))))

                        .then(Commands.literal("rename")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(context -> renameMind(context.getSource(),
                                                StringArgumentType.getString(context, "name")))))

                        .then(Commands.literal("unit")
                                .then(Commands.literal("inspect")
                                        .requires(source -> source.hasPermission(2))
                                        .then(Commands.argument("entity", EntityArgument.entity())
                                                .executes(context -> inspectUnitAffiliation(
                                                        context.getSource(),
                                                        EntityArgument.getEntity(context, "entity"))))))
                        .then(MindConflictCommands.build())

                        .then(Commands.literal("ai")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("current")
                                        .executes(context -> showMindAIRouting(context.getSource())))
                                .then(Commands.literal("profiles")
                                        .executes(context -> listMindAIProfiles(context.getSource())))
                                .then(Commands.literal("set")
                                        .then(Commands.argument("providerProfile", StringArgumentType.word())
                                                .then(Commands.argument("requestProfile", StringArgumentType.word())
                                                        .executes(context -> setMindAIRouting(
                                                                context.getSource(),
                                                                StringArgumentType.getString(context, "providerProfile"),
                                                                StringArgumentType.getString(context, "requestProfile"))))))
                                .then(Commands.literal("clear")
                                        .executes(context -> clearMindAIRouting(context.getSource())))
                                .then(Commands.literal("reload")
                                        .executes(context -> reloadMindAIProfiles(context.getSource())))
                                .then(Commands.literal("permission")
                                        .then(Commands.literal("mode")
                                                .then(Commands.literal("op_only")
                                                        .executes(context -> setMindAIPermissionMode(
                                                                context.getSource(),
                                                                MindAIProfilePermissionMode.OP_ONLY)))
                                                .then(Commands.literal("global_allowlist")
                                                        .executes(context -> setMindAIPermissionMode(
                                                                context.getSource(),
                                                                MindAIProfilePermissionMode.GLOBAL_ALLOWLIST)))
                                                .then(Commands.literal("per_mind_allowlist")
                                                        .executes(context -> setMindAIPermissionMode(
                                                                context.getSource(),
                                                                MindAIProfilePermissionMode.PER_MIND_ALLOWLIST)))
                                                .then(Commands.literal("hybrid")
                                                        .executes(context -> setMindAIPermissionMode(
                                                                context.getSource(),
                                                                MindAIProfilePermissionMode.HYBRID))))
                                        .then(Commands.literal("global")
                                                .then(Commands.literal("grant")
                                                        .then(Commands.argument("player", EntityArgument.player())
                                                                .executes(context -> setGlobalMindAIEditor(
                                                                        context.getSource(),
                                                                        EntityArgument.getPlayer(context, "player"),
                                                                        true))))
                                                .then(Commands.literal("revoke")
                                                        .then(Commands.argument("player", EntityArgument.player())
                                                                .executes(context -> setGlobalMindAIEditor(
                                                                        context.getSource(),
                                                                        EntityArgument.getPlayer(context, "player"),
                                                                        false)))))
                                        .then(Commands.literal("mind")
                                                .then(Commands.literal("grant")
                                                        .then(Commands.argument("player", EntityArgument.player())
                                                                .then(Commands.argument("mindId", StringArgumentType.word())
                                                                        .executes(context -> setPerMindAIEditor(
                                                                                context.getSource(),
                                                                                EntityArgument.getPlayer(context, "player"),
                                                                                StringArgumentType.getString(context, "mindId"),
                                                                                true)))))
                                                .then(Commands.literal("revoke")
                                                        .then(Commands.argument("player", EntityArgument.player())
                                                                .then(Commands.argument("mindId", StringArgumentType.word())
                                                                        .executes(context -> setPerMindAIEditor(
                                                                                context.getSource(),
                                                                                EntityArgument.getPlayer(context, "player"),
                                                                                StringArgumentType.getString(context, "mindId"),
                                                                                false)))))
                                                .then(Commands.literal("list")
                                                        .executes(context -> listMindAIPermissions(context.getSource()))))
                                        .then(Commands.literal("check")
                                                .then(Commands.argument("player", EntityArgument.player())
                                                        .then(Commands.argument("mindId", StringArgumentType.word())
                                                                .executes(context -> checkMindAIPermission(
                                                                        context.getSource(),
                                                                        EntityArgument.getPlayer(context, "player"),
                                                                        StringArgumentType.getString(context, "mindId"))))))))
        );
    }

    /**
     * getPlayer returns null for a non-player source such as the console, and that null is passed
     * on as the viewer. The built message is sent only to the caller and is not broadcast.
     */
    private static int inspectUnitAffiliation(CommandSourceStack source, Entity entity) {
        var message = MindAffiliationInspection.describe(
                source.getServer(),
                source.getPlayer(),
                entity
        );
        source.sendSuccess(() -> message, false);
        return 1;
    }

    /**
     * Shows the active mind's routing. A missing selection, or a blank id in either slot, is
     * displayed as global, which means that slot inherits the server-wide configuration.
     */
    private static int showMindAIRouting(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) {
            source.sendFailure(Component.literal("§c[AI 路由] 当前没有已连接的心智。"));
            return 0;
        }

        // Routing selections live in the overworld's hive data, like the other per-mind state in
        // this class.
        HiveWorldData data = HiveWorldData.get(source.getServer().overworld());
        MindAIRoutingSelection selection = data.getMindAIRoutingSelection(mindId);
        // Each slot is resolved on its own. For example, a selection with provider "fast" and a
        // blank request prints provider=fast, request=global.
        String provider = selection == null || selection.providerProfileId().isBlank()
                ? "global"
                : selection.providerProfileId();
        String request = selection == null || selection.requestProfileId().isBlank()
                ? "global"
                : selection.requestProfileId();
        String mindName = data.getMindName(mindId);
        source.sendSuccess(() -> Component.literal(
                "§d[AI 路由] " + mindName + "（#" + MindIdentityManager.shortId(mindId)
                        + "） provider=" + provider + ", request=" + request), false);
        return 1;
    }

    /**
     * Lists profile ids from the currently loaded catalog. The listed order is the key order of
     * the catalog's maps, and an empty map is shown as a note that only global can be used.
     */
    private static int listMindAIProfiles(CommandSourceStack source) {
        MindAIRoutingProfileCatalog catalog = MindAIRoutingProfileConfig.get();
        String providers = catalog.providerProfiles().keySet().isEmpty()
                ? "(无，仅可使用 global)"
                : String.join(", ", catalog.providerProfiles().keySet());
        String requests = catalog.requestProfiles().keySet().isEmpty()
                ? "(无，仅可使用 global)"
                : String.join(", ", catalog.requestProfiles().keySet());
        source.sendSuccess(() -> Component.literal("§d[AI 路由] Provider profiles: §f" + providers), false);
        source.sendSuccess(() -> Component.literal("§d[AI 路由] Request profiles: §f" + requests), false);
        // The aliases listed here are the same ones normalizeAIProfileArgument turns into the
        // empty inherit id.
        source.sendSuccess(() -> Component.literal("§8使用 global / inherit / - / 默认 表示继承全局配置。"), false);
        return 1;
    }

    /**
     * Sets both routing slots of the active mind in one mutation. Aliases become the empty id, and
     * the service checks profile existence, id format, permission, archival state and revision
     * before anything is written.
     */
    private static int setMindAIRouting(
            CommandSourceStack source,
            String providerProfile,
            String requestProfile
    ) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) {
            source.sendFailure(Component.literal("§c[AI 路由] 当前没有已连接的心智。"));
            return 0;
        }

        // Both arguments are normalized before the service sees them, so "GLOBAL" or "-" reaches
        // it as the empty string and means inherit.
        String providerId = normalizeAIProfileArgument(providerProfile);
        String requestId = normalizeAIProfileArgument(requestProfile);
        HiveWorldData data = HiveWorldData.get(source.getServer().overworld());
        // The revision is read immediately before the mutation as an expected value. If another
        // edit changes it in between, the service reports STALE_REVISION and the caller is asked
        // to retry instead of overwriting that edit.
        long expectedRevision = data.getMindAIRoutingRevision(mindId);
        var result = MindAIProfileSelectionService.mutateSelection(
                player,
                mindId,
                providerId,
                requestId,
                expectedRevision
        );
        if (!result.success()) {
            return sendMindAIRoutingMutationFailure(source, result);
        }
        // The display maps the empty id back to "global", the same convention showMindAIRouting
        // uses.
        String providerDisplay = providerId.isBlank() ? "global" : providerId;
        String requestDisplay = requestId.isBlank() ? "global" : requestId;
        source.sendSuccess(() -> Component.literal(
                "§a[AI 路由] 已更新当前心智：provider=" + providerDisplay
                        + ", request=" + requestDisplay), true);
        return 1;
    }

    /**
     * Clearing sends empty ids for both slots through the same mutation path as set. Permission,
     * archival and revision checks therefore apply to resetting as well.
     */
    private static int clearMindAIRouting(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) {
            source.sendFailure(Component.literal("§c[AI 路由] 当前没有已连接的心智。"));
            return 0;
        }
        HiveWorldData data = HiveWorldData.get(source.getServer().overworld());
        long expectedRevision = data.getMindAIRoutingRevision(mindId);
        var result = MindAIProfileSelectionService.mutateSelection(
                player,
                mindId,
                "",
                "",
                expectedRevision
        );
        if (!result.success()) {
            return sendMindAIRoutingMutationFailure(source, result);
        }
        source.sendSuccess(() -> Component.literal("§a[AI 路由] 当前心智已恢复继承全局 AI 配置。"), true);
        return 1;
    }

    /**
     * The switch expression over the reason enum must cover every constant, so adding a new reason
     * without a message here fails to compile. OK is only mapped to a generic message because this
     * method is reached only when success() is false.
     */
    private static int sendMindAIRoutingMutationFailure(
            CommandSourceStack source,
            MindAIProfileMutationResult result
    ) {
        String message = switch (result.reason()) {
            case PROFILE_NOT_FOUND ->
                    "§c[AI 路由] Profile 不存在。请使用 /sporemind ai profiles 查看可用 ID。";
            case STALE_REVISION ->
                    "§e[AI 路由] 配置刚被其他管理员修改，请重新执行命令。";
            case ARCHIVED_MIND ->
                    "§c[AI 路由] 归档心智为只读状态，不能修改 AI 配置。";
            case NO_PERMISSION ->
                    "§c[AI 路由] 你没有修改这个心智 AI 配置的权限。";
            case MIND_NOT_FOUND ->
                    "§c[AI 路由] 找不到这个心智。";
            case INVALID_REQUEST ->
                    "§c[AI 路由] Profile ID 无效，只允许 1–64 位字母、数字、点、下划线或短横线。";
            case OK ->
                    "§c[AI 路由] 未知修改失败。";
        };
        source.sendFailure(Component.literal(message));
        return 0;
    }

    /**
     * Reloads the profile catalog and reports counts from the catalog that was returned, so the
     * numbers match what was just loaded.
     */
    private static int reloadMindAIProfiles(CommandSourceStack source) {
        MindAIRoutingProfileCatalog catalog = MindAIRoutingRuntime.reloadGlobalProfiles();
        int providerCount = catalog.providerProfiles().size();
        int requestCount = catalog.requestProfiles().size();
        source.sendSuccess(() -> Component.literal(
                "§a[AI 路由] 已重新加载服务器 profile 配置："
                        + providerCount + " 个 Provider，"
                        + requestCount + " 个 Request profile。"), true);
        return 1;
    }

    /**
     * Runs the service's own normalization first, then maps inherit aliases to the empty id.
     * "global" and "inherit" match in any case, for example "Inherit", while "-" and "默认" must
     * match exactly. Any other value is returned as normalized and is validated later by the
     * service.
     */
    private static String normalizeAIProfileArgument(String value) {
        String clean = MindAIProfileSelectionService.normalizeProfileId(value);
        if (clean.equalsIgnoreCase("global")
                || clean.equalsIgnoreCase("inherit")
                || clean.equals("-")
                || clean.equals("默认")) {
            return "";
        }
        return clean;
    }

    /**
     * Switches the server-wide permission mode. Apart from the level-2 requirement on the ai
     * branch, no caller check is done here.
     */
    private static int setMindAIPermissionMode(
            CommandSourceStack source,
            MindAIProfilePermissionMode mode
    ) {
        // set changes the value in memory and save writes it to the config file, so the new mode
        // also survives a restart.
        MultiMindConfig.AI_PROFILE_PERMISSION_MODE.set(mode);
        MultiMindConfig.AI_PROFILE_PERMISSION_MODE.save();
        source.sendSuccess(() -> Component.literal(
                "§a[AI 权限] 权限模式已切换为 " + mode.name() + "。"), true);
        return 1;
    }

    /**
     * Grants or revokes global editor rights. The acting player is passed so the permission
     * service can judge the actor. A false result means nothing changed, and is reported as a
     * warning with result 0.
     */
    private static int setGlobalMindAIEditor(
            CommandSourceStack source,
            ServerPlayer target,
            boolean grant
    ) throws CommandSyntaxException {
        // The actor must be a player, so running this from the console fails with a command
        // exception before the service is called.
        ServerPlayer actor = source.getPlayerOrException();
        boolean changed = grant
                ? MindAIProfilePermissionService.grantGlobalEditor(actor, target.getUUID())
                : MindAIProfilePermissionService.revokeGlobalEditor(actor, target.getUUID());
        if (!changed) {
            source.sendFailure(Component.literal("§e[AI 权限] 没有发生变化；该玩家可能已经处于目标授权状态。"));
            return 0;
        }
        String action = grant ? "授予" : "撤销";
        source.sendSuccess(() -> Component.literal(
                "§a[AI 权限] 已" + action + "玩家 " + target.getGameProfile().getName()
                        + " 的全局 AI Profile 编辑权限。"), true);
        return 1;
    }

    private static int setPerMindAIEditor(
            CommandSourceStack source,
            ServerPlayer target,
            String mindQuery,
            boolean grant
    ) throws CommandSyntaxException {
        ServerPlayer actor = source.getPlayerOrException();
        // The mind can be named by full UUID, short id or display name, and only minds in the
        // hive's known set or the archived set are accepted.
        UUID mindId = resolveKnownMindId(source, mindQuery);
        if (mindId == null) {
            source.sendFailure(Component.literal(
                    "§c[AI 权限] 找不到心智“" + mindQuery + "”。可使用完整 UUID、短 ID 或心智名称。"));
            return 0;
        }

        boolean changed = grant
                ? MindAIProfilePermissionService.grantMindEditor(actor, mindId, target.getUUID())
                : MindAIProfilePermissionService.revokeMindEditor(actor, mindId, target.getUUID());
        if (!changed) {
            source.sendFailure(Component.literal("§e[AI 权限] 没有发生变化；玩家可能已经处于目标授权状态。"));
            return 0;
        }

        // The hive data is fetched only for the mind's display name in the confirmation message.
        HiveWorldData hive = HiveWorldData.get(source.getServer().overworld());
        String action = grant ? "授予" : "撤销";
        source.sendSuccess(() -> Component.literal(
                "§a[AI 权限] 已" + action + "玩家 " + target.getGameProfile().getName()
                        + " 对 " + hive.getMindName(mindId)
                        + "（#" + MindIdentityManager.shortId(mindId) + "）的编辑权限。"), true);
        return 1;
    }

    /**
     * Prints the permission mode, the global editors, and then one line for each mind that has its
     * own editors. Minds come from the union of known and archived ids, so archived minds still
     * show their grants.
     */
    private static int listMindAIPermissions(CommandSourceStack source) {
        ServerLevel overworld = source.getServer().overworld();
        HiveWorldData hive = HiveWorldData.get(overworld);
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        MindAIAccessWorldData access = MindAIAccessWorldData.get(overworld);
        MindAIProfilePermissionMode mode = MultiMindConfig.AI_PROFILE_PERMISSION_MODE.get();
        // The editors are copied into a new list before sorting, so the stored collection is never
        // reordered. Sorting by UUID string makes the output the same on every run.
        List<UUID> globalEditors = new ArrayList<>(access.getGlobalEditors());
        globalEditors.sort(Comparator.comparing(UUID::toString));

        source.sendSuccess(() -> Component.literal(
                "§d[AI 权限] 模式：§f" + mode.name()), false);
        source.sendSuccess(() -> Component.literal(
                "§d[AI 权限] 全局授权 UUID：§f"
                        + (globalEditors.isEmpty() ? "(无)" : globalEditors.toString())), false);

        // The HashSet removes duplicates, so a mind that is both known and archived is listed
        // once.
        Set<UUID> known = new HashSet<>(hive.getKnownMindIds());
        known.addAll(multi.getArchivedMindIds());
        List<UUID> sorted = new ArrayList<>(known);
        // Minds are ordered by display name, ignoring case, and the UUID string breaks ties. Two
        // minds both named "Alpha" therefore always appear in the same order.
        sorted.sort(Comparator
                .comparing((UUID id) -> hive.getMindName(id), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(UUID::toString));

        int listed = 0;
        for (UUID mindId : sorted) {
            List<UUID> editors = new ArrayList<>(access.getMindEditors(mindId));
            if (editors.isEmpty()) {
                continue;
            }
            editors.sort(Comparator.comparing(UUID::toString));
            String line = "§7- " + hive.getMindName(mindId)
                    + " §8#" + MindIdentityManager.shortId(mindId)
                    + " §7=> §f" + editors;
            source.sendSuccess(() -> Component.literal(line), false);
            listed++;
        }
        // When no mind has its own editors, a placeholder line is sent so the output is never just
        // the two header lines.
        if (listed == 0) {
            source.sendSuccess(() -> Component.literal("§8[AI 权限] 没有单心智授权。"), false);
        }
        return 1;
    }

    /**
     * Diagnoses one player against one mind. It shows each factor separately (operator status from
     * canManagePermissions, global grant, per-mind grant) next to the final canEdit verdict, which
     * also applies the current mode.
     */
    private static int checkMindAIPermission(
            CommandSourceStack source,
            ServerPlayer target,
            String mindQuery
    ) {
        UUID mindId = resolveKnownMindId(source, mindQuery);
        if (mindId == null) {
            source.sendFailure(Component.literal("§c[AI 权限] 找不到心智“" + mindQuery + "”。"));
            return 0;
        }

        ServerLevel overworld = source.getServer().overworld();
        MindAIAccessWorldData access = MindAIAccessWorldData.get(overworld);
        MindAIProfilePermissionMode mode = MultiMindConfig.AI_PROFILE_PERMISSION_MODE.get();
        boolean op = MindAIProfilePermissionService.canManagePermissions(target);
        boolean global = access.isGlobalEditor(target.getUUID());
        boolean perMind = access.isMindEditor(mindId, target.getUUID());
        boolean allowed = MindAIProfilePermissionService.canEdit(target, mindId);
        String line = "§d[AI 权限] " + target.getGameProfile().getName()
                + " -> #" + MindIdentityManager.shortId(mindId)
                + "：mode=" + mode.name()
                + ", OP=" + op
                + ", global=" + global
                + ", perMind=" + perMind
                + ", final=" + allowed;
        source.sendSuccess(() -> Component.literal(line), false);
        // The result is 1 only when editing is allowed, so the command's return value shows the
        // final verdict.
        return allowed ? 1 : 0;
    }

    /**
     * A full UUID string is checked against known and archived ids only. A string that parses as a
     * UUID but is unknown returns null at once, with no name fallback. Anything else is trimmed,
     * one leading '#' is removed, and it is compared without case to each short id and then each
     * name. With duplicate names, the first match in HashSet iteration order wins.
     */
    private static UUID resolveKnownMindId(CommandSourceStack source, String query) {
        if (source == null || query == null || query.isBlank()) {
            return null;
        }
        HiveWorldData hive = HiveWorldData.get(source.getServer().overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(source.getServer().overworld());
        Set<UUID> known = new HashSet<>(hive.getKnownMindIds());
        known.addAll(multi.getArchivedMindIds());
        String wanted = query.trim();
        try {
            UUID exact = UUID.fromString(wanted);
            return known.contains(exact) ? exact : null;
        } catch (IllegalArgumentException ignored) {
            // Not a full UUID; fall back to short ID or name lookup.
        }
        // Only one leading '#' is removed, so "#ab12" is looked up as "ab12" while "##ab12" stays
        // "#ab12".
        if (wanted.startsWith("#")) {
            wanted = wanted.substring(1);
        }
        for (UUID mindId : known) {
            if (MindIdentityManager.shortId(mindId).equalsIgnoreCase(wanted)
                    || hive.getMindName(mindId).equalsIgnoreCase(wanted)) {
                return mindId;
            }
        }
        return null;
    }

    /**
     * Shows the active mind using MindIdentityManager.getDisplayName, not the hive name lookup
     * that the AI routing messages use.
     */
    private static int showCurrentMind(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) {
            source.sendFailure(Component.literal("§c[系统] 当前没有可连接的心智。"));
            return 0;
        }

        String name = MindIdentityManager.getDisplayName(source.getServer(), mindId);
        source.sendSuccess(() -> Component.literal(
                "§d[系统] 当前心智：" + name + "（#" + MindIdentityManager.shortId(mindId) + "）"), false);
        return 1;
    }

    /**
     * Lists only mind entities that are loaded right now, across all levels, with their dimension
     * and block position. The header is always sent first. The return value is the number of lines
     * listed, so it is 0 when none are loaded.
     */
    private static int listMinds(CommandSourceStack source) {
        int count = 0;
        HiveWorldData data = HiveWorldData.get(source.getServer().overworld());
        source.sendSuccess(() -> Component.literal("§d[系统] 当前已加载的心智："), false);
        for (ServerLevel level : source.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!MindIdentityManager.isMindEntity(entity)) {
                    continue;
                }
                // The id comes from the entity itself, so the line shows the mind that body
                // belongs to.
                UUID mindId = MindIdentityManager.ensureMindId(entity);
                String line = "§7- " + data.getMindName(mindId)
                        + " §8#" + MindIdentityManager.shortId(mindId)
                        + " §7[" + level.dimension().location()
                        + " " + entity.blockPosition().toShortString() + "]";
                source.sendSuccess(() -> Component.literal(line), false);
                count++;
            }
        }
        if (count == 0) {
            source.sendFailure(Component.literal("§8[系统] 没有已加载的心智实体。"));
        }
        return count;
    }

    /**
     * Binding to the nearest mind is done by MindIdentityManager. A null result is reported as no
     * loaded mind in the current dimension.
     */
    private static int bindNearestMind(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        UUID mindId = MindIdentityManager.bindNearest(player);
        if (mindId == null) {
            source.sendFailure(Component.literal("§c[系统] 当前维度没有已加载的心智。"));
            return 0;
        }
        return announceBinding(source, mindId);
    }

    /**
     * An unknown query and a refused bind get the same not-found message, and the caller is
     * pointed to /sporemind list.
     */
    private static int bindMind(CommandSourceStack source, String query) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        UUID mindId = MindIdentityManager.findMindByQuery(source.getServer(), query);
        if (mindId == null || !MindIdentityManager.bind(player, mindId)) {
            source.sendFailure(Component.literal(
                    "§c[系统] 找不到心智“" + query + "”。请先使用 /sporemind list。"));
            return 0;
        }
        return announceBinding(source, mindId);
    }

    /**
     * The confirmation is not broadcast (false), so only the binding player sees it.
     */
    private static int announceBinding(CommandSourceStack source, UUID mindId) {
        String name = MindIdentityManager.getDisplayName(source.getServer(), mindId);
        source.sendSuccess(() -> Component.literal(
                "§a[系统] 已连接到 " + name + "（#" + MindIdentityManager.shortId(mindId)
                        + "）。后续对话和愿望都由它处理。"), false);
        return 1;
    }

    /**
     * The name is trimmed first and must then be 1 to 32 characters, counted in Java chars. For
     * example, "  Ab  " is stored as "Ab", and a name of only spaces is rejected as blank.
     */
    private static int renameMind(CommandSourceStack source, String name) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        String clean = name == null ? "" : name.trim();
        if (clean.isBlank() || clean.length() > 32) {
            source.sendFailure(Component.literal("§c[系统] 心智名称长度必须为 1–32 个字符。"));
            return 0;
        }
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        // The rename applies to the caller's active mind.
        HiveWorldData.get(source.getServer().overworld()).setMindName(mindId, clean);
        source.sendSuccess(() -> Component.literal("§a[系统] 当前心智已命名为“" + clean + "”。"), true);
        return 1;
    }

    /**
     * Enforces the configured limit before spawning. With a maximum of 3 and 3 minds already
     * counted, the summon is refused. Spawning starts from the command source's position, so a
     * command block uses its own position.
     */
    private static int summonInitialMind(CommandSourceStack source) {
        int current = HiveBrain.INSTANCE.countMindEntities(source.getServer());
        int maximum = HiveConfig.MAX_MIND_COUNT.get();
        if (current >= maximum) {
            source.sendFailure(Component.literal(
                    "§c[系统] 无法召唤初始心智：当前世界已有 " + current
                            + " 个心智，已达到配置上限 " + maximum + "。"));
            return 0;
        }

        ServerLevel level = source.getLevel();
        // BlockPos.containing rounds each coordinate down. A source at x = -0.5 gives block x -1,
        // not 0.
        BlockPos preferred = BlockPos.containing(source.getPosition());
        Mob proto = HiveBrain.INSTANCE.summonInitialMind(level, preferred);
        // A null result covers both the case where no safe spot is found and the case where the
        // proto entity cannot be made, and the message mentions both.
        if (proto == null) {
            source.sendFailure(Component.literal(
                    "§c[系统] 初始心智召唤失败：附近没有安全生成位置，或 Spore Proto 实体不可用。"));
            return 0;
        }

        UUID mindId = MindIdentityManager.ensureMindId(proto);
        // Only a player source is bound to the new mind. The console or a command block just
        // spawns it.
        if (source.getEntity() instanceof ServerPlayer player) {
            MindIdentityManager.bind(player, mindId);
        }

        // The count is taken again after spawning so the message shows the real total, for example
        // 3/3 after summoning into a world that had 2.
        int updatedCount = HiveBrain.INSTANCE.countMindEntities(source.getServer());
        source.sendSuccess(() -> Component.literal(
                "§a[系统] 初始心智已在 X:" + proto.blockPosition().getX()
                        + " Y:" + proto.blockPosition().getY()
                        + " Z:" + proto.blockPosition().getZ()
                        + " 生成（当前 " + updatedCount + "/" + maximum
                        + "，身份 #" + MindIdentityManager.shortId(mindId) + "）。"), true);
        return 1;
    }
}
